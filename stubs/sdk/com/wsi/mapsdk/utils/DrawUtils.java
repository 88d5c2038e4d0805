// Stand-in for WSI map SDK DrawUtils (com.wsi.mapsdk, vendor SDK, not served): draws a drawable
// resource into a marker icon, at its own size unless one is given.
package com.wsi.mapsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.weather.pangea.model.overlay.Icon;

public final class DrawUtils {
    private DrawUtils() {}

    public static Icon getMarkerIconFromDrawableSized(Context context, int drawableRes, Size size) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        int width = size != null ? size.getWidth() : Math.max(1, drawable.getIntrinsicWidth());
        int height = size != null ? size.getHeight() : Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return new Icon(bitmap);
    }
}
