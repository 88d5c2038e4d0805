/*
 * Extends WebView chrome handling for a fragment in three ways. Pages that open a new window get a
 * popup WebView added to the container while the main one is hidden. Fullscreen custom views are
 * laid over the activity's decor view, with orientation and system UI flags saved and later
 * restored. File inputs launch a chooser offering gallery images and, where a camera app exists, a
 * new photo. The host fragment must pass its onActivityResult calls here so the pending file
 * callback receives its result.
 */
package com.obdaro.android.ui.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class CustomWebViewHelper extends WebChromeClient {
    Fragment fragment;
    LinearLayout container;
    WebView webView;
    WebView windowWebView;

    /**
     * Saved by onShowCustomView and restored by onHideCustomView.
     */
    private int originalSystemVisibility;
    private int originalOrientation;
    private View customView;
    private CustomViewCallback customViewCallback;

    public CustomWebViewHelper(LinearLayout container, Fragment fragment, WebView webView) {
        this.container = container;
        this.fragment = fragment;
        this.webView = webView;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        handleCreateWebWindowRequest(resultMsg);
        return true;
    }

    void handleCreateWebWindowRequest(Message resultMsg) {
        // Without a WebViewTransport there is nothing to bind a new window to, so the request is
        // dropped.
        if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) return;

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        windowWebView = new WebView(fragment.requireContext());

        windowWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        windowWebView.getSettings().setJavaScriptEnabled(true);
        // The popup gets multi-window settings too, so windows it opens are handled by its own
        // CustomWebChromeClient.
        windowWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        windowWebView
                .getSettings()
                .setSupportMultipleWindows(true);

        windowWebView.setWebViewClient(new WebViewClient());
        // CustomWebChromeClient reverses these view changes when the page closes the window.
        windowWebView.setWebChromeClient(new CustomWebChromeClient(webView, windowWebView, container));
        windowWebView.setVisibility(View.VISIBLE);
        container.addView(windowWebView);
        webView.setVisibility(View.GONE);
        // Binding the popup to the transport and sending the message lets WebView load the new
        // window's content into it.
        transport.setWebView(windowWebView);
        resultMsg.sendToTarget();
    }

    /**
     * Removes the overlay, restores the system UI flags and orientation saved on show, then tells
     * WebView the view is hidden.
     */
    @Override
    public void onHideCustomView() {
        ((FrameLayout) fragment.getActivity().getWindow().getDecorView()).removeView(customView);
        customView = null;
        fragment.getActivity().getWindow().getDecorView().setSystemUiVisibility(originalSystemVisibility);
        fragment.getActivity().setRequestedOrientation(originalOrientation);
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A show request while a view is already displayed hides the current one instead of
        // showing the new one.
        if (customView != null) {
            onHideCustomView();
            return;
        }
        customView = view;
        // Captured before the overlay changes them, so onHideCustomView can restore them.
        originalSystemVisibility = fragment.getActivity().getWindow().getDecorView().getSystemUiVisibility();
        originalOrientation = fragment.getActivity().getRequestedOrientation();
        customViewCallback = callback;
        ((FrameLayout) fragment.getActivity().getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(-1, -1));
        // Fixed system UI flag value that replaces the flags saved above until hide.
        fragment.getActivity().getWindow().getDecorView().setSystemUiVisibility(3846);
    }

    private String mCameraPhotoPath;
    private ValueCallback<Uri[]> mFilePathCallback;
    private static final String IMAGE_CHOOSER = "Image Chooser";
    public static final int INPUT_FILE_REQUEST_CODE = 1;

    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                     final WebChromeClient.FileChooserParams fileChooserParams) {
        // An earlier pending callback is answered with null before the new one replaces it.
        if(mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera choice needs an app for image capture and a created temp file; if file
        // creation fails, takePictureIntent becomes null and only the gallery is offered.
        if(takePictureIntent.resolveActivity(fragment.requireContext().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch(IOException ex) {
                Timber.e("WebView: Unable to create Image File %s", ex.getMessage());
            }

            // Continue only if the File was successfully created
            if(photoFile != null) {
                // Stored with a file: scheme so that Uri.parse(...).getPath() in onActivityResult
                // yields the plain file path for comparison and deletion.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                final Uri photoURI = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                takePictureIntent = null;
            }
        }

        final Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        // Any camera intent appears as an extra choice beside the gallery picker.
        final Intent[] intentArray = takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[]{};

        final Intent intentSelection = new Intent(Intent.ACTION_CHOOSER);
        intentSelection.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        intentSelection.putExtra(Intent.EXTRA_TITLE, IMAGE_CHOOSER);
        intentSelection.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // The result comes back through the fragment to onActivityResult with
        // INPUT_FILE_REQUEST_CODE.
        fragment.startActivityForResult(intentSelection, INPUT_FILE_REQUEST_CODE);
        Timber.d("WebView: requesting upload file");

        return true;
    }

    private File createImageFile() throws IOException {
        // The name is "JPEG_" plus a local timestamp plus "_"; createTempFile adds unique
        // characters and ".jpg" in the public Pictures directory.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        final String imageFileName = "JPEG_" + timeStamp + "_";
        final File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Delivers at most one result to the pending callback; cancellation, or no data and no camera
     * photo, delivers null and an unused camera file is deleted, then the callback is cleared.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            return;
        }

        final Uri[] results;

        // Check that the response is a good one;
        if(resultCode == Activity.RESULT_OK) {
            // A camera app writing to EXTRA_OUTPUT may return no data, so the prepared photo path
            // becomes the result.
            if(data == null) {
                // If there is not data, then we may have taken a photo
                if(mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                } else {
                    results = null;
                }
            } else {
                final String dataString = data.getDataString();
                if(dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else if(mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                } else {
                    results = null;
                }
            }
        } else {
            results = null;
        }

        // Deletes the camera file unless it is the returned result: with a photo file prepared but
        // a gallery image chosen, the paths differ and the file is deleted, as it is when the
        // result is null.
        if(mCameraPhotoPath != null && (results == null || !Uri.parse(mCameraPhotoPath).getPath().equals(results[0].getPath()))) {
            final File unusedPhotoFile = new File(Uri.parse(mCameraPhotoPath).getPath());
            if(!unusedPhotoFile.delete()) {
                Timber.d("WebView: unused image file was not deleted");
            }
            mCameraPhotoPath = null;
        }

        // Cleared afterwards, so a repeated or late result returns early at the top.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }
}
