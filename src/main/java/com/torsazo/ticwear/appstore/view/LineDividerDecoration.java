/*
 * Adds dividers between RecyclerView items in one of three modes chosen by the orientation int: a
 * gap and line below each item, a gap and line right of each item, or both in a grid.
 * getItemOffsets reserves dividerSize pixels of space, and onDraw paints a stroke of that same
 * width centred in the space, so both must make the same skip decisions. In list modes both skip
 * the last item; in grid mode both rely on the shared isInLastRow and isLastColumn tests.
 */
package com.torsazo.ticwear.appstore.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LineDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Shared by every draw call; its stroke width equals dividerSize, so a line exactly fills the
     * reserved gap.
     */
    private Paint dividerPaint;
    // 0: dividers below items, 1: dividers right of items, 2: grid dividers
    private int orientation;
    private int dividerColor;
    private int dividerSize;
    /**
     * Pixels trimmed from each end of grid lines; list-mode lines ignore it and span the whole
     * parent.
     */
    private int dividerInset;

    public LineDividerDecoration(int orientation, int dividerColor, int dividerSize, int dividerInset) {
        this.orientation = orientation;
        this.dividerColor = dividerColor;
        this.dividerSize = dividerSize;
        this.dividerInset = dividerInset;
        initPaint();
    }

    private void initPaint() {
        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(dividerSize);
    }

    /**
     * Requires an adapter, and grid mode also requires a GridLayoutManager because the cast throws
     * otherwise; orientation values other than 0 to 2 leave outRect untouched. Grid example with 7
     * items and 3 spans: positions 0 to 5 get right and bottom space, except 2 and 5, which end a
     * row and get bottom only. Position 6 is in the last row and gets right only. An item in both
     * the last row and the last column gets no space.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == 0 &&
                parent.getChildLayoutPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.set(0, 0, 0, dividerSize);
        } else if (orientation == 1 &&
                parent.getChildLayoutPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.set(0, 0, dividerSize, 0);
        } else if (orientation == 2) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();
            int itemCount = parent.getAdapter().getItemCount();
            if (isInLastRow(parent.getChildLayoutPosition(view), itemCount, spanCount) &&
                    isLastColumn(parent.getChildLayoutPosition(view), spanCount)) {
                outRect.set(0, 0, 0, 0);
            } else if (isInLastRow(parent.getChildLayoutPosition(view), itemCount, spanCount)) {
                outRect.set(0, 0, dividerSize, 0);
            } else if ((parent.getChildLayoutPosition(view) + 1) % spanCount != 0) {
                outRect.set(0, 0, dividerSize, dividerSize);
            } else {
                outRect.set(0, 0, 0, dividerSize);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        dividerPaint.setColor(dividerColor);
        if (orientation == 0) {
            drawHorizontalDividers(c, parent);
        } else if (orientation == 1) {
            drawVerticalDividers(c, parent);
        } else if (orientation == 2) {
            drawGridDividers(c, parent);
        }
    }

    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Like the offsets, drawing skips the last adapter item.
            if (parent.getChildLayoutPosition(parent.getChildAt(i)) == parent.getAdapter().getItemCount() - 1) {
                continue;
            }
            View child = parent.getChildAt(i);
            // Integer half of the size: with dividerSize 4 the line is centred 2 px below the
            // child, and its 4 px stroke covers exactly the gap from the bottom to bottom plus 4.
            float y = child.getBottom() + dividerSize / 2;
            canvas.drawLine(0, y, parent.getWidth(), y, dividerPaint);
        }
    }

    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (parent.getChildLayoutPosition(parent.getChildAt(i)) == parent.getAdapter().getItemCount() - 1) {
                continue;
            }
            View child = parent.getChildAt(i);
            // Mirrors the horizontal case along x, so the stroke fills the right-hand gap reserved
            // by getItemOffsets.
            float x = child.getRight() + dividerSize / 2;
            canvas.drawLine(x, 0, x, parent.getHeight(), dividerPaint);
        }
    }

    private void drawGridDividers(Canvas canvas, RecyclerView parent) {
        int childCount = parent.getChildCount();
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        int spanCount = layoutManager.getSpanCount();
        int itemCount = parent.getAdapter().getItemCount();

        // Row and column tests use the adapter position, as the offsets do.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildLayoutPosition(child);
            int x = child.getRight() + dividerSize / 2;
            int y = child.getBottom() + dividerSize / 2;
            if (!isInLastRow(position, itemCount, spanCount)) {
                // Horizontal line under the item, trimmed by the inset at both ends; the last row
                // has no bottom gap, so no line is drawn there.
                canvas.drawLine(child.getLeft() + dividerInset, y,
                        child.getRight() - dividerInset, y, dividerPaint);
            }
            // Vertical line right of the item, skipped in the last column. In the last row it
            // stops at the child bottom minus the inset; elsewhere it reaches y minus the inset,
            // extending into the bottom gap toward the crossing point.
            if (isInLastRow(position, itemCount, spanCount) && !isLastColumn(position, spanCount)) {
                canvas.drawLine(x, child.getTop() + dividerInset, x,
                        child.getBottom() - dividerInset, dividerPaint);
            } else if (!isLastColumn(position, spanCount)) {
                canvas.drawLine(x, child.getTop() + dividerInset, x,
                        y - dividerInset, dividerPaint);
            }
        }
    }

    private boolean isLastColumn(int position, int spanCount) {
        // Columns are counted from position 0: with 3 spans, positions 2, 5 and 8 end a row.
        return (position + 1) % spanCount == 0;
    }

    private boolean isInLastRow(int position, int itemCount, int spanCount) {
        // Compares row indices by integer division: with 7 items in 3 spans, the last item (6) is
        // in row 2, so positions 6 to 8 count as the last row.
        return (position / spanCount) == ((itemCount - 1) / spanCount);
    }
}
