/*
 * Keeps the list's adapter only while attached: leaving the window drops it through swapAdapter,
 * so the adapter is released with the view.
 */
package com.mivorio.dev230101.app216861;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass has detached; passing true removes and recycles the current
        // child views instead of keeping them for a later adapter.
        swapAdapter(null, true);
    }
}
