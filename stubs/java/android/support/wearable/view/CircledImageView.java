// Stand-in for the Wear support library's CircledImageView: an ImageView with a progress ring in the border colour.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;

    /**
     * Unlike the library, this stub ignores the circle attributes in attrs (fill, radius, border
     * width). The ring is always 4dp and stays invisible until setCircleBorderColor.
     */
    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.TRANSPARENT);
    }

    public void setCircleBorderColor(int color) {
        ringPaint.setColor(color);
        invalidate();
    }

    /** Part of the ring drawn, 0 to 1. */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth() / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(ring, -90, 360 * progress, false, ringPaint);
    }
}
