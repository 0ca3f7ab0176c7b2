/*
 * A wearable list that takes focus when built and when made visible. It gates side-panel touches
 * on an optional Checkable: while that is absent or selected, events go to the list as touches and
 * then to the callback.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.support.wearable.view.WearableRecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torsazo.ticwear.appstore.common.Checkable;
import com.torsazo.ticwear.view.SidePanelEventDispatcher;

public class RotaryRecycleView extends WearableRecyclerView implements SidePanelEventDispatcher {
    private Checkable slideTouchListener;

    public RotaryRecycleView(Context context) {
        this(context, null);
    }

    public RotaryRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotaryRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // Focus is requested again because a view that is hidden loses focus.
            requestFocus();
        }
    }

    @Override
    public boolean dispatchTouchSidePanelEvent(final MotionEvent ev, final SuperCallback callback) {
        if (!isSlideEnabled()) {
            // When sliding is disabled, neither this list nor the callback sees the event, and
            // false is returned.
            return false;
        } else {
            dispatchTouchEvent(ev);
            return callback.superDispatchTouchSidePanelEvent(ev);
        }
    }

    private boolean isSlideEnabled() {
        // A null listener leaves sliding enabled; otherwise the result follows isSelected.
        return (slideTouchListener == null || slideTouchListener.isSelected());

    }

    public void setOnSlideTouchListener(Checkable listener) {
        slideTouchListener = listener;
    }
}
