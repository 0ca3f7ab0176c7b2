/*
 * Renders text as a QR code bitmap with rounded modules, and separately masks any bitmap to
 * rounded corners. createQrCode encodes the text with ZXing at error-correction level M and sizes
 * square modules to fit the requested size. It optionally clamps the margin, then draws each
 * module as a filled path whose corners are arcs or square depending on the dark neighbours
 * reported by isDarkModule. Light modules between two dark orthogonal neighbours get small
 * fillets, so inner corners also look rounded. roundCorners does not depend on the QR drawing.
 */
package com.torsazo.ticwear.appstore.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.torsazo.android.common.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class QrCodeUtil {

    /**
     * @param width            expected width of the QR Code Bitmap, will
     *                         be expanded if real width is larger
     * @param height           expected height of the QR Code Bitmap,
     *                         will be expanded if real height is larger
     * @param centerPadding    make the padding between the left&top of the
     *                         bitmap and the qrcode itself no less than 4
     *                         and no larger than 10
     */
    public static Bitmap createQrCode(String text, int width, int height, boolean centerPadding) {
        Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintMap.put(EncodeHintType.MARGIN, 1);
        QRCode encodeResult = null;
        try {
            encodeResult = Encoder.encode(text, ErrorCorrectionLevel.M, hintMap);
        } catch (WriterException e) {
            Log.e("QrcodeUtil", "write exception occur", e);
        }
        // A WriterException is logged and reported to the caller as a null result rather than
        // thrown.
        if (encodeResult == null) {
            return null;
        }

        ByteMatrix matrix = encodeResult.getMatrix();
        if (matrix == null) {
            throw new IllegalStateException();
        }
        // Two extra modules per axis are budgeted when sizing, so the left and top padding is
        // always at least one module wide.
        int matrixWidth = matrix.getWidth() + 2;
        int matrixHeight = matrix.getHeight() + 2;
        // The requested size is only a minimum; a matrix with more modules than pixels forces a
        // larger bitmap.
        int outputWidth = Math.max(width, matrixWidth);
        int outputHeight = Math.max(height, matrixHeight);
        //模块的边长
        int qrCodeModuleLength = Math.min(outputWidth / matrixWidth,
                outputHeight / matrixHeight);
        //左上角模块在视图中的坐标
        int leftPadding = (outputWidth - (matrix.getWidth() * qrCodeModuleLength)) / 2;
        // Integer division keeps modules whole pixels, and taking the smaller ratio keeps them
        // square. Example: a width of 200 and a 21-module matrix give 200 / 23 = 8 px modules and
        // a left padding of (200 - 168) / 2 = 16.
        int topPadding = (outputHeight - (matrix.getHeight() * qrCodeModuleLength)) / 2;
        // Clamps each padding into 4..10 px by growing or shrinking the bitmap by twice the
        // difference, which keeps the code centred. Continuing the example, a padding of 16 gives
        // extra = (10 - 16) * 2 = -12, so the width becomes 188 and the padding 10; a padding of 2
        // would instead add 4 px.
        if (centerPadding) {
            if (leftPadding < 4) {
                int extra = (4 - leftPadding) * 2;
                outputWidth += extra;
                leftPadding = 4;
            } else if (leftPadding > 10) {
                int extra = (10 - leftPadding) * 2;
                outputWidth += extra;
                leftPadding = 10;
            }

            if (topPadding < 4) {
                int extra = (4 - topPadding) * 2;
                outputHeight += extra;
                topPadding =  4;
            } else if (topPadding > 10) {
                int extra = (10 - topPadding) * 2;
                outputHeight += extra;
                topPadding = 10;
            }
        }
        Logger.log("QrcodeUtil", "qrcode version: " + encodeResult.getVersion() + ", leftPadding = " + leftPadding
                        + ", topPadding = " + topPadding + ", width = " + width + ", outputWidth = " + outputWidth);
        Bitmap bmp = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0xffffffff); //画布背景白色
        Paint paint = new Paint();
        paint.setAntiAlias(true); //伪消除锯齿
        paint.setColor(0xff000000);
        paint.setStyle(Paint.Style.FILL);
        RectF roundedRect = new RectF();
        // bmpX restarts at leftPadding on each row, while bmpY advances by one module at the end
        // of every row.
        for (int qrCodeY = 0, bmpY = topPadding; qrCodeY < matrix.getHeight(); qrCodeY++) {
            for (int qrCodeX = 0, bmpX = leftPadding; qrCodeX < matrix.getWidth(); qrCodeX++) {
                //当前模块的路径
                Path roundedRectPath = new Path();
                // The compound assignment inside the call takes the current bmpX as the left edge
                // and then advances it to the next column.
                roundedRect.set(bmpX, bmpY,
                        (bmpX += qrCodeModuleLength),
                        (bmpY + qrCodeModuleLength));
                // Each corner of a dark module stays square if any of the three neighbours
                // touching that corner is dark; otherwise it becomes a quarter arc of the module's
                // inscribed ellipse. An isolated module therefore draws as a circle, and runs of
                // modules join into bars with rounded ends. The path starts at the left-edge
                // midpoint and goes clockwise.
                if (isDarkModule(matrix, qrCodeX, qrCodeY)) {//本模块为黑色点
                    //left top
                    roundedRectPath.moveTo(roundedRect.left, roundedRect.top + qrCodeModuleLength / 2f);
                    if (isDarkModule(matrix, qrCodeX - 1, qrCodeY)
                            || isDarkModule(matrix, qrCodeX - 1, qrCodeY - 1)
                            || isDarkModule(matrix, qrCodeX, qrCodeY - 1)) {
                        roundedRectPath.lineTo(roundedRect.left, roundedRect.top);
                        roundedRectPath.lineTo(roundedRect.left + qrCodeModuleLength / 2f, roundedRect.top);
                    } else {
                        roundedRectPath.arcTo(roundedRect, 180, 90);
                    }
                    //right top
                    if (isDarkModule(matrix, qrCodeX + 1, qrCodeY)
                            || isDarkModule(matrix, qrCodeX + 1, qrCodeY - 1)
                            || isDarkModule(matrix, qrCodeX, qrCodeY - 1)) {
                        roundedRectPath.lineTo(roundedRect.right, roundedRect.top);
                        roundedRectPath.lineTo(roundedRect.right, roundedRect.top + qrCodeModuleLength / 2f);
                    } else {
                        roundedRectPath.arcTo(roundedRect, 270, 90);
                    }
                    //right bottom
                    if (isDarkModule(matrix, qrCodeX + 1, qrCodeY)
                            || isDarkModule(matrix, qrCodeX + 1, qrCodeY + 1)
                            || isDarkModule(matrix, qrCodeX, qrCodeY + 1)) {
                        roundedRectPath.lineTo(roundedRect.right, roundedRect.bottom);
                        roundedRectPath.lineTo(roundedRect.left + qrCodeModuleLength / 2f, roundedRect.bottom);
                    } else {
                        roundedRectPath.arcTo(roundedRect, 0, 90);
                    }
                    //left bottom
                    if (isDarkModule(matrix, qrCodeX - 1, qrCodeY)
                            || isDarkModule(matrix, qrCodeX - 1, qrCodeY + 1)
                            || isDarkModule(matrix, qrCodeX, qrCodeY + 1)) {
                        roundedRectPath.lineTo(roundedRect.left, roundedRect.bottom);
                        roundedRectPath.lineTo(roundedRect.left, roundedRect.top + qrCodeModuleLength / 2f);
                    } else {
                        roundedRectPath.arcTo(roundedRect, 90, 90);
                    }
                } else {//本模块为白色点
                    // For a light module, each corner where two orthogonal dark neighbours meet
                    // gets its own contour, running from the corner to an edge midpoint and back
                    // along the arc, which fills the gap outside the circle so the dark inner
                    // corner looks rounded.
                    if (isDarkModule(matrix, qrCodeX, qrCodeY - 1)
                            && isDarkModule(matrix, qrCodeX - 1, qrCodeY)) {
                        roundedRectPath.moveTo(roundedRect.left, roundedRect.top);
                        roundedRectPath.lineTo(roundedRect.left, roundedRect.top + qrCodeModuleLength / 2f);
                        roundedRectPath.arcTo(roundedRect, 180, 90);
                    }
                    if (isDarkModule(matrix, qrCodeX, qrCodeY - 1)
                            && isDarkModule(matrix, qrCodeX + 1, qrCodeY)) {
                        roundedRectPath.moveTo(roundedRect.right, roundedRect.top);
                        roundedRectPath.lineTo(roundedRect.left + qrCodeModuleLength / 2f, roundedRect.top);
                        roundedRectPath.arcTo(roundedRect, 270, 90);
                    }
                    if (isDarkModule(matrix, qrCodeX, qrCodeY + 1)
                            && isDarkModule(matrix, qrCodeX + 1, qrCodeY)) {
                        roundedRectPath.moveTo(roundedRect.right, roundedRect.bottom);
                        roundedRectPath.lineTo(roundedRect.right, roundedRect.top + qrCodeModuleLength / 2f);
                        roundedRectPath.arcTo(roundedRect, 0, 90);
                    }
                    if (isDarkModule(matrix, qrCodeX, qrCodeY + 1)
                            && isDarkModule(matrix, qrCodeX - 1, qrCodeY)) {
                        roundedRectPath.moveTo(roundedRect.left, roundedRect.bottom);
                        roundedRectPath.lineTo(roundedRect.left + qrCodeModuleLength / 2f, roundedRect.bottom);
                        roundedRectPath.arcTo(roundedRect, 90, 90);
                    }
                }
                // Filling treats every contour as closed, and a light module with no qualifying
                // corner yields an empty path that draws nothing.
                roundedRectPath.close();
                canvas.drawPath(roundedRectPath, paint);
            }
            bmpY += qrCodeModuleLength;
        }

        return bmp;
    }

    /**
     * A null source yields null. The rounded rectangle is painted opaque first, then SRC_IN draws
     * the source only where that shape exists, so pixels outside the corner radius come out
     * transparent and the fill colour itself never shows. The same radius is used on both axes.
     */
    public static Bitmap roundCorners(Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);

        return bitmap;
    }

    /**
     * Coordinates outside the matrix count as light, so neighbour checks on edge modules need no
     * separate bounds handling; only the value 1 counts as dark.
     */
    private static boolean isDarkModule(ByteMatrix matrix, int x, int y) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        if (x < 0 || x > width - 1 || y < 0 || y > height - 1) {
            return false;
        }
        return matrix.get(x, y) == 1;
    }
}
