/*
 * Runs the purchase flow for one app. It shows the name, price and pay way, and on a tap fetches a
 * pay token, exchanges it for a QR code URL and shows that in PayDetailFragment. It then polls
 * every five seconds on a HandlerThread until the app is reported paid, records the payment and
 * shows PaymentStatusFragment. onStop tears down only the thread and leaves the polling flag set,
 * so onStart resumes checking. onDestroy and a confirmed payment end polling for good.
 */
package com.torsazo.ticwear.appstore.pay;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.fragment.BaseActivity;
import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.network.BaseResponse;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ticwear.design.widget.ClockLoadingView;

public class PaymentActivity extends BaseActivity {
    private TextView titleView;
    private TextView priceView;
    private ImageView payIconView;
    private TextView payWayTitleView;
    private RelativeLayout payWayLayout;
    private TextView changePayWayView;
    private ClockLoadingView loadingView;
    private TextView loadingTextView;
    private RelativeLayout loadingLayout;

    private String pkgName;
    private String appName;
    private String price;

    private Dialog dialog;

    /**
     * Wait between scheduling a check and sending the next CheckPaidRequest: 5000 ms.
     */
    private static final long checkIntervalMillis = TimeUnit.SECONDS.toMillis(5);
    /**
     * True from the first startChecking until a forced stop; onStart reads it to resume checking
     * after onStop.
     */
    private boolean polling = false;
    /**
     * Created lazily by startChecking and nulled together by stopChecking; a null checkThread is
     * what keeps a late response from rescheduling.
     */
    private HandlerThread checkThread;
    private Handler checkHandler;

    /**
     * Starts from the application context, which has no task of its own, so FLAG_ACTIVITY_NEW_TASK
     * is required.
     */
    public static void start2(String pkgName, String appName, String price) {
        Intent intent = new Intent(AppStoreApplication.getInstance(), PaymentActivity.class);
        intent.putExtra("key_pkg_name", pkgName);
        intent.putExtra("key_name", appName);
        intent.putExtra("key_price", price);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppStoreApplication.getInstance().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        pkgName = getIntent().getStringExtra("key_pkg_name");
        appName = getIntent().getStringExtra("key_name");
        price = getIntent().getStringExtra("key_price");
        initViews();
        showPaymentInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (polling) {
            startChecking();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passing false keeps polling set, so onStart restarts checking when the screen comes
        // back.
        stopChecking(false);
    }

    @Override
    protected void onDestroy() {
        // A QR code answered after onStop starts checking on a stopped screen; it ends here.
        stopChecking(true);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    private void showPaymentInfo() {
        // updatePayWay sets the icon and a title, but the next setText replaces that title with
        // PaymentUtil's name for the stored pay way.
        updatePayWay();
        int payway = SettingsPrefs.getPaymentPayway();
        payWayTitleView.setText(PaymentUtil.getPayWayName(this, payway));

        priceView.setText(String.format(Locale.getDefault(),
                getString(R.string.payment_to_be_paid), price));
        titleView.setText(appName);
    }

    private void showLoading() {
        // Network callbacks can still arrive after destruction, so this returns before touching
        // any views.
        if (isDestroyed()) {
            return;
        }
        // Clicks are blocked while loading so that neither a second token request nor the pay way
        // selector can start mid-request.
        payWayLayout.setClickable(false);
        changePayWayView.setClickable(false);
        // The fade-in runs only when the layout is not yet visible, so repeated calls just refresh
        // the text.
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setAlpha(0f);
            loadingLayout.animate().alpha(1f).setDuration(300).start();
            loadingView.a();
        }
        loadingTextView.setText(getString(R.string.payment_generate_qr_code));
    }

    private void hideLoading() {
        if (isDestroyed()) {
            return;
        }
        payWayLayout.setClickable(true);
        changePayWayView.setClickable(true);
        loadingLayout.setVisibility(View.GONE);
        loadingView.b();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.payment_watchface_title);
        priceView = (TextView) findViewById(R.id.payment_watchface_price);
        payIconView = (ImageView) findViewById(R.id.payment_payway_icon);
        payWayTitleView = (TextView) findViewById(R.id.payment_payway_title);
        payWayLayout = (RelativeLayout) findViewById(R.id.payment_payway);
        changePayWayView = (TextView) findViewById(R.id.payment_change_payway);
        loadingView = (ClockLoadingView) findViewById(R.id.loading);
        loadingTextView = (TextView) findViewById(R.id.payment_load_content);
        loadingLayout = (RelativeLayout) findViewById(R.id.payment_loading);
        // Tapping the pay way row starts payment, while the separate change link opens
        // PayWayFragment.
        payWayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPayToken();
            }
        });

        changePayWayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayWaySelector();
            }
        });
    }

    private void requestPayToken() {
        showLoading();
        PayTokenRequest payTokenRequest = new PayTokenRequest();
        payTokenRequest.pkgName = pkgName;
        // Only callbacks with early set are acted on; the others return at once.
        ApiManager.sendActivityRequest(this, payTokenRequest, new ApiRequest.ResponseListener<PayTokenResponse>() {

            @Override
            public void onSuccess(PayTokenResponse response, boolean early) {
                if (!early) {
                    return;
                }
                // On success the token goes straight to requestPayCode and loading stays visible;
                // on failure a toast is shown and loading is hidden.
                if (response != null && response.isSuccess()) {
                    requestPayCode(response.data.token);
                } else {
                    ToastUtils.showToast(getString(R.string.payment_get_qr_code_failed));
                    hideLoading();
                }
            }

            @Override
            public void onError(VolleyError error, boolean early) {
                if (!early) {
                    return;
                }
                ToastUtils.showToast(getString(R.string.tips_server_error));
                hideLoading();
            }
        });
    }

    private void requestPayCode(String token) {
        DoPayRequest doPayRequest = new DoPayRequest();
        doPayRequest.token = token;
        // The pay way is read at send time, so a change made in PayWayFragment applies to the next
        // request.
        doPayRequest.payType = String.valueOf(SettingsPrefs.getPaymentPayway());
        // Every pay request gets a fresh random msg_id.
        doPayRequest.msgId = UUID.randomUUID().toString();
        ApiManager.sendActivityRequest(this, doPayRequest, new ApiRequest.ResponseListener<DoPayResponse>() {
            @Override
            public void onSuccess(DoPayResponse response, boolean early) {
                if (!early) {
                    return;
                }
                if (response != null && response.isSuccess()) {
                    // Loading is hidden before the detail fragment is added over the screen.
                    hideLoading();
                    showQrCode(response);
                } else {
                    ToastUtils.showToast(getString(R.string.payment_get_qr_code_failed));
                    hideLoading();
                }
            }

            @Override
            public void onError(VolleyError error, boolean early) {
                // Unlike the other handlers here, this one acts whatever early is.
                ToastUtils.showToast(getString(R.string.tips_server_error));
                hideLoading();
            }
        });
    }

    private void showQrCode(DoPayResponse response) {
        // A success response without a result gets a network failure toast, and no checking
        // starts.
        if (response == null || response.result == null) {
            ToastUtils.showToast(getString(R.string.network_requst_failed));
        } else {
            String qrUrl = response.result.codeUrl;
            addFragment(PayDetailFragment.newInstance(pkgName, appName, price, qrUrl));
            // Checking begins only once a QR code is shown, and the first check runs
            // checkIntervalMillis later.
            startChecking();
        }
    }

    private void showPayWaySelector() {
        addFragment(PayWayFragment.newInstance());
    }

    public void updatePayWay() {
        int payWay = SettingsPrefs.getPaymentPayway();
        // 7 is the WeChat pay way, anything else is shown as Alipay
        if (payWay == 7) {
            payWayTitleView.setText(getString(R.string.payment_wechat_pay));
            payIconView.setBackgroundResource(R.drawable.ic_payment_wechat);
        } else {
            payWayTitleView.setText(getString(R.string.payment_payway_ali));
            payIconView.setBackgroundResource(R.drawable.ic_payment_alipay);
        }
    }

    /**
     * Each fragment added here slides in and out from the right over 300 ms, is tagged with its
     * class name and joins the back stack.
     */
    public void addFragment(BaseFragment fragment) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Slide slideRight = new Slide();
        slideRight.setSlideEdge(Gravity.RIGHT);
        slideRight.setDuration(300);
        fragment.setEnterTransition(slideRight);
        fragment.setExitTransition(slideRight);
        ft.add(R.id.root, fragment, fragment.getClass().getName());
        ft.addToBackStack(null);
        // The commit is skipped once the activity is finishing or destroyed, and the transaction
        // is then dropped. It allows state loss because network callbacks can land after the state
        // has been saved.
        if (!isDestroyed() && !isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Runs from the check thread's handler. When the purchase is paid, it ends polling for good,
     * records the payment and shows the success screen. Otherwise it schedules another check after
     * the interval, unless onStop has stopped the thread meanwhile; onStart then starts again.
     */
    private void checkPaid() {
        CheckPaidRequest request = new CheckPaidRequest();
        request.wwid = AppUtil.getWwid(this);
        request.pkgName = pkgName;
        ApiManager.sendActivityRequest(this, request, new ApiRequest.ResponseListener<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response, boolean early) {
                if (!early) {
                    return;
                }
                if (response.isSuccess()) {
                    // A forced stop clears polling, so onStart will not restart checks behind the
                    // success screen.
                    stopChecking(true);
                    PaymentUtil.markPaid(pkgName);
                    // Result 1 makes PaymentStatusFragment show success and count down before it
                    // finishes this activity.
                    addFragment(PaymentStatusFragment.newInstance(1, ""));
                } else if (checkThread != null) {
                    startChecking();
                }
            }

            @Override
            public void onError(VolleyError error, boolean early) {
                if (!early) {
                    return;
                }
                // An error is retried on the same interval as an unpaid answer.
                if (checkThread != null) {
                    startChecking();
                }
            }
        });
    }

    private void startChecking() {
        // Set even when the thread already exists, so every call marks checking as wanted across
        // onStop.
        polling = true;
        if (checkThread == null) {
            checkThread = new HandlerThread("check-app-paid");
            // The thread must be started before getLooper, which returns null for a thread that is
            // not alive.
            checkThread.start();
        }
        if (checkHandler == null) {
            // Bound to the check thread's looper, so checkPaid runs there and not on the main
            // thread.
            checkHandler = new Handler(checkThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    checkPaid();
                }
            };
        }
        // Removing first keeps at most one check pending, so calls from showQrCode, onStart and
        // each response restart the wait instead of adding checks. For example, a QR code shown at
        // 0 s is checked at 5 s, and an unpaid answer at 5.4 s schedules the next check for 10.4
        // s.
        checkHandler.removeMessages(1);
        checkHandler.sendEmptyMessageDelayed(1, checkIntervalMillis);
    }

    private void stopChecking(boolean forceQuit) {
        // Without forceQuit, polling stays true: the thread is torn down, and onStart builds a new
        // one.
        if (forceQuit) {
            polling = false;
        }
        if (checkHandler != null) {
            checkHandler.removeMessages(1);
            checkHandler = null;
        }
        if (checkThread != null) {
            // Quitting ends the looper. A CheckPaidRequest already sent may still answer, but it
            // finds checkThread null and does not reschedule.
            checkThread.quit();
            checkThread = null;
        }
    }

    @Override
    public String getPageName() {
        return "payment";
    }

    @Override
    public String getPageType() {
        return "other";
    }
}
