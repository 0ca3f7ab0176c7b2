/*
 * Turns an image hash into a sized image URL by appending a width and height suffix. initSizes
 * reads the pixel size for each image kind from dimension resources once and keeps it in static
 * fields. Every size is square, and each getter passes its pair to buildUrl. The class also holds
 * shared static drawing objects, which a static initializer sets up.
 */
package com.torsazo.ticwear.appstore.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.TextUtils;

import com.torsazo.ticwear.aw.appstore.R;

public class ImageUrlHelper {
    /**
     * These stay -1 until initSizes runs, so a URL built before then carries "-1w_-1h" in its
     * suffix.
     */
    private static int thumbnailWidth = -1;
    private static int thumbnailHeight = -1;
    private static int mediumWidth = -1;
    private static int mediumHeight = -1;

    private static int iconWidth = -1;
    private static int iconHeight = -1;

    private static int watchFaceIconWidth = -1;
    private static int watchFaceIconHeight = -1;

    private static int bannerIconWidth = -1;
    private static int bannerIconHeight = -1;

    private static int threeColumnIconWidth = -1;
    private static int threeColumnIconHeight = -1;

    /**
     * Must run before any getter is used. Each kind's height is set equal to its width.
     */
    public static void initSizes(Context context) {
        Resources resources = context.getResources();
        thumbnailWidth = resources.getDimensionPixelSize(R.dimen.wear_app_thumnail_size);
        thumbnailHeight = thumbnailWidth;

        mediumWidth = resources.getDimensionPixelSize(R.dimen.wear_app_medium_size);
        mediumHeight = mediumWidth;

        iconWidth = resources.getDimensionPixelSize(R.dimen.wear_app_icon_size);
        iconHeight = iconWidth;

        watchFaceIconWidth = resources.getDimensionPixelSize(R.dimen.wear_watch_face_icon_size);
        watchFaceIconHeight = watchFaceIconWidth;

        bannerIconWidth = resources.getDimensionPixelSize(R.dimen.wear_banner_app_icon_size);
        bannerIconHeight = bannerIconWidth;

        threeColumnIconWidth = resources.getDimensionPixelSize(R.dimen.wear_three_column_app_icon_size);
        threeColumnIconHeight = threeColumnIconWidth;
    }

    public static String getThumbnailUrl(String imageHash) {
        return buildUrl(imageHash, thumbnailWidth, thumbnailHeight);
    }

    public static String getMediumUrl(String imageHash) {
        return buildUrl(imageHash, mediumWidth, mediumHeight);
    }

    public static String getIconUrl(String imageHash) {
        return buildUrl(imageHash, iconWidth, iconHeight);
    }

    public static String getWatchFaceIconUrl(String imageHash) {
        return buildUrl(imageHash, watchFaceIconWidth, watchFaceIconHeight);
    }

    public static String getBannerIconUrl(String imageHash) {
        return buildUrl(imageHash, bannerIconWidth, bannerIconHeight);
    }

    public static String getThreeColumnIconUrl(String imageHash) {
        return buildUrl(imageHash, threeColumnIconWidth, threeColumnIconHeight);
    }

    public static String buildUrl(String imageHash, int w, int h) {
        if (TextUtils.isEmpty(imageHash)) {
            return imageHash;
        }
        return imageHash + "@" + w + "w_" + h + "h" + ".src";
    }

    /**
     * Each of these objects is created once when the class loads and shared by every caller.
     */
    private static final Paint bitmapPaint = new Paint();
    private static final Paint outlinePaint = new Paint();
    private static final Paint overlayPaint = new Paint();
    private static final Paint tintPaint = new Paint();
    private static final Rect tempBounds = new Rect();
    private static final Canvas scratchCanvas = new Canvas();

    static {
        // Every draw through scratchCanvas has dithering cleared and bitmap filtering set on the
        // paint it uses.
        scratchCanvas.setDrawFilter(new PaintFlagsDrawFilter(
                Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }

    // red, green, blue
    static int[] colors = new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
    static int colorIndex = 0;
}
