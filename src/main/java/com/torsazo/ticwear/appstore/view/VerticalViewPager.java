/*
 * The constructor installs a transformer that cancels ViewPager's horizontal slide and shifts each
 * page vertically instead, and every touch event has its axes remapped by swapXY before
 * ViewPager's own handling sees it.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages up and down: pages are laid out on top of each other and touch
 * coordinates are swapped so a vertical swipe drives the horizontal pager.
 */
public class VerticalViewPager extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // The X shift undoes the pager's own horizontal offset and the Y shift places the
                // page by its position: a page at position 1 moves back left by its width and down
                // by one height.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is zero, and the event is passed on unchanged so nothing is
        // divided by zero.
        if (width > 0 && height > 0) {
            // Swaps the axes and rescales each to the other's range. In a 320 by 400 view, a touch
            // at (100, 200) becomes (160, 125).
            ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Applying the swap a second time restores the original coordinates, so children still
        // receive the event as it arrived.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
