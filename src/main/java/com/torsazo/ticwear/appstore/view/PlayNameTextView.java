/*
 * A text view whose start and end padding each equal a resource fraction of the screen width, for
 * example 40px per side for 0.1 on a 400px-wide screen.
 */
package com.torsazo.ticwear.appstore.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torsazo.ticwear.aw.appstore.R;

@SuppressLint("AppCompatCustomView")
public class PlayNameTextView extends TextView {
    public PlayNameTextView(Context context) {
        this(context, null);
    }

    public PlayNameTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayNameTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPadding(context);
    }

    private void initPadding(Context context) {
        float sidePercent = getResources().getFraction(R.fraction.wear_default_side_percent_padding, 1, 1);
        final int sidePadding = (int) (context.getResources().getDisplayMetrics().widthPixels * sidePercent);
        // Relative padding swaps sides in right-to-left layouts, and top and bottom are set to
        // zero.
        setPaddingRelative(sidePadding, 0, sidePadding, 0);
    }
}
