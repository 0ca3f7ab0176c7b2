/*
 * setPager subscribes to the pager's page changes; onPageSelected records the page and redraws,
 * onDraw lays the dots out centred from the adapter's count, and scroll-state changes drive the
 * fade through a view animation.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the pager, with the current page's dot drawn opaque. With
 * fading on, the dots fade out whenever the pager comes to rest.
 */
public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private int selectedPage;
    private boolean dotFadeWhenIdle = true;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setDotFadeWhenIdle(boolean fade) {
        dotFadeWhenIdle = fade;
    }

    public void setPager(ViewPager pager) {
        // Unsubscribes from a previous pager so it stops moving this indicator's dot.
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(this);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(this);
        // Syncs with the pager's current page, since no selection callback fires for it.
        selectedPage = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Dots have a 3 dp radius and sit 4 radii apart, centre to centre. At density 2 the radius
        // is 6 and the spacing 24, so three dots in a 200 px wide view are centred at 76, 100 and
        // 124.
        float radius = getResources().getDisplayMetrics().density * 3;
        float spacing = radius * 4;
        float x = (getWidth() - spacing * (count - 1)) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setAlpha(i == selectedPage ? 255 : 100);
            canvas.drawCircle(x + spacing * i, y, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectedPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (!dotFadeWhenIdle) {
            return;
        }
        // A running fade is cancelled first, so scrolling again shows the dots at full opacity at
        // once.
        animate().cancel();
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Fades the whole view over 1000 ms; it stays invisible until the next scroll starts.
            animate().alpha(0).setDuration(1000).start();
        } else {
            setAlpha(1);
        }
    }
}
