/*
 * Lays out a list of tags as a grid of equal-width text views, a fixed number per row, inside a
 * RelativeLayout. Sizes, colour and column count come from XML attributes with dp defaults, and
 * measuring supplies the content width that the grid divides. setTags stores the list and posts a
 * rebuild, and each onDraw also rebuilds: all children are removed and one view per tag is
 * created, each placed relative to the previous one by view id. Clicks report the tag and its
 * index to an optional listener.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.ticwear.appstore.entity.Tag;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class TagView extends RelativeLayout {
    private LayoutInflater inflater;
    private List<Tag> tags = new ArrayList<>();
    private int verticalSpacing;
    private int horizontalSpacing;
    /**
     * Width inside the horizontal padding, updated on measure and on size change; zero until the
     * first measure.
     */
    private int contentWidth;
    private int textSize;
    private int textColor;
    private int measuredWidth;
    /**
     * Tags per row; must be positive, since it divides both the width and the index.
     */
    private int columns;
    private int tagPadding;
    private OnTagClickListener onTagClickListener;

    public TagView(Context context) {
        super(context, null);
        readAttributes(context, null, 0);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TagView, defStyle, defStyle);

        horizontalSpacing = (int) a.getDimension(R.styleable.TagView_horizontalSpacing, dpToPx(5));
        verticalSpacing = (int) a.getDimension(R.styleable.TagView_verticalSpacing, dpToPx(5));
        textSize = (int) a.getDimension(R.styleable.TagView_textSize, dpToPx(14));
        tagPadding = (int) a.getDimension(R.styleable.TagView_tagPadding, dpToPx(5));
        textColor = a.getColor(R.styleable.TagView_textColor, Color.BLACK);
        columns = a.getInteger(R.styleable.TagView_columns, 3);

        // The typed array must be recycled once all attributes are read.
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        measuredWidth = w;
        contentWidth = measuredWidth - getPaddingRight() - getPaddingLeft();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        contentWidth = measuredWidth - getPaddingRight() - getPaddingLeft();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutTags();
    }

    private void layoutTags() {
        removeAllViews();
        int lastViewId = 0;
        // Equal share after the gaps: content 300, 3 columns and 6 px spacing give (300 - 12) / 3
        // = 96 px.
        int itemWidth = (contentWidth - (columns - 1) * horizontalSpacing) / columns;
        for (int i = 0; i < tags.size(); i++) {
            TextView textView = (TextView) inflater.inflate(R.layout.item_tag_view, null);
            textView.setText(tags.get(i).name);
            textView.setWidth(itemWidth);
            textView.setTextColor(textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Fresh ids are needed because the RelativeLayout rules below refer to the previous
            // view by id.
            textView.setId(View.generateViewId());
            textView.setPadding(0, tagPadding, 0, tagPadding);
            // The index is kept on the view so the shared click handler can look up the tag.
            textView.setTag(i);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTagClickListener != null) {
                        onTagClickListener.onTagClick(tags.get(((Integer) v.getTag())), ((Integer) v.getTag()));
                    }
                }
            });
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = verticalSpacing;
            // The first view starts the grid. Every columns-th index starts a new row below the
            // previous view, which ends the row above. Other views sit right of the previous one,
            // aligned to its top, with the spacing as left margin.
            if (i == 0) {
                params.addRule(ALIGN_LEFT);
            } else if (i % columns == 0) {
                params.addRule(ALIGN_LEFT);
                params.addRule(BELOW, lastViewId);
            } else {
                params.addRule(ALIGN_TOP, lastViewId);
                params.addRule(RIGHT_OF, lastViewId);
                params.leftMargin = horizontalSpacing;
            }

            lastViewId = textView.getId();
            addView(textView, params);
        }
    }

    /**
     * A null list is ignored and the current tags stay; the list is stored as given, not copied.
     * The rebuild is posted, so it runs on the UI thread after the current work.
     */
    public void setTags(List<Tag> tagList) {
        if (tagList == null) {
            return;
        }
        tags = tagList;
        post(new Runnable() {
            @Override
            public void run() {
                layoutTags();
            }
        });
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    public static interface OnTagClickListener {
        void onTagClick(Tag tag, int position);
    }

    /**
     * Converts by the screen density and truncates: 5 dp at density 2 gives 10 px.
     */
    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }
}
