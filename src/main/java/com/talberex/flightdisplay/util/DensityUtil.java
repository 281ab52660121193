package com.talberex.flightdisplay.util;

import android.content.Context;

public class DensityUtil {
    public static float dpToPx(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPxInt(final Context context, final float dp) {
        // The cast truncates, e.g. 1.5 dp at density 1.5 gives 2.25, so 2.
        return (int) dpToPx(context, dp);
    }
}
