// Stand-in for Nativo NtvLandingPageInterface (net.nativo.sdk, vendor repository only). Java, so Kotlin
// implementations may declare nullable or non-null types.
package net.nativo.sdk.ntvadtype.landing;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public interface NtvLandingPageInterface {
    void contentWebViewOnPageFinished();

    void contentWebViewOnReceivedError(String error);

    View getAdContainerView();

    ImageView getPreviewImageView();

    TextView getTitleLabel();

    ImageView getAuthorImageView();

    TextView getAuthorNameLabel();

    WebView getContentWebView();

    String formatDate(Date date);

    TextView getDateLabel();

    int getLayout(Context context);

    TextView getPreviewTextLabel();

    boolean contentWebViewShouldScroll();

    void bindViews(View view);
}
