/*
 * Grid layout manager that, on wide layouts, raises the column count until each column's width
 * comes closest to a target width, and otherwise keeps the requested count. The requested count
 * stays in the spanCount field while computed counts go straight to the superclass, so each attach
 * recomputes from the request. When the RecyclerView has not been measured yet, the computation is
 * repeated once from a global layout listener.
 */
package com.selvilia.bird.sounds.appsmix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * At most nine counts are tried, from the requested count up to the requested count plus
     * eight.
     */
    protected final int MAX_GRID_SEARCH_RANGE = 9;
    /**
     * The requested count; a count computed from it is set past the override. Has no initializer
     * because the value set by setSpanCount while the superclass constructor runs would otherwise
     * be overwritten.
     */
    protected int spanCount;
    /**
     * Holds the view weakly so the manager does not keep a detached view alive; once cleared,
     * calculateSpanCount returns the request unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int requestedSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return requestedSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return requestedSpanCount;
        }
        final Context context = recyclerView.getContext();
        final int columnCount;
        if (ThemeUtils.isWideLayout(context)) {
            final int width = recyclerView.getWidth();
            // The target width is the theme layout width divided by the request. Example: request
            // 2 and layout width 800 give a target of 400; a view width of 1300 gives diffs of 250
            // for 2 columns, 33 for 3 and 75 for 4, so the loop stops and picks 3.
            final int columnWidth = ThemeUtils.getLayoutWidth(context) / requestedSpanCount;
            int prevDiff = Integer.MAX_VALUE;
            int prevColumnCount = requestedSpanCount;
            // Try more columns until the column width stops getting closer to the target
            for (int i=0; i < MAX_GRID_SEARCH_RANGE; i++) {
                int columns = requestedSpanCount + i;
                final int diff = Math.abs((width / columns) - columnWidth);
                if (diff < prevDiff) {
                    prevColumnCount = columns;
                    prevDiff = diff;
                } else if (diff > prevDiff) {
                    break;
                }
            }
            columnCount = prevColumnCount;
        } else {
            columnCount = requestedSpanCount;
        }
        return columnCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once per registration; below API 16
            // only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Set past the override, so spanCount keeps the requested count for the next attach.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
