/*
 * A vertical list that inherits the focus and side-panel handling of RotaryRecycleView and adds
 * fixed sizing and bottom padding scaled to the screen width.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.torsazo.ticwear.aw.appstore.R;

public class MyAppRecycleView extends RotaryRecycleView {
    public MyAppRecycleView(Context context) {
        this(context, null);
    }

    public MyAppRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyAppRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    private void initLayout(Context context) {
        setHasFixedSize(true);
        setClipToPadding(false);
        // Children and padding are not clipped, so items stay visible while they scroll through
        // the bottom padding.
        setClipChildren(false);

        // Bottom padding.
        float percent = getResources().getFraction(R.fraction.my_apps_top_percent_padding, 1, 1);
        // The padding is the fraction times the screen width; for example, 0.2 on a 400px-wide
        // screen gives 80px.
        int paddingBottom = (int) (context.getResources().getDisplayMetrics().widthPixels * percent);
        setPaddingRelative(0, 0, 0, paddingBottom);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(manager);
    }
}
