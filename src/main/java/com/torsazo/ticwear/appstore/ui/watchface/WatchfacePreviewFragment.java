/*
 * Shows one watch face as a circular icon with a single action button whose meaning follows the
 * item's status: download, apply or update, or a payment button while unpaid, with a wave view for
 * download and install progress. onCreate looks the item up by package name, onViewCreated binds
 * the views, loads the icon and registers with MainController, and onDestroyView unregisters.
 * MainController callbacks for the same item and taps on the icon both go through scheduleRefresh,
 * which runs one updateStatusView on the main thread.
 */
package com.torsazo.ticwear.appstore.ui.watchface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.pay.PaymentUtil;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.appstore.view.WaveView;
import com.torsazo.ticwear.aw.appstore.R;

public class WatchfacePreviewFragment extends AppListFragment implements MainController.AppListener {

    /**
     * Null when AppStateManager does not know the package; updateStatusView and loadIcon then show
     * no action and no icon.
     */
    private AppItem appInfo;
    private String packageName;
    private int appId;
    private ImageView iconView;
    /**
     * Bound to the main looper, so refreshes posted from listener callbacks run on the UI thread
     * whatever thread sent them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private RelativeLayout paymentLayout;
    private RelativeLayout actionLayout;
    private TextView paymentPrice;
    private WaveView waveView;
    private ImageView actionIcon;
    /**
     * Only affects actionLayout and paymentLayout through setVisibilityByFlag; states that set
     * those layouts to GONE directly ignore it.
     */
    private boolean visible = true; // 点击一次隐藏一起此按钮，再点击显示

    /**
     * The argument keys must match the ones read back in onCreate.
     */
    public static WatchfacePreviewFragment newInstance(String packageName, int appId) {
        WatchfacePreviewFragment fragment = new WatchfacePreviewFragment();

        Bundle args = new Bundle();
        args.putString("app_pkg_name", packageName);
        args.putInt("app_id", appId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set by newInstance; getArguments() has no fallback here.
        this.packageName = getArguments().getString("app_pkg_name");
        this.appId = getArguments().getInt("app_id");
        // The returned instance is kept and later compared by identity in the listener callbacks.
        this.appInfo = AppStateManager.getInstance().getApp(packageName);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_watchface_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadIcon();
        // Registered only after the views are bound, because every callback can end in
        // updateStatusView, which touches them.
        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the views go away so no new refresh is scheduled for a dead layout.
        MainController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    private void initViews(View view) {
        iconView = (ImageView) view.findViewById(android.support.wearable.R.id.icon);
        waveView = (WaveView) view.findViewById(R.id.wave_view);
        actionIcon = (ImageView) view.findViewById(R.id.action);
        actionLayout = (RelativeLayout) view.findViewById(R.id.action_layout);
        paymentLayout = (RelativeLayout) view.findViewById(R.id.payment_layout);
        paymentPrice = (TextView) view.findViewById(R.id.payment_price);
        view.findViewById(R.id.payment_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentUtil.launchPayment(appInfo.app);
            }
        });
        view.findViewById(R.id.action_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the status at tap time; downloading, installing and uninstalling fall to
                // default and do nothing, and updateStatusView hides this button in those states.
                switch (appInfo.mAppStatus) {
                case AppItem.APP_STATUS_NON: {
                    AppUtil.startSingleDownload(getActivity(), appInfo, WatchfacePreviewFragment.this);
                    break;
                }
                case AppItem.APP_STATUS_INSTALLED: {
                    // apply watch face.
                    if (AppUtil.canSetWatchFace(getActivity())) {
                        ApkUtil.setWatchFaceFromPackage(getActivity(), appInfo.getPackageName());
                        ToastUtils.showToast(getResources().getString(R.string.watchface_applied));
                    } else {
                        ToastUtils.showToast(getResources().getString(R.string.app_status_installed));
                    }
                    break;
                }
                case AppItem.APP_STATUS_UPDATE: {
                    AppUtil.startSingleDownload(getActivity(), appInfo, WatchfacePreviewFragment.this);
                    break;
                }
                default:
                    break;
                }
            }
        });
        // First render from the current status, before any MainController callback arrives.
        updateStatusView();
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visible = !visible;
                scheduleRefresh();
            }
        });
    }

    private void scheduleRefresh() {
        // Dropping every pending post first means a burst of progress callbacks leads to one
        // refresh with the latest state.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The post may run after the fragment has been removed, when its views should no
                // longer be touched.
                if (isAdded()) {
                    updateStatusView();
                }
            }
        });
    }

    private void setVisibilityByFlag(View v) {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateStatusView() {
        // A package unknown to AppStateManager has no status, so it offers no action.
        if (appInfo == null) {
            actionLayout.setVisibility(View.GONE);
            return;
        }
        // In the download and update states updatePaymentView runs last and may hide actionLayout
        // again, so an unpaid item shows only the payment button.
        switch (appInfo.mAppStatus) {
        case AppItem.APP_STATUS_NON:
            setVisibilityByFlag(actionLayout);
            waveView.setVisibility(View.GONE);
            actionIcon.setImageResource(R.drawable.ic_download);
            updatePaymentView();
            break;
        case AppItem.APP_STATUS_INSTALLED:
            setVisibilityByFlag(actionLayout);
            paymentLayout.setVisibility(View.GONE);
            waveView.setVisibility(View.GONE);
            actionIcon.setImageResource(R.drawable.ic_open);
            break;
        case AppItem.APP_STATUS_UPDATE:
            setVisibilityByFlag(actionLayout);
            waveView.setVisibility(View.GONE);
            actionIcon.setImageResource(R.drawable.ic_update);
            updatePaymentView();
            break;
        case AppItem.APP_STATUS_DOWNLOADING:
            waveView.setVisibility(View.VISIBLE);
            waveView.setShowWave(true);
            // mProgress is scaled by 100, so a progress of 0.42 draws the wave at 42.0.
            waveView.setPercent(appInfo.mProgress * 100.0F);
            actionLayout.setVisibility(View.GONE);
            paymentLayout.setVisibility(View.GONE);
            break;
        case AppItem.APP_STATUS_INSTALLING:
            waveView.setVisibility(View.VISIBLE);
            waveView.setShowWave(true);
            // Installing has no progress value, so the wave is drawn full.
            waveView.setPercent(100.0F);
            actionLayout.setVisibility(View.GONE);
            paymentLayout.setVisibility(View.GONE);
            break;
        // While uninstalling, the wave and both buttons are hidden, so no action can be started.
        case AppItem.APP_STATUS_UNINSTALLING:
            waveView.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
            paymentLayout.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    private void updatePaymentView() {
        if (!PaymentUtil.isAppPaid(appInfo)) {
            setVisibilityByFlag(paymentLayout);
            actionLayout.setVisibility(View.GONE);
            // The price is formatted into the coin symbol string resource.
            paymentPrice.setText(String.format(getString(R.string.payment_coin_symbol), appInfo.app.price));
        } else {
            paymentLayout.setVisibility(View.GONE);
        }
    }

    private void loadIcon() {
        if (appInfo == null) {
            return;
        }

        // Crops the logo to a circle at 400 by 400, caches the source image on disk and shows the
        // default face until it loads.
        Glide.with(this)
                .load(appInfo.app.logoUrl)
                .bitmapTransform(new Transformation[]{new jp.wasabeef.glide.transformations.CropCircleTransformation(getActivity())})
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .override(400, 400)
                .placeholder(R.drawable.tic_face_default_big)
                .into(iconView);
    }

    /**
     * Empty, so the base class's hide-loading behaviour does not run for this page.
     */
    @Override
    protected void hideLoading() {

    }

    @Override
    protected void setLoadingVisible(boolean visible, int messageId) {
        super.setLoadingVisible(visible, messageId);
    }

    @Override
    public void onAppAdded(AppItem ai) {
        // Identity check: only the exact instance fetched in onCreate triggers a refresh, and
        // events for any other item are ignored.
        if (appInfo != ai) return;
        scheduleRefresh();
    }

    @Override
    public void onAppProgress(AppItem ai) {
        if (appInfo != ai) return;
        scheduleRefresh();
    }

    @Override
    public void onAppStatusChanged(AppItem ai, String errMsg) {
        if (appInfo != ai) return;
        scheduleRefresh();
    }

    @Override
    public String getPageName() {
        return null;
    }

}
