// Stand-in for PhotoView (com.github.chrisbanes:PhotoView 2.x, not served): a plain ImageView that
// does not zoom, so its scale stays 1; the matrix listener is kept.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private OnMatrixChangedListener matrixChangeListener;

    public PhotoView(Context context) { super(context); }

    public PhotoView(Context context, AttributeSet attrs) { super(context, attrs); }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) { matrixChangeListener = listener; }

    public float getScale() { return 1f; }

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }
}
