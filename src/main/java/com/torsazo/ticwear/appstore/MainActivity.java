/*
 * Runs the store's main watch screen. At start it either goes straight to a ViewPager of home,
 * optional watch-face and account pages, or first waits for wifi, shows a no-network dialog or
 * launches a setup flow. Once the tabs exist, handleIntent routes intent extras or deep-link URIs
 * to a detail, list, search or developer page. showFragmentInternal adds that page on top of the
 * pager, and the backStack list mirrors those pages for focus handling. Download-manager network
 * callbacks show or cancel a mobile-data alert. onActivityResult resumes the start path after
 * flows launched with numeric request codes.
 */
package com.torsazo.ticwear.appstore;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.wearable.phone.PhoneDeviceType;
import android.text.TextUtils;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.fragment.BaseActivity;
import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.appstore.net.api.ThemeResponse;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.account.AccountFragment;
import com.torsazo.ticwear.appstore.ui.applist.MyAppsFragment;
import com.torsazo.ticwear.appstore.ui.developer.DeveloperFragment;
import com.torsazo.ticwear.appstore.ui.detail.AppDetailFragment;
import com.torsazo.ticwear.appstore.ui.filter.FilterResultFragment;
import com.torsazo.ticwear.appstore.ui.home.HomeFragment;
import com.torsazo.ticwear.appstore.ui.home.HomeFragment2;
import com.torsazo.ticwear.appstore.ui.list.FragmentTabAdapter;
import com.torsazo.ticwear.appstore.ui.search.SearchResultFragment;
import com.torsazo.ticwear.appstore.ui.sublist.SubListFragment;
import com.torsazo.ticwear.appstore.ui.watchface.BannerDetailFragment;
import com.torsazo.ticwear.appstore.ui.watchface.WatchFaceFragment;
import com.torsazo.ticwear.appstore.ui.watchface.WatchFaceListFragment;
import com.torsazo.ticwear.appstore.utils.AppConfig;
import com.torsazo.ticwear.appstore.utils.AppRestoreMgr;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ConnectionUtil;
import com.torsazo.ticwear.appstore.utils.PermissionChecker;
import com.torsazo.ticwear.appstore.utils.WearStateUtils;
import com.torsazo.ticwear.appstore.utils.WifiRequestManager;
import com.torsazo.ticwear.appstore.view.PageIndicatorView;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.common.device.WearDevice;
import com.torsazo.wear.info.AccountInfo;
import com.torsazo.wear.util.WearPackageHelper;
import com.torsazo.wear.util.WearSetupHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself with AppDownloadManager in onCreate and with AppRestoreMgr whenever
 * handleIntent reaches a restore refresh. onDestroy removes both registrations.
 */
public class MainActivity extends BaseActivity implements AppDownloadManager.NetworkChangeListener
        , AppRestoreMgr.RestoreListener {

    private static final String TAG = "AppStoreActivity";

    /**
     * Search keys compared exactly against a search deep link's q parameter, in both
     * handleSearchRedirect and handleIntent. A match opens the watch-face market or tab instead of
     * search results. The pager's tab titles come from string resources, not from this array.
     */
    private static final String[] TAB_NAMES = new String[]{"表盘", "表盘主题"};

    /**
     * Extra names for INTENT_TYPE_SECTION_SUBLIST intents. The deep-link "section" path reads
     * query parameters with the same literal names.
     */
    private static final String SECTION_TYPE = "section_type";
    private static final String SECTION_TITLE = "section_title";
    private static final String SECTION_IS_WATCHFACE = "section_is_watchface";
    /**
     * Holds one of the INTENT_TYPE_* values below. handleIntent compares it with equals, so a
     * missing or unknown value falls through to the restore refresh and then to deep-link parsing.
     */
    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_TYPE_APP_DETAIL = "intent_type_app_detail";
    private static final String INTENT_TYPE_APP_PKG = "intent_type_app_pkg";
    private static final String INTENT_TYPE_APP_DOWNLOAD_EXTRA = "intent_type_app_download_extra";
    private static final String INTENT_TYPE_APP_SHOW_TIP = "intent_type_app_show_tip";
    private static final String INTENT_TYPE_MY_APP = "intent_type_my_app";
    private static final String INTENT_TYPE_ALERT_4G_DOWNLOAD = "intent_type_alert_4g_download";
    private static final String INTENT_TYPE_SECTION_SUBLIST = "intent_type_section_sublist";
    private static final String INTENT_TYPE_WATCH_FACE_AREA = "intent_type_watch_face_area";
    private static final String INTENT_TYPE_RESTORE_APPS = "intent_type_restore_apps";
    private static final String BANNER_ID = "banner_id";

    /**
     * Query parameter names read from deep-link URIs by handleIntent and handleSearchRedirect.
     */
    private static final String QUERY_PARAM_Q = "q";
    private static final String QUERY_PARAM_ID = "id";
    private static final String QUERY_PARAM_APPS_TAGS = "filter_apps_tags";

    // 启动闪屏页最短显示时间
    private static final long SPLASH_DELAY_MS = TimeUnit.SECONDS.toMillis(2);

    /**
     * Filled alongside tabEntries in setupTabs and cleared first on every call, so rebuilding the
     * tabs never keeps classes from an earlier build.
     */
    private Map<Class<? extends Fragment>, TabEntry> fragmentTabs = new HashMap<>();
    /**
     * One entry per fragment pushed through showFragmentInternal. onFragmentClosed trims it and onDestroy
     * clears it.
     */
    private List<BackStackEntry> backStack = new ArrayList<>();
    /**
     * Tabs in pager order. Each entry's position is taken from tabEntries.size() just before it is
     * added, so position always equals its index here. selectTab finds tabs by tabId.
     */
    private List<TabEntry> tabEntries = new ArrayList<>();

    private ViewPager viewPager;
    private PageIndicatorView pageIndicator;
    private FragmentTabAdapter pagerAdapter;
    private View placeholderView;
    public TextView loadingText;
    /**
     * Kept so onMobileNetwork does not open a second alert while one is showing, and so
     * onWifiNetwork can cancel the one on screen.
     */
    private Dialog alert4gDialog;

    private ProgressBar progressBar;

    /**
     * Created lazily in waitForNetwork and reused by later calls, so the same object goes to every
     * requestWifi call and onDestroy has one listener to remove.
     */
    private WifiRequestManager.NetworkListener networkListener;
    /**
     * Created on the first request code 105 result and reused after that. Its callbacks remove it
     * from WifiRequestManager, so it reports once per request.
     */
    private WifiRequestManager.NetworkListener mobileDataListener;

    private ImageView launchImage;
    private ProgressBar launchProgress;
    // 启动闪屏页启动时间，在进入主界面的时候，决定要不要延迟一下
    private long splashStartTime = -1;
    /**
     * Posts the delayed setupTabs retry that enforces the splash minimum. onDestroy removes every
     * pending callback, so a retry never builds tabs after the activity is gone.
     */
    private Handler handler = new Handler();

    /**
     * Set when the wifi request fails while the app is in the background. The next onStart shows
     * the network dialog and clears it, so the dialog appears once the user is back.
     */
    private boolean pendingRestart = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the layout is inflated with this
        // theme.
        setTheme(R.style.Theme_Ticwear_Launcher);
        super.onCreate(savedInstanceState);
        // When the search link is redirected to the watch-face market, the activity is already
        // finishing. Returning here skips the layout, view binding, the start path and the
        // download listener.
        if (handleSearchRedirect()) {
            return;
        }

        setContentView(R.layout.wear_main);
        applyRetailMode();
        bindViews();
        MainController.getInstance().refreshCompanionPackages();
        // Package registration with WearPackageHelper happens only while a wear connection exists;
        // it is not retried later in this class.
        if (WearStateUtils.isWearConnected()) {
            WearPackageHelper.register(this, getPackageName(), 0);
        }

        StoreLogTracker.getInstance().trackAutoUpdate();

        // Shows the splash and picks the start path before this activity becomes the download
        // network listener.
        decideStartPath();
        AppDownloadManager.getInstance().setNetworkListener(this);
        // Paired with pauseRequests in onDestroy, so image loads resume for each new instance of
        // this screen.
        Glide.with(AppStoreApplication.getInstance()).resumeRequests();
    }

    /**
     * Also rerun from onActivityResult when request 104 returns OK with READ_PHONE_STATE granted.
     * The splash is shown again and the reload flag is recomputed.
     */
    private void decideStartPath() {
        showSplashImage();

        // The reload flag goes to setReloadNeeded before isReady is checked. When ready, the tabs
        // are built directly. Otherwise the reload case goes through startAfterPermissions and the
        // other case checks wear info and the network.
        boolean shouldReloadData = DataRefreshChecker.isRefreshNeeded();
        AppStateManager.getInstance().setReloadNeeded(shouldReloadData);
        if (AppStateManager.getInstance().isReady()) {
            setupTabs();
        } else {
            // In the not-ready, no-reload case, checkWearInfo may already build the tabs.
            // refreshNetworkCheck still runs after it and may start a background wifi request.
            if (!shouldReloadData) {
                checkWearInfo();
                refreshNetworkCheck();
            } else {
                startAfterPermissions();
            }
        }
    }

    /**
     * Reads only the launch intent's categories. A null category set counts as non-retail.
     * onNewIntent does not call this, so later intents never change the mode.
     */
    private void applyRetailMode() {
        Set<String> categories = getIntent().getCategories();
        boolean retailMode = categories != null && categories.contains("com.google.android.clockwork.RETAIL");
        AppStateManager.getInstance().setRetailMode(retailMode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the dialog deferred by waitForNetwork's onFailed and clears the flag, so it
        // appears only once.
        if (pendingRestart) {
            showNetworkDialog();
            pendingRestart = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs every time the activity returns from being stopped. It quietly asks for wifi again
        // if there is still no active network.
        refreshNetworkCheck();
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs before super.onDestroy, while every listener reference is still set.
        AppUtil.resetDialogShowing();
        handler.removeCallbacksAndMessages(null);
        backStack.clear();
        if (networkListener != null) {
            WifiRequestManager.getInstance().removeListener(networkListener);
        }
        if (mobileDataListener != null) {
            WifiRequestManager.getInstance().removeListener(mobileDataListener);
        }
        AppDownloadManager.getInstance().clearNetworkListener(this);
        Glide.with(AppStoreApplication.getInstance()).pauseRequests();
        AppRestoreMgr.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Because outState is left untouched, a recreated activity gets no saved fragment state from
     * this class and goes through onCreate's full start path again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call super, so no instance state is saved.
    }

    /**
     * The pager adapter uses the activity's fragment manager and holds no pages until setupTabs
     * calls setFragments. The loading text stays hidden until waitForNetwork shows it.
     */
    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new FragmentTabAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        pageIndicator = (PageIndicatorView) findViewById(R.id.indicator);
        pageIndicator.setDotFadeWhenIdle(false);

        placeholderView = findViewById(R.id.placeholder_loading);
        loadingText = (TextView) findViewById(R.id.loading_tv);
        loadingText.setText(R.string.try_connect_wifi);
        loadingText.setVisibility(View.GONE);
        launchImage = (ImageView)findViewById(R.id.launch_iv);
        launchProgress = (ProgressBar)findViewById(R.id.launch_pgr);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
    }

    /**
     * There are three cases. If no cached theme exists or its image URL is empty, only the plain
     * progress bar shows. If the URL's local file is missing, the same happens. In both cases
     * splashStartTime stays -1, so setupTabs never waits. Only when the file exists is the start
     * time recorded, the image loaded with Glide and the branded spinner animated.
     */
    private void showSplashImage() {
        showLoading();
        ThemeResponse.ThemeData themeData = LaunchImageUtil.getCachedLaunchImageInfo();
        if (themeData == null || TextUtils.isEmpty(themeData.imageUrl)) {
            progressBar.setVisibility(View.VISIBLE);
            return;
        }

        File localFile = LaunchImageUtil.getLocalFileForUrl(themeData.imageUrl);
        if (!localFile.exists()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or shorten the
            // splash minimum measured in setupTabs.
            splashStartTime = SystemClock.elapsedRealtime();
            launchImage.setVisibility(View.VISIBLE);

            launchProgress.setVisibility(View.VISIBLE);
            launchProgress.setIndeterminateDrawable(getDrawable(R.drawable.splash_progress_oem));
            launchProgress.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cycle_anim));

            Glide.with(this).load(localFile).into(launchImage);
            if (!TextUtils.isEmpty(themeData.textColor)) {
                // The theme's text color is applied to the loading text only when the theme sets
                // one; otherwise the layout's color stays.
                loadingText.setTextColor(AppUtil.parseColorSafe(themeData.textColor));
            }
        }
    }

    /**
     * Runs from the reload branch of decideStartPath and after request codes 102, 103 and 106.
     * When AppUtil.isIosPhone() is true and the wear connection is down, it waits for wifi. If
     * connected, it proceeds only when the watch has wifi or mobile data, and otherwise asks the
     * user through the network dialog. Any other phone goes straight to checkWearInfo.
     */
    private void startAfterPermissions() {
        if (AppUtil.isIosPhone()) {
            if (WearStateUtils.isNotWearConnected()) {
                waitForNetwork();
            } else {
                if (ConnectionUtil.isWatchWifi(this)
                        || ConnectionUtil.isWatchMobile(this)) {
                    checkWearInfo();
                } else {
                    showNetworkDialog();
                }
            }
        } else {
            checkWearInfo();
        }
    }

    /**
     * The setup flow starts only when all four conditions hold: no wear connection, setup needed,
     * no logged-in account and an unknown phone type. Its result arrives as request code 101,
     * which builds the tabs. If any condition fails, for example when an account is logged in, the
     * tabs are built now.
     */
    private void checkWearInfo() {
        if (WearStateUtils.isNotWearConnected() && WearSetupHelper.isSetupNeeded(this)
                && !AccountInfo.getInstance(this).isLoggedIn()
                && PhoneDeviceType.getPhoneDeviceType(this) == PhoneDeviceType.DEVICE_TYPE_ERROR_UNKNOWN) {
            WearSetupHelper.startSetup(this, true, 101);
        } else {
            setupTabs();
        }
    }

    /**
     * Shows the loading text and placeholder, then asks WifiRequestManager for wifi. It passes
     * true for the same flag that refreshNetworkCheck computes as try4g. Once a network is
     * available, checkWearInfo continues the start path.
     */
    private void waitForNetwork() {
        loadingText.setVisibility(View.VISIBLE);
        showLoading();
        if (networkListener == null) {
            networkListener = new WifiRequestManager.NetworkListener() {
                @Override
                public void onAvailable(Network network) {
                    checkWearInfo();
                }

                @Override
                public void onFailed() {
                    // In the foreground the wifi failure is handled now with a dialog.
                    // In the background the dialog is deferred to the next onStart through
                    // pendingRestart.
                    if (!AppStateManager.getInstance().isInBackground()) {
                        // The wifi request is recorded in SettingsPrefs before the dialog opens;
                        // the background branch does not record it.
                        SettingsPrefs.setIosWifiRequested(true);
                        showNetworkDialog();
                    } else {
                        pendingRestart = true;
                    }
                }
            };
        }

        WifiRequestManager.getInstance().requestWifi(networkListener, true);
    }

    /**
     * Acts only when there is no wear connection, AppUtil.isIosPhone() is true and no network is
     * active. The null listener means the outcome is not observed here. try4g is true only when
     * the device supports 4G and downloads are not paused; with paused downloads it is false even
     * on a 4G device.
     */
    private void refreshNetworkCheck() {
        if (WearStateUtils.isNotWearConnected() && AppUtil.isIosPhone()) {
            if (!ConnectionUtil.hasActiveNetwork(this)) {
                boolean try4g = ConnectionUtil.isSupport4G(this) && !AppDownloadManager.getInstance().isPaused();
                WifiRequestManager.getInstance().requestWifi(null, try4g);
            }
        }
    }

    /**
     * Choosing Bluetooth continues with checkWearInfo, and cancelling closes the whole activity.
     */
    private void showNetworkDialog() {
        showAlertDialog(new AppUtil.NoWifiListener() {
            @Override
            public void onBluetoothSelected() {
                checkWearInfo();
            }

            @Override
            public void onCancelled() {
                finish();
            }
        });
    }

    private void showAlertDialog(final AppUtil.NoWifiListener callback) {
        AppUtil.showNoWifiDialog(this, callback, null, true);
    }

    private void showLoading() {
        placeholderView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        placeholderView.setVisibility(View.GONE);
    }

    /**
     * Enforces the splash minimum by rescheduling itself. For example, if the splash started at
     * 500 ms and this runs at 1700 ms, costTime is 1200 and the retry is posted 800 ms later. That
     * run sees costTime of 2000 or more and proceeds. A costTime of zero or less waits the full
     * SPLASH_DELAY_MS. splashStartTime is never reset, so later calls pass straight through.
     */
    private void setupTabs() {
        if (splashStartTime != -1) {
            long costTime = SystemClock.elapsedRealtime() - splashStartTime;
            if (costTime < SPLASH_DELAY_MS) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupTabs();
                    }
                }, costTime > 0 ? SPLASH_DELAY_MS - costTime : SPLASH_DELAY_MS);
                return;
            }
        }

        // Hides the loading placeholder and rebuilds all tabs, since this can run more than once
        // (after setup, network callbacks or dialog choices).
        placeholderView.setVisibility(View.GONE);
        fragmentTabs.clear();
        tabEntries.clear();
        List<Fragment> fragments = new ArrayList<>();

        // Positions follow insertion order: home is 0, the watch-face tab is 1 when present, and
        // account is 2, or 1 without the watch-face tab.
        TabEntry appsTab = new TabEntry("home", tabEntries.size(),
                getString(R.string.drawer_home), R.drawable.ic_appstore);
        tabEntries.add(appsTab);
        // The ready state decides which home fragment class backs the first tab.
        if (AppStateManager.getInstance().isReady()) {
            fragmentTabs.put(HomeFragment2.class, appsTab);
            fragments.add(HomeFragment2.newInstance());
        } else {
            fragmentTabs.put(HomeFragment.class, appsTab);
            fragments.add(HomeFragment.newInstance());
        }

        // The watch-face tab exists only when AppUtil.isReleaseBuild() is true. Otherwise
        // selectTab("watch_face") finds no tab and pushes a WatchFaceFragment page instead.
        if (AppUtil.isReleaseBuild()) {
            TabEntry watchFaceTab = new TabEntry("watch_face", tabEntries.size(),
                    getString(R.string.drawer_watchface), R.drawable.ic_watchface);
            tabEntries.add(watchFaceTab);
            if (AppStateManager.getInstance().isReady()) {
                fragmentTabs.put(WatchFaceListFragment.class, appsTab);
                fragments.add(WatchFaceListFragment.newInstance());
            } else {
                fragmentTabs.put(WatchFaceFragment.class, watchFaceTab);
                fragments.add(WatchFaceFragment.newInstance());
            }
        }

        TabEntry accountTab = new TabEntry("account", tabEntries.size(),
                getString(R.string.drawer_account), R.drawable.ic_account);
        tabEntries.add(accountTab);
        fragmentTabs.put(AccountFragment.class, accountTab);
        fragments.add(AccountFragment.newInstance());
        // Every page that is a BaseFragment gets setCustomLayout(true) before it reaches the
        // adapter; other Fragment types are left as they are.
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).setCustomLayout(true);
            }
        }
        pagerAdapter.setFragments(fragments);

        // Setting the offscreen limit to the page count keeps every tab page alive while swiping,
        // instead of destroying distant ones.
        viewPager.setOffscreenPageLimit(fragments.size());
        pageIndicator.setPager(viewPager);
        pageIndicator.setVisibility(View.VISIBLE);
        showPageIndicator();

        // fromInit is true here, so an intent that opens nothing falls back to the home tab.
        handleIntent(true);
    }

    /**
     * Works in two stages. The INTENT_TYPE extra is checked first, and the data URI is parsed only
     * when that extra opened nothing. fromInit is false for onNewIntent, so an unhandled new
     * intent leaves the current tab as it is.
     */
    private void handleIntent(boolean fromInit) {
        Intent intent = getIntent();
        boolean handled = false;

        if (intent != null) {
            String intentType = intent.getStringExtra(INTENT_TYPE);
            Logger.debug(TAG, "intentType = %s", intentType);
            if (INTENT_TYPE_APP_DETAIL.equals(intentType)) {
                String appPackage = intent.getStringExtra(INTENT_TYPE_APP_PKG);
                boolean downloadExtra = intent.getBooleanExtra(INTENT_TYPE_APP_DOWNLOAD_EXTRA, false);
                boolean showTip = intent.getBooleanExtra(INTENT_TYPE_APP_SHOW_TIP, false);
                if (!TextUtils.isEmpty(appPackage)) {
                    handled = true;
                    // allowDuplicate is true, so a second detail page is pushed even when a detail
                    // page is already on top.
                    showFragmentInternal(AppDetailFragment.newInstance(appPackage,downloadExtra), null, true);

                    AppItem app = AppStateManager.getInstance().getApp(appPackage);
                    // The tip opens only when every condition holds: the extra asks for it, the
                    // app is known, it is not wear-standalone, the phone is not iOS per AppUtil,
                    // and no companion is present.
                    if (showTip && app != null && !app.isWearStandalone() && !AppUtil.isIosPhone() && !AppStateManager.getInstance().hasCompanion(app)) {
                        AppUtil.startAppTipActivity(app.getPackageName());
                    }
                }
            } else if (INTENT_TYPE_MY_APP.equals(intentType)) {
                handled = true;
                showFragmentInternal(MyAppsFragment.newInstance(), null, true);
            } else if (INTENT_TYPE_ALERT_4G_DOWNLOAD.equals(intentType)) {
                handled = true;
                onMobileNetwork();
            } else if (INTENT_TYPE_WATCH_FACE_AREA.equals(intentType)) {
                handled = true;
                // The watch-face tab is selected before any page is pushed. If a banner id is
                // present it takes priority over the package name.
                selectTab("watch_face");
                String bannerId = intent.getStringExtra(BANNER_ID);
                if (!TextUtils.isEmpty(bannerId)) {
                    showFragmentInternal(BannerDetailFragment.newInstance(Integer.parseInt(bannerId)), null, true);
                } else {
                    String packageName = intent.getStringExtra("watchface_package_name");
                    if (!TextUtils.isEmpty(packageName)) {
                        showFragmentInternal(AppDetailFragment.newInstance(packageName), null, true);
                    }
                }
            } else if (INTENT_TYPE_SECTION_SUBLIST.equals(intentType)) {
                handled = true;
                showFragmentInternal(SubListFragment.newInstance(intent.getStringExtra(SECTION_TYPE),
                        intent.getStringExtra(SECTION_TITLE),
                        intent.getBooleanExtra(SECTION_IS_WATCHFACE, false)), null, true);
            } else if (INTENT_TYPE_RESTORE_APPS.equals(intentType)) {
                // With restorable apps already known, the dialog opens at once. Otherwise this
                // registers for onRestoreRequired and refreshes, and handled stays false so the
                // data URI is still parsed.
                if (!CollectionUtil.isEmpty(AppRestoreMgr.getInstance().getInstalledApps())) {
                    handled = true;
                    AppUtil.showRestoreAppsDialog(this);
                } else {
                    AppRestoreMgr.getInstance().addListenerAndRefresh(this);
                }
            } else {
                // Every other type, including a missing one, registers for restore callbacks and
                // triggers a refresh each time an intent is handled.
                AppRestoreMgr.getInstance().addListenerAndRefresh(this);
            }

            // The host picks the page family, and under host "appstore" the first path segment
            // picks the page. For example, host appstore, path /detail and query id=42 open
            // AppDetailFragment for "42". Unknown hosts or paths leave handled false.
            if (!handled) {
                String dataString = intent.getDataString();
                if (!TextUtils.isEmpty(dataString)) {
                    Logger.debug(TAG, "deep link data: %s", dataString);
                    Uri uri = Uri.parse(dataString);
                    List<String> paths = uri.getPathSegments();
                    String host = uri.getHost();
                    String path = null;
                    if (!paths.isEmpty()) {
                        path = paths.get(0);
                    }
                    if ("appstore".equals(host)) {
                        // The first path segment selects the page: detail, section, banner or filter.
                        if ("detail".equals(path)) {
                            String id = uri.getQueryParameter(QUERY_PARAM_ID);
                            if (!TextUtils.isEmpty(id)) {
                                handled = true;
                                showFragmentInternal(AppDetailFragment.newInstance(id), null, true);
                            } else {
                                Logger.warn(TAG, "link detail, but param id is empty");
                            }
                        } else if ("section".equals(path)) {
                            String sectionType = uri.getQueryParameter("section_type");
                            String sectionTitle = uri.getQueryParameter("section_title");
                            boolean isWatchface = uri.getBooleanQueryParameter("section_is_watchface", false);
                            if (!TextUtils.isEmpty(sectionType)) {
                                handled = true;
                                showFragmentInternal(SubListFragment.newInstance(sectionType, sectionTitle, isWatchface), null, true);
                            } else {
                                Logger.warn(TAG, "link section, but param section_type is empty");
                            }
                        } else if ("banner".equals(path)) {
                            String bannerId = uri.getQueryParameter("banner_id");
                            // The digit check keeps a non-numeric banner id from reaching
                            // parseInt; such a link is only logged.
                            if (!TextUtils.isEmpty(bannerId) && TextUtils.isDigitsOnly(bannerId)) {
                                handled = true;
                                showFragmentInternal(BannerDetailFragment.newInstance(Integer.parseInt(bannerId)), null, true);
                            } else {
                                Logger.warn(TAG, "link banner, but param banner_id is empty");
                            }
                        } else if ("filter".equals(path)) {
                            String query = uri.getQueryParameter(QUERY_PARAM_APPS_TAGS);
                            if (!TextUtils.isEmpty(query)) {
                                handled = true;
                                // Tags are split on commas. For example, "game,tool" becomes
                                // [game, tool]. A query of only commas splits into an empty list,
                                // so nothing is shown even though handled is already true, and the
                                // home-tab fallback is skipped.
                                List<String> appsTags = new ArrayList<>(Arrays.asList(query.split(",")));
                                if (!CollectionUtil.isEmpty(appsTags)) {
                                    showFragmentInternal(FilterResultFragment.newInstance(appsTags, null), null,
                                            true);
                                }
                            } else {
                                Logger.warn(TAG, "link filter, but param filter_apps_tags is empty");
                            }
                        }
                    } else if ("details".equals(host)) {
                        String appId = uri.getQueryParameter(QUERY_PARAM_ID);
                        if (!TextUtils.isEmpty(appId)) {
                            handled = true;
                            showFragmentInternal(AppDetailFragment.newInstance(appId), null, true);
                        } else {
                            Logger.warn(TAG, "link details, but param id is empty");
                        }
                    } else if ("search".equals(host)) {
                        String key = uri.getQueryParameter(QUERY_PARAM_Q);
                        if (!TextUtils.isEmpty(key)) {
                            // Intents arriving through onNewIntent skip handleSearchRedirect, so
                            // the watch-face match is checked again here. On a supported device
                            // with the market flag, the market opens and this activity finishes.
                            // Otherwise the watch-face tab is selected. The return skips both the
                            // search page and the home fallback.
                            if (WearStateUtils.isNotWearConnected()) {
                                for (String name : TAB_NAMES) {
                                    if (TextUtils.equals(name, key)) {
                                        if (WearDevice.isSupported() && AppConfig.hasWatchFaceMarket) {
                                            Intent showWatchFaceMarket = new Intent("com.torsazo.ticwear.watchface.market.action.OPEN_WATCHFACE_MARKET");
                                            startActivity(showWatchFaceMarket);
                                            finish();
                                        } else {
                                            selectTab("watch_face");
                                        }
                                        return;
                                    }
                                }
                            }
                            handled = true;
                            showFragmentInternal(SearchResultFragment.newInstance(key), null, true);
                        } else {
                            Logger.warn(TAG, "link search, but param q is empty");
                        }
                    } else if ("dev".equals(host)) {
                        String devId = uri.getQueryParameter(QUERY_PARAM_ID);
                        // Only digit-only developer ids are accepted; any other id is logged and
                        // the link is ignored.
                        if (!TextUtils.isEmpty(devId) && TextUtils.isDigitsOnly(devId)) {
                            handled = true;
                            showFragmentInternal(DeveloperFragment.newInstance(Integer.valueOf(devId)), null, true);
                        } else {
                            Logger.warn(TAG, "link dev, but param id is empty");
                        }
                    }
                }
            }
        }
        if (!handled && fromInit) {
            selectTab("home");
        }
    }

    /**
     * Runs in onCreate before any layout exists. It returns true only when the wear connection is
     * down, the device is supported, the link is a search whose key equals a TAB_NAMES entry, and
     * the market flag is set. In that case the market has been started and this activity is
     * finishing.
     */
    private boolean handleSearchRedirect() {
        if (WearStateUtils.isNotWearConnected() && WearDevice.isSupported()) {
            String dataString = getIntent().getDataString();
            if (!TextUtils.isEmpty(dataString)) {
                Uri uri = Uri.parse(dataString);
                if ("search".equals(uri.getHost())) {
                    String key = uri.getQueryParameter(QUERY_PARAM_Q);
                    if (!TextUtils.isEmpty(key)) {
                        for (String name : TAB_NAMES) {
                            if (TextUtils.equals(name, key) && AppConfig.hasWatchFaceMarket) {
                                Intent showWatchFaceMarket = new Intent("com.torsazo.ticwear.watchface.market.action.OPEN_WATCHFACE_MARKET");
                                startActivity(showWatchFaceMarket);
                                finish();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.debug(TAG, "onNewIntent");
        // Replaces the stored intent so handleIntent's getIntent sees the new one. Retail mode is
        // not recomputed.
        setIntent(intent);
        handleIntent(false);
    }

    /**
     * Drops the top entry, which mirrors the page just closed, and asks the page now on top for
     * view focus. With an empty list nothing happens. If only one entry existed, the list becomes
     * empty and no focus is requested.
     */
    @Override
    public void onFragmentClosed() {
        if (!CollectionUtil.isEmpty(backStack)) {
            backStack.remove(backStack.size() - 1); // current
            if (!CollectionUtil.isEmpty(backStack)) {
                BackStackEntry backStackEntry = backStack.get(backStack.size() - 1);
                if (backStackEntry.fragment instanceof BaseFragment) {
                    ((BaseFragment) backStackEntry.fragment).requestViewFocus();
                }
            }
        }
    }

    /**
     * Scans tabEntries linearly, with -1 meaning not found, and scrolls to a found tab with
     * animation. A missing watch_face tab is pushed as a page and still returns true. Any other
     * missing id returns false, as it does before setupTabs has built any tabs.
     */
    public boolean selectTab(String tabId) {
        int position = -1;
        for (TabEntry tab : tabEntries) {
            if (tabId.equals(tab.tabId)) {
                position = tab.position;
                break;
            }
        }
        if (position != -1) {
            viewPager.setCurrentItem(position, true);
            return true;
        }

        if ("watch_face".equals(tabId)) {
            showFragment(WatchFaceFragment.newInstance());
            return true;
        } else {
            return false;
        }
    }

    public void showFragment(Fragment fragment) {
        showFragmentWithShared(fragment, null);
    }

    public void showFragmentWithShared(Fragment fragment, Map<String, View> sharedElements) {
        showFragmentInternal(fragment, sharedElements, false);
    }    

    /**
     * Ignores null fragments and calls after the activity is finishing or destroyed. When
     * duplicates are not allowed, a fragment whose class matches the top backStack entry is
     * dropped. For example, showFragment with a second SearchResultFragment over a search page
     * does nothing. The page is added over the pager rather than replacing it, and the manager
     * back stack is updated so onBackPressed can pop it.
     */
    public void showFragmentInternal(Fragment fragment, Map<String, View> sharedElements, boolean allowDuplicate) {
        if (fragment == null || isDestroyed() || isFinishing()) {
            return;
        }

        if (!allowDuplicate && !CollectionUtil.isEmpty(backStack)) {
            BackStackEntry entry = backStack.get(backStack.size() - 1);
            if (entry.fragment.getClass() == fragment.getClass()) {
                return;
            }
        }

        // The mirror entry is pushed before the transaction is committed, so it matches the pages
        // that onBackPressed will pop.
        pushBackStack(fragment);

        Log.d(TAG, "switchFragment = " + fragment.getClass().getSimpleName());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (sharedElements != null) {
            for (Map.Entry<String, View> element: sharedElements.entrySet()) {
                transaction.addSharedElement(element.getValue(), element.getKey());
            }
        }

        // Every pushed page slides in with the same enter transition, whatever shared elements are
        // passed.
        fragment.setEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.slide_right));

        transaction.add(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets pages open even after the activity state has been saved,
        // for example when an intent is handled as the activity is stopping.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Results are told apart by request code. 101 (setup) always builds the tabs, whatever the
     * result code. 104 restarts the start path only on RESULT_OK with READ_PHONE_STATE granted,
     * and otherwise closes the activity. 105 asks for a network again to resume downloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug(TAG, "onActivityResult requestCode = %s, resultCode = %s", requestCode, resultCode);
        if (102 == requestCode
                || 103 == requestCode
                || 106 == requestCode) {
            startAfterPermissions();
        } else if (101 == requestCode) {
            setupTabs();
        } else if (104 == requestCode) {
            if (Activity.RESULT_OK == resultCode
                    && PermissionChecker.isPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
                decideStartPath();
            } else {
                finish();
            }
        } else if (105 == requestCode) {
            showLoading();
            if (mobileDataListener == null) {
                mobileDataListener = new WifiRequestManager.NetworkListener() {

                    @Override
                    public void onAvailable(Network network) {
                        // The listener removes itself first, so one request fires at most one
                        // callback. It then unpauses the download manager and starts the next
                        // queued task.
                        WifiRequestManager.getInstance().removeListener(mobileDataListener);
                        AppDownloadManager.getInstance().setPaused(false);
                        AppDownloadManager.getInstance().startNextTask();
                        hideLoading();
                    }

                    @Override
                    public void onFailed() {
                        WifiRequestManager.getInstance().removeListener(mobileDataListener);
                        // A failed request brings the mobile-data alert back through
                        // onMobileNetwork, which skips it if an alert is already showing.
                        onMobileNetwork();
                        hideLoading();
                    }
                };
            }
            WifiRequestManager.getInstance().requestWifi(mobileDataListener);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        FragmentManager manager = getFragmentManager();
        // A pushed page is popped and the one below gets focus; with none, back closes the
        // activity.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            // popBackStack is asynchronous, so the backStack list is trimmed and focus is
            // requested while the popped page may still be attached.
            onFragmentClosed();
        } else {
            finish();
        }
    }

    /**
     * The null guard covers calls made before bindViews, such as after handleSearchRedirect ended
     * onCreate early. Each call restarts the fade from fully transparent over 1000 ms.
     */
    public void showPageIndicator() {
        if (pageIndicator == null) {
            return;
        }

        pageIndicator.setAlpha(0);
        pageIndicator.animate()
                .alpha(1)
                .setDuration(1000)
                .start();
    }

    /**
     * Each call restarts from fully opaque and fades out over 600 ms.
     */
    public void hidePageIndicator() {
        if (pageIndicator == null) {
            return;
        }

        pageIndicator.setAlpha(1);
        pageIndicator.animate()
                .alpha(0)
                .setDuration(600)
                .start();
    }

    @Override
    public String getPageName() {
        return "main";
    }

    @Override
    public String getPageType() {
        return "other";
    }    

    /**
     * position is the page index used by selectTab. title and iconRes are stored with it.
     */
    private final class TabEntry {
        String tabId;
        int position;
        int iconRes;
        String title;

        public TabEntry(String tabId, int position, String title, int iconRes) {
            this.tabId = tabId;
            this.position = position;
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    /**
     * Only the fragment's class is compared, in showFragmentInternal, and the fragment itself is
     * used for the focus request in onFragmentClosed.
     */
    private final class BackStackEntry {
        Fragment fragment;

        public BackStackEntry(Fragment fragment) {
            this.fragment = fragment;
        }
    }

    private void pushBackStack(Fragment fragment) {
        backStack.add(new BackStackEntry(fragment));
    }

    /**
     * Called by AppDownloadManager, by the 4G-alert intent type and after a failed mobile-data
     * request. A new alert replaces the stored one only when none is showing.
     */
    @Override
    public void onMobileNetwork() {
        if (alert4gDialog == null || !alert4gDialog.isShowing()) {
            alert4gDialog = AppUtil.showAlert4g(this);
        }
    }

    @Override
    public void onWifiNetwork() {
        // The reference is kept after cancelling, so a later onMobileNetwork checks isShowing and
        // opens a new alert.
        if (alert4gDialog != null && alert4gDialog.isShowing()) {
            alert4gDialog.cancel();
        }
    }

    /**
     * Called by AppRestoreMgr after handleIntent registered this activity and refreshed; it shows
     * the same dialog the restore intent type opens directly.
     */
    @Override
    public void onRestoreRequired() {
        AppUtil.showRestoreAppsDialog(this);
    }
}
