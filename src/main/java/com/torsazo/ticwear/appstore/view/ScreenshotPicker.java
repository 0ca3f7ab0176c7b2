/*
 * Horizontal list that snaps: whenever scrolling comes to rest with children present, the child
 * whose centre is nearest this view's centre is animated into the middle over 200 ms. The
 * ObjectAnimator animates a value from 0 to the needed offset and calls setScrollHorizontally by
 * property name. That method turns each absolute value into a relative scrollBy, with lastScrollX
 * carrying the previous value between calls.
 */
package com.torsazo.ticwear.appstore.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ScreenshotPicker extends RecyclerView {
    private static final String TAG = "ScreenshotPicker";
    private ObjectAnimator scrollAnimator;
    /**
     * Last value the animator delivered; the next step scrolls by the difference from it.
     */
    private int lastScrollX;

    public ScreenshotPicker(Context context) {
        this(context, null);
    }

    public ScreenshotPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenshotPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // This RecyclerView has a fixed size
        setHasFixedSize(true);

        // Let children draw outside the padding and the view bounds
        setClipToPadding(false);
        setClipChildren(false);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && getChildCount() > 0) {
                    onScrollEnded(null);
                }
            }
        });
    }

    /**
     * The state is checked again so a snap starts only while the list is idle.
     */
    private void onScrollEnded(MotionEvent event) {
        if (getScrollState() != SCROLL_STATE_IDLE) {
            return;
        }

        snapToCenter();
    }

    // Animates the child closest to the center into the center of this view
    private void snapToCenter() {
        // Not null here, since the scroll listener only calls in when there is at least one child.
        View centerView = findCentralChild();
        int offsetToCenter = offsetToCenter(centerView);

        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }

        // Must be zeroed before starting, because each run begins at 0; otherwise the first step
        // would scroll by a stale difference.
        lastScrollX = 0;
        if (scrollAnimator == null) {
            scrollAnimator = ObjectAnimator.ofInt(this,
                    "scrollHorizontally",
                    0,
                    offsetToCenter);
        } else {
            scrollAnimator.setIntValues(0, offsetToCenter);
        }
        scrollAnimator.setDuration(200);
        scrollAnimator.start();
    }

    /**
     * A positive result means the child sits right of centre and the list scrolls forward by that
     * much. Example: width 300 and a child centred at 200 give 200 - 150 = 50.
     */
    private int offsetToCenter(View centerView) {
        int contentCenterX = getWidth() / 2;
        return (getCenterX(centerView) - contentCenterX);
    }

    private static int getCenterX(View view) {
        // Centre of the padded content area, in the coordinates of the view's parent.
        return view.getLeft() + view.getPaddingLeft() + getContentWidth(view) / 2;
    }

    private static int getContentWidth(View view) {
        return view.getWidth() - view.getPaddingRight() - view.getPaddingLeft();
    }

    private View findCentralChild() {
        View centerView = null;

        int halfWayOffset;

        int childrenCount = getChildCount();
        if (childrenCount == 0) {
            return null;
        }

        int closestChildIndex = -1;
        // Get the center of this ScreenshotPicker
        halfWayOffset = getCenterX(this);

        int closestDistance = Integer.MAX_VALUE;
        View child;
        // Both sides of the distance are in this view's parent coordinates. The scan stops at the
        // first child that is no closer than the best so far, relying on children being ordered
        // left to right. For example, centres 50, 150 and 250 around 150 give distances 100, 0 and
        // 100 and pick index 1; on a tie the earlier child wins.
        for (int index = 0; index < childrenCount; index++) {
            child = getChildAt(index);
            int distance = Math.abs(halfWayOffset
                    - (getLeft() + getCenterX(child)));
            if (distance < closestDistance) {
                closestDistance = distance;
                closestChildIndex = index;
            } else {
                break;
            }
        }

        if (closestChildIndex == -1) {
            centerView = getChildAt(0);
            Log.e(TAG, "No central view found");
        } else {
            centerView = getChildAt(closestChildIndex);
        }

        return centerView;
    }

    /**
     * Public because the animator finds it by the name scrollHorizontally. For example, values 0,
     * 20 and 50 become scrollBy calls of 0, 20 and 30.
     */
    public void setScrollHorizontally(int scrolledX) {
        int dx = scrolledX - lastScrollX;
        scrollBy(dx, 0);
        lastScrollX = scrolledX;
    }
}
