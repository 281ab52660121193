/*
 * Renders a Drawable into a new Bitmap, either at an explicit size or at its intrinsic size times
 * a factor.
 */
package com.talberex.flightdisplay.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class DrawableUtils {
    public static Bitmap toBitmapScaled(final Drawable drawable, final float scale) {
        // Example: a 48 by 32 drawable at scale 1.5 gives a 72 by 48 bitmap; the int casts drop
        // any fraction.
        return toBitmap(drawable, (int)(drawable.getIntrinsicWidth() * scale), (int)(drawable.getIntrinsicHeight() * scale));
    }

    public static Bitmap toBitmap(final Drawable drawable, final int width, final int height) {
        // An opaque drawable needs no alpha channel, so the cheaper RGB_565 format is used.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        // The bounds are set on the drawable itself, so it keeps this size after the call returns.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
