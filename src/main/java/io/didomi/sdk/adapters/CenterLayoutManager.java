/*
 * Linear layout manager whose smooth scrolls bring the target item to the middle of the list
 * instead of just into view. smoothScrollToPosition creates a CenterSmoothScroller for the target
 * position, and that scroller's calculateDtToFit sets the distance moved.
 */
package io.didomi.sdk.adapters;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        // Return super value by default.
        return super.onInterceptFocusSearch(focused, direction);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is made for each call and handed to the base class, which runs it.
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // The offset is the box centre minus the view centre, whatever snapPreference is; e.g.
            // box 0..1000 (centre 500) and view 100..300 (centre 200) give 300, moving the view so
            // its centre reaches 500. Integer division rounds odd halves toward zero.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }

}
