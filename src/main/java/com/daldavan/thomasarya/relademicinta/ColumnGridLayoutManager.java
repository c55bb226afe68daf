/*
 * Adjusts a grid's column count to the width of its RecyclerView on large screens. It picks the
 * count whose cells come closest to the device width divided by the requested count. setSpanCount
 * keeps the requested count in spanCount, and each recompute, on attach or after layout, starts
 * from it. When the view has no width yet, a one-shot global layout listener repeats the
 * computation once the view is measured.
 */
package com.daldavan.thomasarya.relademicinta;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the manager does not keep a detached view alive; it is set on attach and
     * cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the count requested through setSpanCount, which computeSpanCount uses as its starting
     * point. The computed count goes to the grid alone, so it never becomes the next start.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spans) {
        super(context, spans);
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so each registration recomputes only once; below Jelly Bean
            // only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls super directly so the computed count is not written back into spanCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int currentSpanCount) {
        int newSpanCount = currentSpanCount;
        RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {
            // A width of 0 means the view is not laid out yet; the requested count is returned for
            // now and the listener recomputes later.
            if (rv.getWidth() == 0) {
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(rv));
            } else {
                Context c = rv.getContext();
                // Screens that are not large keep the requested count.
                if (Device.isLargeScreen(c)) {
                    // pick the span count whose cell width is closest to the device width divided by the requested span count
                    int w = rv.getWidth();
                    int targetCellWidth = Device.getDeviceWidth(c) / currentSpanCount;
                    int bestSpanCount = currentSpanCount;
                    int diff = Integer.MAX_VALUE, prevDiff = Integer.MAX_VALUE;
                    int bestDiff = Integer.MAX_VALUE;
                    // Tries the requested count and up to eight more, stopping once the difference
                    // grows. Example: device width 1200 and a requested count of 3 give a target
                    // of 400. A 1000-wide view gives 333 (diff 67) for 3 and 250 (diff 150) for 4,
                    // so 3 is returned.
                    for (int i = 0; i < 9; i++) {
                        // See which divisor makes the most even columns
                        int trialSpanCount = currentSpanCount + i;
                        diff = Math.abs((w / trialSpanCount) - targetCellWidth);
                        if (diff < bestDiff) {
                            bestSpanCount = trialSpanCount;
                            bestDiff = diff;
                        } else
                        if (diff > prevDiff) {
                            // we found the best span count
                            return bestSpanCount;
                        }
                        prevDiff = diff;
                    }
                    newSpanCount = bestSpanCount;
                }
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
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
