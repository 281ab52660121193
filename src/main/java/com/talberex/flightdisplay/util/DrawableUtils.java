package com.talberex.flightdisplay.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class DrawableUtils {
    public static Bitmap toBitmapScaled(final Drawable drawable, final float n) {
        // The intrinsic size is scaled and truncated, e.g. 48 px at 1.5 gives 72. A drawable with
        // no intrinsic size (-1) gives a non-positive size, which createBitmap rejects.
        return toBitmap(drawable, (int)(drawable.getIntrinsicWidth() * n), (int)(drawable.getIntrinsicHeight() * n));
    }

    public static Bitmap toBitmap(final Drawable drawable, final int n, final int n2) {
        // An opacity of -1 is PixelFormat.OPAQUE, so no alpha channel is needed and the cheaper
        // RGB_565 format is used.
        final Bitmap bitmap = Bitmap.createBitmap(n, n2, (drawable.getOpacity() != -1) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, n, n2);
        drawable.draw(canvas);
        return bitmap;
    }
}
