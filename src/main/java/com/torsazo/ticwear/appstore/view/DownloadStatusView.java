/*
 * Draws a pill-shaped button whose fill and label follow an AppItem's status: a price or download
 * label, install and update states, or a progress bar with a percentage. Each onDraw records the
 * canvas size, then drawBackground paints the rounded fill, progress split and outline, and
 * drawStatusText draws the centred label on top. Colours come from XML attributes and can be
 * changed by the setters. The setters do not redraw, so callers call refresh afterwards.
 * setAppInfo must be called before the first draw, because both drawing steps read the item.
 */
package com.torsazo.ticwear.appstore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.pay.PaymentUtil;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.ScreenUtils;
import com.torsazo.ticwear.aw.appstore.R;

public class DownloadStatusView extends View {
    private Paint textPaint;
    private Paint fillPaint;

    private int viewWidth;
    private int viewHeight;

    private AppItem appInfo;

    private LinearGradient progressGradient;
    private int progressColor = 0;
    private LinearGradient textGradient;
    /**
     * Becomes true only through setStatusColors, which turns on the two-colour percentage text.
     */
    private boolean hasTextGradient = false;

    private int downloadColor;
    private int downloadBgColor;
    private int strokeColor;
    private boolean showStroke = true;
    private int strokeWidth;
    private int textColor;

    private float textSize;

    public DownloadStatusView(Context context) {
        super(context);
        init(null);
    }

    public DownloadStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DownloadStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void setAppInfo(AppItem appInfo) {
        this.appInfo = appInfo;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        textSize = ScreenUtils.dpToPx(getContext(), 12);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownloadStatusView);
        downloadBgColor = a.getColor(R.styleable.DownloadStatusView_downloadBgColor, Color.TRANSPARENT);
        downloadColor = a.getColor(R.styleable.DownloadStatusView_downloadColor, 0xFF1BACC1);
        textColor = a.getColor(R.styleable.DownloadStatusView_textColor, Color.WHITE);
        strokeColor = a.getColor(R.styleable.DownloadStatusView_strokeColor, Color.WHITE);
        textSize = a.getDimensionPixelSize(R.styleable.DownloadStatusView_textSize,
                ScreenUtils.dpToPx(getContext(), 12)
        );
        // Text size scales with screen width against a 400px reference, so 24px on a 320px-wide
        // screen becomes 24 × 320 / 400 = 19.2px.
        textSize = textSize * context.getResources().getDisplayMetrics().widthPixels / 400f;
        strokeWidth = ScreenUtils.dpToPx(getContext(), 1);
        a.recycle();
    }

    private void init(AttributeSet attrs) {
        initAttributes(getContext(), attrs);

        //Init fill paint
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        //Init text paint
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        setLayerType(View.LAYER_TYPE_SOFTWARE, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        drawBackground(canvas);
        drawStatusText(canvas);
    }

    private void drawStatusText(Canvas canvas) {
        // Size, colour and shader are reset on every call, because the update case recolours
        // textPaint and the progress case may leave a shader on it.
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;
        // Centres the text vertically: with a height of 40, a top of -20 and a bottom of 6, the
        // baseline is 20 + 10 - 3 = 27. viewHeight / 2 uses integer division.
        float baseline = viewHeight / 2 - top / 2 - bottom / 2;
        textPaint.setColor(textColor);
        textPaint.setShader(null);
        switch (appInfo.mAppStatus) {
            case AppItem.APP_STATUS_NON:
                if (!PaymentUtil.isAppPaid(appInfo)) {
                    canvas.drawText(PaymentUtil.formatPrice(getContext(), appInfo.app), viewWidth / 2, baseline, textPaint);
                } else {
                    canvas.drawText(getContext().getString(R.string.app_status_download), viewWidth / 2, baseline, textPaint);
                }
                break;
            case AppItem.APP_STATUS_INSTALLED:
                // Installed watch faces show the apply label only when a watch face can be set.
                if (AppUtil.isWatchfaceCategory(appInfo.app) && AppUtil.canSetWatchFace(getContext())) {
                    canvas.drawText(getContext().getString(R.string.watchface_apply), viewWidth / 2, baseline, textPaint);
                } else {
                    canvas.drawText(getContext().getString(R.string.app_status_installed), viewWidth / 2, baseline, textPaint);
                }
                break;
            case AppItem.APP_STATUS_UPDATE:
                canvas.drawText(getContext().getString(R.string.app_status_update), viewWidth / 2, baseline, textPaint);
                textPaint.setColor(getResources().getColor(R.color.action_like_bg));
                // The dot sits at one eighth of the width, centred vertically, with a 4dp radius,
                // in the colour set just above.
                canvas.drawCircle(viewWidth / 8, viewHeight / 2, ScreenUtils.dpToPx(getContext(), 4), textPaint);
                break;
            case AppItem.APP_STATUS_DOWNLOADING:
                // Once the download has finished but the status is still downloading, a pending
                // label replaces the percentage.
                if (appInfo.isDownloaded()) {
                    canvas.drawText(getContext().getString(R.string.app_status_pending), viewWidth / 2, baseline, textPaint);
                } else {
                    String percentString = AppUtil.formatDownloadingProgress(getContext(), appInfo.mProgress);
                    if (hasTextGradient) {
                        float textWidth = textPaint.measureText(percentString);
                        // mProgress is treated as a fraction of the width, so 0.5 on a 200px view
                        // reaches 100px.
                        float currentWidth = getMeasuredWidth() * appInfo.mProgress;
                        float textLeft = getMeasuredWidth() / 2f - textWidth / 2f;
                        float textRight = getMeasuredWidth() / 2f + textWidth / 2f;
                        // There are three cases, by where the progress edge falls against the
                        // text: before the text, it keeps textColor; inside it, the text is split;
                        // past it, the text takes progressColor.
                        if (currentWidth <= textLeft) {
                            textPaint.setShader(null);
                            textPaint.setColor(textColor);
                        } else if (currentWidth > textLeft && currentWidth <= textRight) {
                            // With 40px of text spanning 80 to 120px and the edge at 100px, the
                            // rate is 0.5, so the left half is drawn in progressColor and the
                            // right half in textColor.
                            float gradientBlockRate = (currentWidth - textLeft) / textWidth;
                            textGradient = new LinearGradient(textLeft,
                                    0,
                                    textRight,
                                    0,
                                    new int[]{progressColor, textColor},
                                    new float[]{gradientBlockRate, gradientBlockRate + 0.001f},
                                    Shader.TileMode.CLAMP);
                            textPaint.setColor(textColor);
                            textPaint.setShader(textGradient);
                        } else {
                            textPaint.setShader(null);
                            textPaint.setColor(progressColor);
                        }
                    }
                    canvas.drawText(percentString, viewWidth / 2, baseline, textPaint);
                }
                break;
            case AppItem.APP_STATUS_INSTALLING:
                canvas.drawText(getContext().getString(R.string.app_status_installing), viewWidth / 2, baseline, textPaint);
                break;
            case AppItem.APP_STATUS_UNINSTALLING:
                canvas.drawText(getContext().getString(R.string.app_status_uninstalling), viewWidth / 2, baseline, textPaint);
                break;
            default:
                break;
        }

    }

    private void drawBackground(Canvas canvas) {
        float cornerRadius = canvas.getHeight() / 2f;
        //Draw  background Color.
        fillPaint.setShader(null);
        fillPaint.setColor(downloadBgColor);
        // This uses the same hard-edge gradient as the text: the fill is downloadColor left of
        // mProgress × width and downloadBgColor to the right, for example an edge at 60px for 0.3
        // on a 200px view.
        if (AppItem.APP_STATUS_DOWNLOADING == appInfo.mAppStatus && !appInfo.isDownloaded()) {
            progressGradient = new LinearGradient(0,
                    0,
                    getMeasuredWidth(),
                    0,
                    new int[]{downloadColor, downloadBgColor},
                    new float[]{appInfo.mProgress, appInfo.mProgress + 0.001f},
                    Shader.TileMode.CLAMP);
            fillPaint.setShader(progressGradient);
            fillPaint.setColor(downloadColor);
            // Shapes are inset by strokeWidth on all sides so the outline stays inside the view.
            canvas.drawRoundRect(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth, cornerRadius, cornerRadius, fillPaint);
        } else {
            canvas.drawRoundRect(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth, cornerRadius, cornerRadius, fillPaint);
        }
        // The shader is cleared so the outline is a plain colour, not the progress gradient.
        fillPaint.setShader(null);
        if (showStroke) {
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(strokeWidth);
            fillPaint.setColor(strokeColor);
            canvas.drawRoundRect(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth, cornerRadius, cornerRadius, fillPaint);
            // The style goes back to FILL because the next draw reuses this paint for the
            // background.
            fillPaint.setStyle(Paint.Style.FILL);
        }

    }

    public void refresh() {
        // Schedules onDraw, which reads the status, progress and colours again.
        invalidate();
    }

    public void setStatusColors(int progressColor, int textColor) {
        // Also overrides the text colour from XML, not only turning on the split text.
        hasTextGradient = true;
        this.progressColor = progressColor;
        this.textColor = textColor;
    }

    public void setDownloadColor(int downloadColor) {
        this.downloadColor = downloadColor;
    }

    public void setDownloadBgColor(int downloadBgColor) {
        this.downloadBgColor = downloadBgColor;
    }

    public void setBgStrokeColor(int bgStrokeColor) {
        this.strokeColor = bgStrokeColor;
    }
}
