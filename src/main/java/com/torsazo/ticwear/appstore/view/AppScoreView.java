/*
 * Shows a row of star images, inflated from a layout, whose score is set in code or by tapping a
 * star. Each child is tagged with its 1-based position, and clicks go through onClick to setScore,
 * which recolours the stars.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsazo.ticwear.aw.appstore.R;

public class AppScoreView extends LinearLayout implements View.OnClickListener {

    private float score;

    public AppScoreView(Context context) {
        this(context, null);
    }

    public AppScoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Side padding is the resource fraction times the screen width; for example, 0.1 on a
        // 400px-wide screen gives 40px on each side.
        float padding = getResources().getFraction(R.fraction.wear_default_side_percent_padding,
                1, 1);
        int paddingPixels = (int) (context.getResources().getDisplayMetrics().widthPixels * padding);
        setPadding(paddingPixels, 0, paddingPixels, 0);

        inflate(context, R.layout.app_comment_score, AppScoreView.this);
        initChildren();
    }

    private void initChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setOnClickListener(this);
            // Tags start at 1, so tapping the first star gives a score of 1.
            child.setTag(i + 1);
        }
    }

    public void setScore(int score) {
        // Values outside 0 to 5 are ignored, and the score and images stay as they were.
        if (score < 0 || score > 5) {
            return;
        }
        this.score = score;
        for (int i = 0; i < getChildCount(); i++) {
            // Every child must be an ImageView, or this cast throws.
            ImageView child = (ImageView) getChildAt(i);
            // With a score of 3, children 0 to 2 turn yellow and the rest turn gray.
            if (i < score) {
                child.setImageResource(R.drawable.ic_star_yellow);
            } else {
                child.setImageResource(R.drawable.ic_star_border_gray);
            }
        }
    }

    public float getScore() {
        return score;
    }

    @Override
    public void onClick(View v) {
        int score = (Integer) v.getTag();
        this.score = score;
        setScore(score);
    }


}
