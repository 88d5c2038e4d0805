// Stand-in for Pangea Icon (com.weather.pangea, vendor SDK, not served): a marker image.
package com.weather.pangea.model.overlay;

import android.graphics.Bitmap;

public final class Icon {
    private final Bitmap bitmap;

    public Icon(Bitmap bitmap) { this.bitmap = bitmap; }

    public Bitmap getBitmap() { return bitmap; }
}
