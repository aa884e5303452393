package com.mivorio.dev230101.app216861;

import android.content.Context;

/**
 * Screen measurements for layouts that adapt to the device.
 */
public final class ScreenUtils {

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display width in pixels, in the same unit as a view's width.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
