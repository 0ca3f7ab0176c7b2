/*
 * Scrolls a horizontal list by one pixel about every 41 ms and reverses at either end, while
 * ignoring touch. startPolling and stopPolling set the running flag and post or remove a
 * ScrollTask, which posts itself again on each run.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class AutoPollRecyclerView extends RecyclerView {
    ScrollTask scrollTask;
    private boolean running;
    private boolean started;
    private boolean scrollForward;

    public AutoPollRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        scrollForward = true;
        scrollTask = new ScrollTask(this);
    }

    public void startPolling() {
        if (running) {
            // The pending task is removed first, so only one self-posting chain stays alive.
            stopPolling();
        }
        started = true;
        running = true;
        postDelayed(scrollTask, 41);
    }

    public void stopPolling() {
        running = false;
        removeCallbacks(scrollTask);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves touches unconsumed, so a finger cannot drag the list.
        return false;
    }

    static class ScrollTask implements Runnable {

        /**
         * The weak reference keeps the posted task from holding the view alive, and run stops once
         * the view has been collected.
         */
        private final WeakReference<AutoPollRecyclerView> viewRef;

        public ScrollTask(AutoPollRecyclerView recyclerView) {
            this.viewRef = new WeakReference<>(recyclerView);
        }

        @Override
        public void run() {
            AutoPollRecyclerView view = viewRef.get();
            if (view == null || !view.running || !view.started) {
                return;
            }

            // Detect border and scroll to another side.
            final boolean hasLeft = view.canScrollHorizontally(-1);
            final boolean hasRight = view.canScrollHorizontally(1);
            // While both sides can scroll, the direction stays the same; it flips only at an edge.
            if (hasLeft && !hasRight) {
                view.scrollForward = false;
            } else if (!hasLeft && hasRight) {
                view.scrollForward = true;
            }

            view.scrollBy(view.scrollForward ? 1 : -1, 0);
            view.postDelayed(view.scrollTask, 41); // 24 fps;
        }
    }
}
