/*
 * Scroll view that takes focus when built and whenever it is made visible, and replays side-panel
 * touch events as its own touch events so the panel can scroll it. An optional Checkable gates
 * this: while one is set and not selected, side-panel events are refused.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.torsazo.ticwear.appstore.common.Checkable;
import com.torsazo.ticwear.view.SidePanelEventDispatcher;

/**
 * ScrollView that also handles side panel touch events.
 */
public class RotaryScrollView extends ScrollView
        implements SidePanelEventDispatcher {

    private Checkable slideTouchListener;

    public RotaryScrollView(Context context) {
        this(context, null);
    }

    public RotaryScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotaryScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            requestFocus();
        }
    }

    @Override
    public boolean dispatchTouchSidePanelEvent(MotionEvent event, SuperCallback callback) {
        if (!canSlide()) {
            return false;
        }
        dispatchTouchEvent(event);
        return callback.superDispatchTouchSidePanelEvent(event);
    }

    private boolean canSlide() {
        // No listener means sliding is always allowed.
        return slideTouchListener == null || slideTouchListener.isSelected();
    }

    public void setOnSlideTouchListener(Checkable listener) {
        slideTouchListener = listener;
    }
}
