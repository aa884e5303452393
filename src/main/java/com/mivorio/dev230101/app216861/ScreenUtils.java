package com.mivorio.dev230101.app216861;

import android.content.Context;

/**
 * Screen measurements for layouts that adapt to the device.
 */
public final class ScreenUtils {

    public static boolean isTablet(Context context) {
        // The 600dp smallest width does not change with rotation, so a device counts the same way
        // in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width of a phone's screen, 360dp, in this display's pixels: the same unit as a view's
     * width.
     */
    public static int getScreenWidth(Context context) {
        // With density 2.0 this gives 720 px. Math.round takes fractional results such as 1.33125
        // × 360 = 479.25 to 479.
        return Math.round(360 * context.getResources().getDisplayMetrics().density);
    }
}
