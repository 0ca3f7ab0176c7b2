/*
 * Draws an animated wave of water that fills a circle or square to a chosen level. buildShader
 * renders, once per size, a bitmap with two offset sine waves filled below, and wraps it in a
 * shader that repeats horizontally. onDraw transforms that shader with a matrix built from the
 * wave length, amplitude, shift and water level ratios, then fills the shape with it. The animator
 * moves waveShiftRatio from 0 to 1 every second so the wave travels, and visibility changes and
 * window detach start and stop it. Nothing is drawn until setShowWave(true) is called.
 */
package com.torsazo.ticwear.appstore.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class WaveView extends View {

    private Paint wavePaint;
    private Paint borderPaint;

    private BitmapShader waveShader;
    private Matrix shaderMatrix;
    private ObjectAnimator waveAnimator;
    /**
     * False by default; a change takes effect on the next draw.
     */
    private boolean showWave;

    private float viewWidth;
    /**
     * Horizontal shift as a fraction of the width, driven by the animator; 0 and 1 look the same
     * because the shader repeats every width.
     */
    private float waveShiftRatio = 0f;
    /**
     * Fill level from 0 to 1; 0.5 leaves the wave where the bitmap drew it.
     */
    private float waterLevelRatio = 0.5f;

    /**
     * Wave height as a fraction of the view height; 0.05 matches the bitmap, so the wave draws
     * unscaled.
     */
    private float amplitudeRatio = 0.05f;
    private float waveLengthRatio = 1.0f;

    private double angularFrequency;
    private float waveAmplitude;

    /**
     * Vertical middle of the bitmap wave, used as the pivot when scaling the amplitude.
     */
    private float centerY;

    private int frontWaveColor = 0x50000000;
    private int backWaveColor = 0x30000000;

    private ShapeType shapeType;

    public static final ShapeType DEFAULT_SHAPE = ShapeType.CIRCLE;

    public static enum ShapeType {
        CIRCLE,
        SQUARE
    }

    public WaveView(Context context) {
        super(context);
        shapeType = DEFAULT_SHAPE;

        initPaints();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shapeType = DEFAULT_SHAPE;

        initPaints();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shapeType = DEFAULT_SHAPE;

        initPaints();
    }

    private void initPaints() {
        shaderMatrix = new Matrix();
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
    }

    public float getWaveShiftRatio() {
        return waveShiftRatio;
    }

    /**
     * Called by the animator by property name on each frame; an unchanged value skips the redraw.
     */
    public void setWaveShiftRatio(float waveShiftRatio) {
        if (this.waveShiftRatio != waveShiftRatio) {
            this.waveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    public float getWaterLevelRatio() {
        return waterLevelRatio;
    }

    /**
     * Takes a percentage: 75 becomes 0.75, which onDraw turns into an upward shift of a quarter of
     * the height.
     */
    public void setPercent(float percent) {
        float waterLevelRatio = percent / 100f;
        if (this.waterLevelRatio != waterLevelRatio) {
            this.waterLevelRatio = waterLevelRatio;
            invalidate();
        }
    }

    public float getAmplitudeRatio() {
        return amplitudeRatio;
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        if (this.amplitudeRatio != amplitudeRatio) {
            this.amplitudeRatio = amplitudeRatio;
            invalidate();
        }
    }

    public float getWaveLengthRatio() {
        return waveLengthRatio;
    }

    /**
     * No redraw is requested; the new length shows on the next draw.
     */
    public void setWaveLengthRatio(float waveLengthRatio) {
        this.waveLengthRatio = waveLengthRatio;
    }

    /**
     * Sets whether the wave is drawn.
     */
    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            buildShader();
        }
    }

    /**
     * The shader fits the current size. One sine period spans the view width, with an amplitude of
     * 5% of the height around the vertical middle. For example, 200x200 gives an amplitude of 10
     * px centred at 100. Bitmap.createBitmap throws if width or height is 0, so an empty size
     * keeps the last shader.
     */
    private void buildShader() {
        angularFrequency = 2f * Math.PI / getWidth();
        waveAmplitude = getHeight() * 0.05f;
        centerY = getHeight() * 0.5f;
        viewWidth = getWidth();

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);


        // The loop draws width + 1 columns, one past the bitmap's last pixel column, and waveY is
        // sized to match.
        final int buffer = 1;

        final int waveBitmapWidth = getWidth() + buffer;
        final int waveBitmapHeight = getHeight() + buffer;

        final float[] waveY = new float[waveBitmapWidth];

        paint.setColor(frontWaveColor);
        for (int beginX = 0; beginX < waveBitmapWidth; beginX++) {
            final double angle = beginX * angularFrequency;
            // Front wave height at this column; in a 200x200 view, column 50 gives 100 + 10 ×
            // sin(π/2) = 110.
            final float beginY = (float) (centerY + waveAmplitude * Math.sin(angle));

            // Fill in the area below the curve
            canvas.drawLine(beginX, beginY, beginX, waveBitmapHeight, paint);
            waveY[beginX] = beginY;
        }

        paint.setColor(backWaveColor);

        // The back wave is offset by a quarter of the view width
        final int startOffset = (int) (viewWidth / 4f);
        // Each column reuses the front wave sample a quarter width further on, wrapping through
        // the modulo, so in a 200 px view column 0 takes waveY[50]. The back wave is painted after
        // the front wave, so it lies over it.
        for (int beginX = 0; beginX < waveBitmapWidth; beginX++) {
            canvas.drawLine(beginX, waveY[(beginX + startOffset) % waveBitmapWidth], beginX,
                    waveBitmapHeight, paint);
        }

        // REPEAT in x keeps any horizontal shift covering the view. CLAMP in y extends the edge
        // rows, so when the level rises the area below stays filled and the area above stays
        // clear.
        waveShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        wavePaint.setShader(waveShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showWave && waveShader != null) {
            // the shader may have been cleared while the wave was hidden, assign it again
            if (wavePaint.getShader() == null) {
                wavePaint.setShader(waveShader);
            }

            // scale shader according to waveLengthRatio and amplitudeRatio; the shader was built
            // for a wave length ratio of 1 and an amplitude ratio of 0.05
            shaderMatrix.setScale(waveLengthRatio / 1.0f,
                    amplitudeRatio / 0.05f, 0, centerY);
            // translate shader according to waveShiftRatio and waterLevelRatio
            // this decides the start position(waveShiftRatio for x, waterLevelRatio for y) of waves
            shaderMatrix.postTranslate(waveShiftRatio * getWidth(),
                    (0.5f - waterLevelRatio) * getHeight());

            // assign matrix to invalidate the shader
            waveShader.setLocalMatrix(shaderMatrix);

            final float borderWidth;
            // Without a border paint the width is zero, so only the wave shape is drawn.
            if (borderPaint == null) {
                borderWidth = 0;
            } else {
                borderWidth = borderPaint.getStrokeWidth();
            }

            switch (shapeType) {
                case CIRCLE:
                    if (borderWidth > 0) {
                        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                                (getWidth() - borderWidth) / 2f - 1f, borderPaint);
                    }
                    // The radius uses only the width, so the circle is sized to the view width
                    // whatever the height.
                    final float radius = getWidth() / 2f - borderWidth;
                    canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius,
                            wavePaint);
                    break;
                case SQUARE:
                    if (borderWidth > 0) {
                        final float center = borderWidth / 2f;
                        canvas.drawRect(center, center,
                                getWidth() - center - 0.5f,
                                getHeight() - center - 0.5f,
                                borderPaint);
                    }
                    // The fill rectangle is inset on every side by the border width.
                    canvas.drawRect(borderWidth, borderWidth,
                            getWidth() - borderWidth, getHeight() - borderWidth,
                            wavePaint);
                    break;
                default:
                    break;
            }
        } else {
            // Hidden or not yet built: nothing is drawn and the paint drops its shader.
            wavePaint.setShader(null);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any state other than VISIBLE stops the wave, so it animates only while shown.
        if (visibility == VISIBLE) {
            start();
        } else {
            stop();
        }
    }

    /**
     * The animator stops with the window; attaching again calls onVisibilityChanged, which starts it.
     */
    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    /**
     * The animator is built once and reused; it runs linearly without end, so the wave moves one
     * full width per second. An animator that is already running is left as it is.
     */
    public void start() {
        if (waveAnimator == null) {
            waveAnimator = ObjectAnimator.ofFloat(this, "waveShiftRatio", 0f, 1f);
            waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
            waveAnimator.setDuration(1000);
            waveAnimator.setInterpolator(new LinearInterpolator());
        }

        if (!waveAnimator.isRunning()) {
            waveAnimator.start();
        }
    }

    /**
     * Does nothing before the first start or when already stopped; cancelling leaves
     * waveShiftRatio at its current value.
     */
    public void stop() {
        if (waveAnimator != null && waveAnimator.isRunning()) {
            waveAnimator.cancel();
        }
    }

}
