/*
 * Drives a two-page payment pager: page 0 shows the payment QR code with a loading overlay, and
 * page 1 shows the item name, price and payment method. instantiateItem binds each page's views
 * into fields and raises a ready flag. loadWhenReady waits for both flags, then fills the texts
 * and draws the QR code from codeUrl. Tapping the QR code, at most once per 30 seconds, runs a
 * two-request chain: it fetches a pay token for the package, creates an order with that token, and
 * the returned codeUrl replaces the old one and is redrawn. Both requests cast the context to
 * Activity, so the adapter must be built with one.
 */
package com.torsazo.ticwear.appstore.pay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.utils.QrCodeUtil;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.UUID;

import ticwear.design.widget.ClockLoadingView;

public class PaymentPagerAdapter extends PagerAdapter {
    private final Context context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextView loadingText;
    private ImageView qrCodeImage, qrCenterImage;

    private TextView titleText, priceText, payWayText;
    private TextView changeQrText;
    private TextView sweepMoneyText;

    private ClockLoadingView loadingView;
    private RelativeLayout loadingLayout;

    private String packageName;
    private String price;
    private String appName;
    private String codeUrl;

    /**
     * Each flag is set once its page is instantiated; loadWhenReady polls both before touching the
     * view fields.
     */
    private boolean topReady;
    private boolean bottomReady;
    /**
     * Starts at construction time, so the first tap-to-refresh is allowed only after 30 seconds
     * have passed since the adapter was built.
     */
    private long lastRefreshTime = System.currentTimeMillis();

    public PaymentPagerAdapter(Context context, String packageName, String appName, String price, String codeUrl) {
        this.context = context;
        this.packageName = packageName;
        this.appName = appName;
        this.price = price;
        this.codeUrl = codeUrl;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (position == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.payment_detail_top, container, false);
            container.addView(view);
            findTopViews(view);
            topReady = true;
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.payment_detail_bottom, container, false);
            container.addView(view);
            findBottomViews(view);
            bottomReady = true;
        }
        return view;
    }

    private void findBottomViews(View view) {
        titleText = (TextView) view.findViewById(R.id.payment_watchface_title);
        priceText = (TextView) view.findViewById(R.id.payment_watchface_price);
        payWayText = (TextView) view.findViewById(R.id.payment_watchface_pay_way);
    }

    private void findTopViews(View view) {
        loadingView = (ClockLoadingView) view.findViewById(R.id.loading);
        loadingText = (TextView) view.findViewById(R.id.payment_load_content);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.payment_loading);
        qrCodeImage = (ImageView) view.findViewById(R.id.payment_qr_code);
        qrCenterImage = (ImageView) view.findViewById(R.id.payment_qr_code_center);
        changeQrText = (TextView) view.findViewById(R.id.payment_click_change_qr);
        sweepMoneyText = (TextView) view.findViewById(R.id.payment_sweep_pay_money);

        loadingText.setText(context.getString(R.string.payment_refreshing));
        // A tap either starts a new QR request or, while throttled, shows the loading overlay for
        // one second as feedback without sending any request.
        qrCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canRefresh()) {
                    requestQrCode();
                } else {
                    showLoading();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Returns true only when more than 30000 ms have passed since the last allowed refresh, and
     * then records now as the new baseline. Example: built at t=0, a tap at 20 s is refused, a tap
     * at 31 s is allowed, and the next tap needs t > 61 s.
     */
    private boolean canRefresh() {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime > 30 * 1000) {
            lastRefreshTime = now;
            return true;
        }
        return false;
    }

    /**
     * Clears every pending message on the handler, then posts a runnable that re-posts itself
     * until both pages exist, so updateTexts never runs against unbound views. It keeps re-posting
     * until the pager has instantiated both pages.
     */
    public void loadWhenReady() {
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bottomReady && topReady) {
                    updateTexts();
                } else {
                    mainHandler.post(this);
                }
            }
        });
    }

    private void updateTexts() {
        // Payway 3 selects the Alipay badge and any other value the WeChat badge, matching
        // PaymentUtil.getPayWayName.
        if (SettingsPrefs.getPaymentPayway() == 3) {
            qrCenterImage.setBackgroundResource(R.drawable.ic_payment_alipay);
        } else {
            qrCenterImage.setBackgroundResource(R.drawable.ic_payment_wechat);
        }

        sweepMoneyText.setText(String.format(context.getString(R.string.payment_sweep_pay), price));
        priceText.setText(context.getString(R.string.payment_to_pay) + price);
        titleText.setText(context.getString(R.string.payment_to_buy) + appName);
        payWayText.setText(context.getString(R.string.payment_payway) + PaymentUtil.getPayWayName(context, SettingsPrefs.getPaymentPayway()));
        showQrCode();
    }

    /**
     * Sizes the QR bitmap to the image view's measured size, so it must run after layout. When
     * roundCorners returns null, a toast is shown and the previous image stays in place.
     */
    private void showQrCode() {
        // cornor
        Bitmap bitmap = QrCodeUtil.createQrCode(codeUrl, qrCodeImage.getMeasuredWidth(), qrCodeImage.getMeasuredHeight(), true);
        int rx = (int) context.getResources().getDimension(R.dimen.payment_qr_radius);
        bitmap = QrCodeUtil.roundCorners(bitmap, rx);
        if (bitmap == null) {
            ToastUtils.showToast(context.getString(R.string.payment_get_qr_code_failed));
            return;
        }

        qrCodeImage.setImageBitmap(bitmap);
    }

    /**
     * First step of the refresh chain: the overlay stays up until a failure here or the end of the
     * order step. A successful token response passes response.data.token to createOrder.
     */
    private void requestQrCode() {
        showLoading();
        PayTokenRequest request = new PayTokenRequest();
        request.pkgName = packageName;
        ApiManager.sendActivityRequest((Activity) context, request, new ApiRequest.ResponseListener<PayTokenResponse>() {
            @Override
            public void onSuccess(PayTokenResponse response, boolean fromCache) {
                if (response == null || !response.isSuccess()) {
                    ToastUtils.showToast(context.getString(R.string.payment_get_qr_code_failed));
                    hideLoading();
                    return;
                }
                createOrder(response.data.token);
            }

            @Override
            public void onError(VolleyError apiError, boolean fromCache) {
                ToastUtils.showToast(context.getString(R.string.tips_server_error));
                hideLoading();
            }
        });
    }

    /**
     * Fades in only when the overlay is hidden, so repeated taps don't restart the 300 ms fade. It
     * needs the QR page bound, because loadingLayout comes from findTopViews.
     */
    private void showLoading() {
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setAlpha(0f);
            loadingLayout.animate().alpha(1f).setDuration(300).start();
            loadingView.a();
        }
    }

    /**
     * Does nothing while the QR page is unbound; otherwise it hides the overlay at once, without a
     * fade.
     */
    private void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            loadingView.b();
        }
    }


    /**
     * Each order request carries the token, the current payway as a string and a fresh random UUID
     * as the message id.
     */
    private void createOrder(String token) {
        DoPayRequest request = new DoPayRequest();
        request.token = token;
        request.payType = String.valueOf(SettingsPrefs.getPaymentPayway());
        request.msgId = UUID.randomUUID().toString();
        ApiManager.sendActivityRequest((Activity) context, request, new ApiRequest.ResponseListener<DoPayResponse>() {
            @Override
            public void onSuccess(DoPayResponse response, boolean fromNetwork) {
                // Responses whose second flag is false are dropped without hiding the overlay.
                if (!fromNetwork) {
                    return;
                }
                if (response == null || !response.isSuccess()) {
                    ToastUtils.showToast(AppStoreApplication.getInstance().getString(R.string.payment_get_qr_code_failed));
                    hideLoading();
                    return;
                }
                hideLoading();
                applyOrderResult(response);
            }

            @Override
            public void onError(VolleyError apiError, boolean fromCache) {
                ToastUtils.showToast(AppStoreApplication.getInstance().getString(R.string.tips_server_error));
                hideLoading();
            }
        });
    }

    /**
     * Keeps the old code URL and image when the order carries no result; otherwise it stores the
     * new URL so later redraws use it.
     */
    private void applyOrderResult(DoPayResponse response) {
        if (response == null || response.result == null) {
            ToastUtils.showToast(context.getString(R.string.network_requst_failed));
            return;
        }
        codeUrl = response.result.codeUrl;
        showQrCode();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the two branches of instantiateItem.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
