/*
 * Reads the screen orientation and converts density-independent pixels to pixels.
 */
package com.solvevex.huiben.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtil {

    public static boolean isLand(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5, which is 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
