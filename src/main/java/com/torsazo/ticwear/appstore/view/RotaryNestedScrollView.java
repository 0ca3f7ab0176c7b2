/*
 * A vertical scroll container that scrolls on rotary input and passes side-panel touches through
 * only while an optional Checkable is absent or selected. It takes focus when built and whenever
 * it becomes visible, because rotary scroll events are generic motion events delivered to the
 * focused view.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.support.wearable.input.RotaryEncoder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torsazo.ticwear.appstore.common.Checkable;
import com.torsazo.ticwear.view.SidePanelEventDispatcher;

public class RotaryNestedScrollView extends NestedScrollView implements SidePanelEventDispatcher {
    private Checkable slideTouchListener;

    public RotaryNestedScrollView(Context context) {
        this(context, null);
    }

    public RotaryNestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotaryNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            requestFocus();
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL && RotaryEncoder.isFromRotaryEncoder(event)) {
            scrollBy(0, Math.round(
                    -RotaryEncoder.getRotaryAxisValue(event) *
                            RotaryEncoder.getScaledScrollFactor(getContext())));
            // The event is consumed here so the default handler does not also act on rotary
            // events.
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchSidePanelEvent(final MotionEvent ev, SuperCallback callback) {
        // When sliding is disabled, false is returned and neither this view nor the callback sees
        // the event.
        if (!isSlideEnabled()) {
            return false;
        } else {
            // The view first handles the event as a normal touch, and then the callback's result
            // is returned.
            dispatchTouchEvent(ev);
            return callback.superDispatchTouchSidePanelEvent(ev);
        }
    }

    private boolean isSlideEnabled() {
        // With no listener set, sliding is always enabled.
        return (slideTouchListener == null || slideTouchListener.isSelected());

    }

    public void setOnSlideTouchListener(Checkable listener) {
        slideTouchListener = listener;
    }
}
