/*
 * Dialog that lets the user choose an article text size index with a seek bar or step buttons.
 * create stores the starting index in the arguments, onCreate reads it back, and onCreateDialog
 * uses it as the seek bar's starting position. Each later change of the bar is passed straight to
 * the host activity, which must implement FontSizeChangeListener. onCreateView and onResume give
 * the window a rounded background and a fixed size from dimension resources.
 */
package com.obdaro.android.ui.article.views.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.newssynergy.farm.R;

public class FontSizeSelectionDialogFragment extends DialogFragment {

    private static final String CURRENT_SIZE_INDEX = "DialogFragment.CURRENT_SIZE_INDEX";

    /**
     * Use this instead of the constructor, because onCreate reads the index from the arguments set
     * here.
     */
    public static FontSizeSelectionDialogFragment create(int currentTextSizeIndex) {
        FontSizeSelectionDialogFragment fontSizeSelectionDialogFragment = new FontSizeSelectionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(CURRENT_SIZE_INDEX, currentTextSizeIndex);
        fontSizeSelectionDialogFragment.setArguments(bundle);
        return fontSizeSelectionDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        return view;
    }

    /**
     * Default index 2 is used when the arguments contain no CURRENT_SIZE_INDEX entry.
     */
    private int initSize = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        initSize = bundle.getInt(CURRENT_SIZE_INDEX, initSize);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The size is set in onResume, once the dialog window is showing, and replaces the
        // window's default layout size.
        int width = getResources().getDimensionPixelSize(R.dimen.article_font_size_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.article_font_size_dialog_height);
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.article_font_resize_dialog, null);
        SeekBar resizeSeekBar = inflate.findViewById(R.id.sizeSeeker);
        // The starting progress is set before the change listener is attached, so opening the
        // dialog does not report a size change to the activity.
        resizeSeekBar.setProgress(initSize);
        setupButtons(inflate, resizeSeekBar);
        inflate.<TextView>findViewById(R.id.article_font_resize_done_button).setOnClickListener(v -> dismiss());
        resizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                FragmentActivity activity = getActivity();
                if (activity instanceof FontSizeChangeListener) {
                    FontSizeChangeListener listener = (FontSizeChangeListener) activity;
                    listener.onFontSizeChanged(progress);
                } else {
                    throw new IllegalStateException("FontSizeSelector should only be launched from a FontSizeChangeListener");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(inflate).create();
    }

    /**
     * Wires the increase and decrease buttons to move the seek bar one step within 0 to 4. Each
     * step triggers onProgressChanged, which passes the new index on. Example: at 4 the increase
     * button does nothing, and at 3 it sets 4.
     */
    private void setupButtons(View view, SeekBar weakRef) {
        ImageView increaseTextButton = view.findViewById(R.id.article_font_resize_increase_button);
        ImageView decreaseTextButton = view.findViewById(R.id.article_font_resize_decrease_button);

        increaseTextButton.setOnClickListener(v -> {
            int progress = weakRef.getProgress();
            if (progress < 4) {
                weakRef.setProgress(++progress);
            }
        });
        decreaseTextButton.setOnClickListener(v -> {
            int progress = weakRef.getProgress();
            if (progress > 0) {
                weakRef.setProgress(--progress);
            }
        });
    }

    /**
     * Implemented by the host activity, which receives the new size index on every change.
     */
    public interface FontSizeChangeListener {
        void onFontSizeChanged(int sizeIndex);
    }

}
