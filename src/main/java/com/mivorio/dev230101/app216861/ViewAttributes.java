package com.mivorio.dev230101.app216861;

/**
 * The styleable attribute arrays of the app's own views.
 */
public final class ViewAttributes {

    public static final class StyleableAttributes {
        /** Index 0 is the animation duration. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
