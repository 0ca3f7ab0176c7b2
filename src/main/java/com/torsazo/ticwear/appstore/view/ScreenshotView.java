/*
 * Horizontal list of fixed size whose start and end padding are a fraction of the screen width,
 * while children may draw into that padding and beyond the view bounds.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.torsazo.ticwear.aw.appstore.R;

public class ScreenshotView extends RecyclerView {

    public ScreenshotView(Context context) {
        this(context, null);
    }

    public ScreenshotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenshotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // This RecyclerView has a fixed size
        setHasFixedSize(true);

        // Let children draw outside the padding and the view bounds
        setClipToPadding(false);
        setClipChildren(false);

        // The fraction is resolved with base and parent base of 1, applied to the screen width in
        // pixels and truncated: a 320 px screen and a 10% fraction give 32 px on each side.
        int paddingHorizontal = (int)(context.getResources().getDisplayMetrics().widthPixels
                * getResources().getFraction(
                R.fraction.wear_new_side_percent_padding, 1, 1));
        // Relative padding, so start and end follow the layout direction.
        setPaddingRelative(paddingHorizontal, 0, paddingHorizontal, 0);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
    }
}
