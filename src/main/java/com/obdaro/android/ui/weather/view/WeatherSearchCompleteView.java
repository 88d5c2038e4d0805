/*
 * Auto-complete text field that offers the Back key to an optional listener before the IME handles
 * it, and that filters on any text length, including empty. The listener is held weakly, so it
 * needs a strong reference elsewhere to stay active.
 */
package com.obdaro.android.ui.weather.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.lang.ref.WeakReference;

public class WeatherSearchCompleteView extends AppCompatAutoCompleteTextView {

    /**
     * Starts as an empty reference, so get() returns null rather than needing a null check on the
     * field.
     */
    private WeakReference<OnBackListener> wOnBackListener = new WeakReference<>(null);

    public interface OnBackListener {
        boolean onBackPressed();
    }

    public WeatherSearchCompleteView(Context context) {
        super(context);
    }

    public WeatherSearchCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherSearchCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setOnBackListener(OnBackListener listener) {
        wOnBackListener = new WeakReference<>(listener);
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            OnBackListener listener = wOnBackListener.get();
            // A listener that returns true consumes Back; otherwise the default pre-IME handling
            // runs.
            handled = listener != null && listener.onBackPressed();
        }
        if (!handled) {
            handled = super.onKeyPreIme(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean enoughToFilter() {
        // Lets filtering run for empty or short text, so the adapter can show its default
        // channels.
        return true;
    }
}
