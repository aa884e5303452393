package com.mivorio.dev230101.app216861;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A column grid layout manager that adjusts the span count so the columns
 * are of similar width to that on phones.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int columnCount;

    /**
     * Returns fallbackSpanCount when the view is gone, not yet laid out, or not on a tablet.
     */
    protected final int computeSpanCount(int fallbackSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return fallbackSpanCount;

        // If the width is still zero, the layout hasn't occurred yet so we
        // have to wait until it does...we install a layout listener.
        if (recyclerView.getWidth() == 0) {
            // The listener removes itself after one layout and then recomputes with the real
            // width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return fallbackSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            final int screenWidth = recyclerView.getWidth();
            // Width of one column when the whole screen is split into fallbackSpanCount columns,
            // such as 360 / 2 = 180.
            final int idealColumnWidth = ScreenUtils.getScreenWidth(context) / fallbackSpanCount;

            // Find the span count that gets columns as close to the width of a single column
            // of a grid on a phone.
            int spanCount = fallbackSpanCount;
            int minDifference = Integer.MAX_VALUE;
            int lastDifference = minDifference;
            // Tries fallbackSpanCount up to fallbackSpanCount + 8 and keeps the count whose column
            // width is nearest the ideal; for example with width 800 and ideal 180, spans 2, 3, 4,
            // 5 give 400, 266, 200, 160, so 4 wins and the search stops at 5.
            for (int i = 0; i < 9; i++) {
                final int nextSpanCount = fallbackSpanCount + i;
                final int columnWidth = screenWidth / nextSpanCount;
                final int columnDifference = Math.abs(columnWidth - idealColumnWidth);
                if (columnDifference < minDifference) {
                    minDifference = columnDifference;
                    spanCount = nextSpanCount;
                } else if (columnDifference > lastDifference) {
                    break; //difference is getting larger again...can stop
                }
                lastDifference = columnDifference;
            }

            return spanCount;
        }
        return fallbackSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Held weakly so the manager does not keep a detached RecyclerView alive.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The computed count is not stored as the basis, so attaching again gives the same count
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Remembers the requested count as the basis for later recomputation.
        columnCount = spanCount;
    }

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    protected final class LayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Before API 16 only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
