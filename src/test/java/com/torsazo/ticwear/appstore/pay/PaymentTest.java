/*
 * Drives paid purchases end to end under Robolectric against the shared test server. buyFromDetail
 * opens the radar app's detail page by store link, taps its price and builds the PaymentActivity
 * that tap starts. It keeps that controller in screen so a test can move the payment screen
 * through its lifecycle. The tests then pick a payment method, ask for the QR code, and watch the
 * server's request log through count and requested while the screen polls whether the order is
 * paid. Native graphics mode is needed because decode reads the real pixels of the drawn code, and
 * an account is bound before and logged out after every test.
 */
package com.torsazo.ticwear.appstore.pay;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.StoreTestBase;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.info.AccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying a paid item: from the detail page's price button through the order's QR code to the paid check. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-round-xhdpi")
public class PaymentTest extends StoreTestBase {
    private static final String RADAR = "com.skyview.radar";
    private Application app;
    /**
     * Controller of the payment screen built by buyFromDetail; it is kept so a test can pause,
     * stop, start and destroy that same screen.
     */
    private ActivityController<PaymentActivity> screen;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // The purchase runs as a signed-in user; logging out in signOut keeps this account on the
        // AccountInfo singleton from reaching the next test.
        AccountInfo.getInstance(app).bind("ww-pay", "u-pay", "payer", "Payer", null, "session-pay");
    }

    @After
    public void signOut() {
        AccountInfo.getInstance(app).logout();
    }

    @Test
    public void unpaidOrderWaitsAndPaidOrderQueuesTheDownload() throws Exception {
        PaymentActivity pay = buyFromDetail();
        View root = pay.getWindow().getDecorView();
        assertTrue(texts(root, new ArrayList<>()).containsAll(Arrays.asList("Weather Radar", "To pay: ¥6.00", "Alipay")));

        pay.findViewById(R.id.payment_change_payway).performClick();
        assertTrue(waitFor(() -> texts(root, new ArrayList<>()).containsAll(Arrays.asList("Alipay", "WeChat Pay", "Change payment method"))
                && root.findViewById(R.id.payment_wechat_pay) != null));
        // Choosing WeChat Pay in the dialog is saved in SettingsPrefs as payway 7 and shown as the
        // screen's method title.
        root.findViewById(R.id.payment_wechat_pay).performClick();
        assertEquals(7, SettingsPrefs.getPaymentPayway());
        assertEquals("WeChat Pay", ((TextView) pay.findViewById(R.id.payment_payway_title)).getText().toString());

        // Asking for the code creates an order on the server; the newest order id is what the QR
        // code must point to and what markPaid later settles.
        pay.findViewById(R.id.payment_payway).performClick();
        assertTrue(waitFor(() -> qrBitmap(root) != null));
        String order = server.orders().get(server.orders().size() - 1);
        assertEquals(server.baseUrl() + "/mammon/qr/" + order, decode(qrBitmap(root)));
        // requested returns the last doPay request line, so the payType checked is the one sent
        // after the method was picked in the dialog.
        assertTrue(requested("POST /mammon/doPay/").contains("\"payType\":\"7\""));

        // Two paid checks with no Paid text and no download task show that the screen keeps
        // polling while the order stays unpaid and starts nothing.
        assertTrue(waitFor(() -> count("GET /api/check_app_paid/") >= 2));
        assertFalse(texts(root, new ArrayList<>()).contains("Paid"));
        assertNull(AppDownloadManager.getInstance().findTaskByPackage(RADAR));

        // Once the server reports the order paid, the next check must show Paid and queue the
        // radar download in AppDownloadManager.
        server.markPaid(order);
        assertTrue(waitFor(() -> texts(root, new ArrayList<>()).contains("Paid")));
        assertNotNull(AppDownloadManager.getInstance().findTaskByPackage(RADAR));
    }

    @Test
    public void failedTokenRequestOrdersNothing() {
        PaymentActivity.start2("com.torsazo.wear.stopwatch", "Stopwatch", "0.00");
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // Counting orders before the tap lets the final check prove the failed token request
        // created none.
        int orders = server.orders().size();
        pay.findViewById(R.id.payment_payway).performClick();
        assertTrue(waitFor(() -> "Could not get the payment code".equals(ShadowToast.getTextOfLatestToast())));
        // After the failure the loading view is hidden again and no QR bitmap is set.
        assertEquals(View.GONE, pay.findViewById(R.id.payment_loading).getVisibility());
        assertEquals(orders, server.orders().size());
        assertNull(qrBitmap(pay.getWindow().getDecorView()));
    }

    @Test
    public void paidCheckAnsweredAfterTheScreenStoppedStartsNoOtherUntilItStartsAgain() throws Exception {
        PaymentActivity pay = buyFromDetail();
        pay.findViewById(R.id.payment_payway).performClick();
        assertTrue(waitFor(() -> qrBitmap(pay.getWindow().getDecorView()) != null));
        // Moves the paused main-looper clock five seconds so delayed posts due in that span run,
        // then waits up to five seconds of real time (100 × 50 ms) for the first paid-check
        // request to reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 100 && count("GET /api/check_app_paid/") == 0; i++) {
            Thread.sleep(50);
        }
        // The screen is stopped right after the first check was sent; the next steps let its
        // answer come back and let ample looper and real time pass, and only that one check may
        // have been sent.
        screen.pause().stop();
        long answered = System.currentTimeMillis() + 1000;
        // The result is not asserted; the call only lets real time pass so the server's answer
        // arrives while the screen is stopped.
        waitFor(() -> System.currentTimeMillis() > answered);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(1000);
        assertEquals(1, count("GET /api/check_app_paid/"));

        // Starting the screen again must resume polling, giving exactly one more check.
        screen.start();
        assertTrue(waitFor(() -> count("GET /api/check_app_paid/") == 2));
        screen.stop().destroy();
    }

    /** Opens the detail page of app 1502 (com.skyview.radar) by its store link and presses the price button; returns the payment screen it asks for. */
    private PaymentActivity buyFromDetail() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skyview.radar"), app, MainActivity.class);
        View root = Robolectric.buildActivity(MainActivity.class, link).setup().get().getWindow().getDecorView();
        assertTrue(waitFor(() -> find(root, "¥6.00") != null));
        View button = find(root, "¥6.00");
        // The price text itself may carry no listener, so this climbs to the nearest ancestor that
        // handles the tap.
        while (!button.hasOnClickListeners()) {
            button = (View) button.getParent();
        }
        button.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The tap must start the payment screen, and the screen is built from that started intent
        // so it gets the item the detail page passed.
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
        return screen.get();
    }

    private static View find(View root, String text) {
        // Lays the whole window out at 640 by 640 first so lists create and bind the rows whose
        // text is searched.
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 640, 640);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively and on part of the text, so only a shown
        // TextView whose text is exactly equal counts; null is returned when none is.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    private static Bitmap qrBitmap(View root) {
        ImageView qr = root.findViewById(R.id.payment_qr_code);
        // Null until the QR image view exists and holds a BitmapDrawable, which is how tests wait
        // for the code to appear.
        return qr != null && qr.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) qr.getDrawable()).getBitmap() : null;
    }

    /** Reads the QR code with ZXing; the transparent rounded corners count as white paper. */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Alpha below 128 counts as transparent, as in the rounded corners; for example
            // 0x40000000 has alpha 64 and becomes opaque white, so the area around the code stays
            // light.
            if (pixels[i] >>> 24 < 128) {
                pixels[i] = 0xffffffff;
            }
        }
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /**
     * Counts logged server requests, each a line such as GET followed by the path, that begin with
     * the prefix; 0 when none do.
     */
    private static int count(String prefix) {
        int n = 0;
        for (String request : server.requests()) {
            n += request.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /**
     * Last logged request starting with the prefix, or an empty string when none matched, so a
     * contains check on it then fails.
     */
    private static String requested(String prefix) {
        String last = "";
        for (String request : server.requests()) {
            last = request.startsWith(prefix) ? request : last;
        }
        return last;
    }
}
