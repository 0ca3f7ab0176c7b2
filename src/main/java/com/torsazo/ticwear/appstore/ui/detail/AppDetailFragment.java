/*
 * Shows the detail page for one store app on a watch. It takes the app from a shared app-state
 * cache or loads it over the network, then fills in the header, changelog, summary, description,
 * screenshots and recommended apps, and keeps the install, open, update and uninstall buttons in
 * step with the app's status. onCreate reads the arguments and may queue a download. onViewCreated
 * binds the views, starts loadData and registers with MainController; onDestroyView unregisters.
 * Each detail response is converted into the AppItem held in appInfo, and hideLoading draws that
 * item into the views. The nested ScreenshotAdapter backs both the thumbnail strip and the
 * full-screen screenshot picker.
 */
package com.torsazo.ticwear.appstore.ui.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.ProgressSpinner;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.entity.PicInfo;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.network.BaseResponse;
import com.torsazo.ticwear.appstore.net.api.AppDetailRequest;
import com.torsazo.ticwear.appstore.net.api.AppDetailResponse;
import com.torsazo.ticwear.appstore.net.api.CommentRequest;
import com.torsazo.ticwear.appstore.net.api.CommentResponse;
import com.torsazo.ticwear.appstore.net.api.UpdateCommentRequest;
import com.torsazo.ticwear.appstore.pay.PaymentUtil;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.developer.DeveloperFragment;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.ApkInstaller;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppConfig;
import com.torsazo.ticwear.appstore.utils.AppEventReporter;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ImageUrlHelper;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.appstore.utils.WearStateUtils;
import com.torsazo.ticwear.appstore.view.AppScoreView;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.MenuDialog;
import com.torsazo.ticwear.appstore.view.RotaryNestedScrollView;
import com.torsazo.ticwear.appstore.view.ScreenshotPicker;
import com.torsazo.ticwear.appstore.view.ScreenshotView;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.login.LoginHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to MainController so download, install and status changes redraw this page's buttons and
 * the recommended list.
 */
public class AppDetailFragment extends AppListFragment implements MainController.AppListener {
    /**
     * Created once in onCreate; setButtonText applies it to both button lines when its bold flag
     * is true.
     */
    private Typeface boldTypeface;

    private RotaryNestedScrollView scrollContainer;
    private ImageView appIcon;
    private TextView appName;
    private TextView developerName;
    private TextView scoreText;
    private TextView downloadCountText;
    private TextView updateTimeText;
    private TextView versionText;
    private TextView sizeText;
    private TextView hardwareTipText;
    private View changelogView;
    private ImageView changelogExpandIcon;
    private TextView changelogText;
    private View versionHistoryView;
    private TextView summaryTitle;
    private TextView summaryText;
    private View descView;
    private TextView descText;
    private ImageView descExpandIcon;
    private ScreenshotView screenshotView;
    private ImageView likeIcon;
    private RecyclerView recommendList;
    private View loadingPlaceholder;
    private ProgressSpinner loadingSpinner;

    /**
     * errorStub is inflated into errorView on the first showRetry only, and errorView is reused
     * after that. notExistView is shown when the loaded item has an empty package name.
     */
    private ViewStub errorStub;
    private View errorView;
    private View notExistView;

    /**
     * The button row is filled at runtime. The button views are inflated on demand and then
     * detached and reattached as the status changes, rather than being re-created.
     */
    private LinearLayout operationLayout;
    private View primaryButton;
    private View uninstallButton;
    private ScreenshotPicker screenshotPicker;

    /**
     * Inserted at index 1 only while both the primary and the uninstall button are attached to the
     * row.
     */
    private View dividerView;

    /**
     * Each flag flips on a tap of its header and decides which way the expand icon rotates.
     */
    private boolean changelogExpanded = false;
    private boolean descExpanded = false;

    /**
     * Both come from the arguments. The two shorter factories pass -1 as the id, and appId is
     * replaced by the loaded item's id once an item is known.
     */
    private String packageName;
    private int appId;

    /**
     * The item the page shows, taken from the AppStateManager cache or converted from a detail
     * response. The listener callbacks compare against it by reference.
     */
    private AppItem appInfo;
    /**
     * snapshotAdapter sizes thumbnails from dimensions, while pickerAdapter uses squares as wide
     * as the screen.
     */
    private ScreenshotAdapter snapshotAdapter;
    private AppListAdapter recommendAdapter;
    private ScreenshotAdapter pickerAdapter;

    /**
     * Runs deferred UI work; onDestroyView drops everything still queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Asks for a download task once the item is known. It is cleared right after the task is
     * queued, so addTask runs at most once per fragment.
     */
    private boolean downloadPending = false;
    /**
     * Set when the view is created before any item is available, so the view_detail event is sent
     * after the detail request succeeds.
     */
    private boolean pendingLoad = false;

    /**
     * Copied into every detail request.
     */
    private boolean isWatchFace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

        // The arguments come from newInstance. Without them packageName stays null and appId stays
        // 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            packageName = bundle.getString("app_pkg_name");
            appId = bundle.getInt("app_id");
            downloadPending = bundle.getBoolean("app_download");
            isWatchFace = bundle.getBoolean("app_watch_face");
            // With a cached item, the id and any requested download are settled before any network
            // request is made.
            appInfo = AppStateManager.getInstance().getApp(packageName);
            if (appInfo != null && appInfo.app != null) {
                appId = appInfo.app.id;
                if (downloadPending) {
                    // Queued now, and the flag is cleared so the success path of requestDetail
                    // cannot add a second task.
                    AppDownloadManager.getInstance().addTask(appInfo);
                    downloadPending = false;
                }
            }
        }
    }

    /**
     * Shorthand for no automatic download, with no known id and not a watch face.
     */
    public static AppDetailFragment newInstance(String packageName) {
        return newInstance(packageName, false);
    }

    public static AppDetailFragment newInstance(String packageName, boolean download) {
        return newInstance(packageName, -1, download, false);
    }

    /**
     * Stores the four values under the keys that onCreate reads back. A key renamed on one side
     * only would silently fall back to the Bundle default.
     */
    public static AppDetailFragment newInstance(String packageName, int appId, boolean download, boolean isWatchFace) {
        AppDetailFragment fragment = new AppDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putString("app_pkg_name", packageName);
        bundle.putInt("app_id", appId);
        bundle.putBoolean("app_download", download);
        bundle.putBoolean("app_watch_face", isWatchFace);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the container only supplies layout parameters and the base
        // class decides where the view goes.
        return inflater.inflate(R.layout.fragment_app_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews must come first, because loadData can call hideLoading straight away and that
        // writes into the bound views.
        initViews(view);
        loadData();

        // Registered here and removed in onDestroyView, so status callbacks only reach a live view
        // hierarchy.
        MainController.getInstance().addListener(this);

        // With a cached item the page view is reported now. Otherwise pendingLoad hands the report
        // to the success path of requestDetail.
        if (appInfo != null) {
            reportViewDetail(appInfo);
        } else {
            pendingLoad = true;
        }
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        // A null token removes every pending runnable, such as the posted hideLoading or
        // loadRecommendList, so none of them runs against a destroyed view.
        handler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }


    /**
     * Binds every view, sets up both screenshot lists and the recommended list, and installs all
     * click handlers. It also resets the button row, because a new view hierarchy needs fresh
     * buttons.
     */
    private void initViews(View root) {
        scrollContainer = (RotaryNestedScrollView) root.findViewById(R.id.app_detail_container);
        scrollContainer.setOnSlideTouchListener(this);
        loadingPlaceholder = root.findViewById(R.id.placeholder_loading);
        loadingSpinner = (ProgressSpinner) root.findViewById(R.id.loading);
        operationLayout = (LinearLayout) root.findViewById(R.id.operation_ll);
        errorStub = (ViewStub) root.findViewById(R.id.error_stub);
        notExistView = root.findViewById(R.id.app_not_exist);

        appIcon = (ImageView) root.findViewById(R.id.app_icon);
        appName = (TextView) root.findViewById(R.id.app_name);
        developerName = (TextView) root.findViewById(R.id.app_dev);
        scoreText = (TextView) root.findViewById(R.id.score_tv);
        downloadCountText = (TextView) root.findViewById(R.id.download_count_tv);
        updateTimeText = (TextView) root.findViewById(R.id.update_time_tv);
        versionText = (TextView) root.findViewById(R.id.app_version_tv);
        sizeText = (TextView) root.findViewById(R.id.app_size_tv);
        hardwareTipText = (TextView) root.findViewById(R.id.app_hardware_tip);
        changelogView = root.findViewById(R.id.change_log_view);
        changelogExpandIcon = (ImageView) root.findViewById(R.id.change_log_expand_iv);
        changelogText = (TextView) root.findViewById(R.id.change_log_tv);
        versionHistoryView = root.findViewById(R.id.version_history);
        summaryTitle = (TextView) root.findViewById(R.id.app_summary_title);
        summaryText = (TextView) root.findViewById(R.id.app_summary);
        descView = root.findViewById(R.id.app_desc_view);
        descText = (TextView) root.findViewById(R.id.app_desc);
        descExpandIcon = (ImageView) root.findViewById(R.id.app_desc_expand_iv);

        TextView likeText = (TextView) root.findViewById(R.id.like_tv);
        TextView scoreDescText  = (TextView) root.findViewById(R.id.score_desc_tv);
        // The pixel dimension is multiplied by the density and applied in raw pixels. For example,
        // a 10px dimension at density 1.5 gives 15px text.
        float textSize = AppConfig.screenDensity * getResources().getDimensionPixelSize(R.dimen.app_score_like_size);
        likeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        scoreDescText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        changelogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon starts from the opposite angle and animates over 300 ms: 0 degrees
                // means expanded and -90 means collapsed. Only the text visibility decides what is
                // actually shown.
                changelogExpanded = !changelogExpanded;
                if (changelogExpanded) {
                    changelogExpandIcon.setRotation(-90);
                    changelogExpandIcon.animate().rotation(0).setDuration(300).start();
                    changelogText.setVisibility(View.VISIBLE);
                } else {
                    changelogExpandIcon.setRotation(0);
                    changelogExpandIcon.animate().rotation(-90).setDuration(300).start();
                    changelogText.setVisibility(View.GONE);
                }
            }
        });

        descView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descExpanded = !descExpanded;
                if (descExpanded) {
                    descExpandIcon.setRotation(-90);
                    descExpandIcon.animate().rotation(0).setDuration(300).start();
                    // MAX_VALUE removes the line limit; collapsing clamps the description back to
                    // two lines.
                    descText.setMaxLines(Integer.MAX_VALUE);
                } else {
                    descExpandIcon.setRotation(0);
                    descExpandIcon.animate().rotation(-90).setDuration(300).start();
                    descText.setMaxLines(2);
                }
            }
        });

        versionHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the hosting activity is MainActivity. appId is read at click time, so
                // after a load it is the loaded item's id.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.showFragment(VersionHistoryFragment.newInstance(appId));
            }
        });

        screenshotView = (ScreenshotView) root.findViewById(R.id.screenshot_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        screenshotView.setLayoutManager(layoutManager);

        int margin = getResources().getDimensionPixelSize(R.dimen.app_snapshot_margin);
        LineDividerDecoration screenshotDivider = new LineDividerDecoration(1, 0, margin, 0);
        screenshotView.addItemDecoration(screenshotDivider);

        int itemWidth = getResources().getDimensionPixelSize(R.dimen.app_snapshot_width);
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.app_snapshot_height);
        snapshotAdapter = new ScreenshotAdapter(getActivity(), itemWidth, itemHeight);
        screenshotView.setAdapter(snapshotAdapter);
        // A thumbnail tap loads the whole list into the picker and jumps to the tapped picture.
        // The picker then grows from 40% scale and full transparency to its normal size over 500
        // ms.
        snapshotAdapter.setOnItemClickListener(new ScreenshotAdapter.OnScreenshotClickListener() {
            @Override
            public void onScreenshotClick(List<PicInfo> items, int position) {
                // pickerAdapter and screenshotPicker are assigned further down, which works
                // because this runs only on a tap, after initViews has finished.
                pickerAdapter.setItems(items);
                screenshotPicker.setVisibility(View.VISIBLE);
                screenshotPicker.scrollToPosition(position);
                screenshotPicker.setScaleX(0.4f);
                screenshotPicker.setScaleY(0.4f);
                screenshotPicker.setAlpha(0);
                screenshotPicker.animate().scaleX(1).scaleY(1).alpha(1).setDuration(500).start();
            }
        });

        screenshotPicker = (ScreenshotPicker) root.findViewById(R.id.screenshot_picker);
        // Picker items are square, with a side equal to the screen width in pixels.
        int pickerSize = getResources().getDisplayMetrics().widthPixels;
        pickerAdapter = new ScreenshotAdapter(getActivity(), pickerSize, pickerSize);
        screenshotPicker.setAdapter(pickerAdapter);
        pickerAdapter.setOnItemClickListener(new ScreenshotAdapter.OnScreenshotClickListener() {
            @Override
            public void onScreenshotClick(List<PicInfo> items, int position) {
                // Plays roughly the reverse of the open animation: fade out, shrink to 40% and
                // slide away, all over 500 ms.
                screenshotPicker.scrollToPosition(position);

                AnimationSet animationSet = new AnimationSet(true);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(500);
                animationSet.addAnimation(alphaAnimation);

                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f);
                scaleAnimation.setDuration(500);
                animationSet.addAnimation(scaleAnimation);

                // The slide goes 30% of the picker size on each axis. For example, a 320px screen
                // gives a 96px move right and down.
                TranslateAnimation translateAnimation = new TranslateAnimation(0,
                        pickerSize * 0.3f, 0, pickerSize * 0.3f);
                translateAnimation.setDuration(500);
                animationSet.addAnimation(translateAnimation);

                screenshotPicker.startAnimation(animationSet);
                // A view animation leaves the view's real properties untouched, so the picker must
                // be set to GONE when it ends or it would snap back at full size.
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        screenshotPicker.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

        recommendList = (RecyclerView) root.findViewById(R.id.recyclerView);
        LinearLayoutManager recommendLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recommendList.setLayoutManager(recommendLayoutManager);
        LineDividerDecoration recommendDivider = new LineDividerDecoration(
                0, getResources().getColor(R.color.app_divider), 1, 0);
        recommendList.addItemDecoration(recommendDivider);

        recommendAdapter = new AppListAdapter(getActivity());
        recommendList.setAdapter(recommendAdapter);
        // The list is built by showRecommendList and redrawn by the status callbacks.
        recommendAdapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(AppListAdapter appListAdapter, AppViewHolder appViewHolder, ListItem listItem) {
                // Only items for which isSectionType() reports true are handed to openAppDetail;
                // other taps do nothing.
                if (listItem.isSectionType()) {
                    openAppDetail(listItem);
                }
            }
        });

        // The fields may still hold views from an earlier view hierarchy. Nulling them makes the
        // ensure methods inflate new buttons for this row, and errorView is inflated again from
        // the new stub.
        operationLayout.removeAllViews();
        primaryButton = null;
        uninstallButton = null;
        errorView = null;

        developerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until an item is loaded, or when the developer id is -1.
                if (appInfo == null || appInfo.app.developerId == -1) {
                    return;
                }

                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.showFragment(DeveloperFragment.newInstance(appInfo.app.developerId));
            }
        });

        likeIcon = (ImageView) root.findViewById(R.id.like_iv);
        // Without account support the whole like and score area is hidden and no handlers are
        // installed.
        if (!AppUtil.isAccountSupported(getActivity())) {
            root.findViewById(R.id.like_score_view).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.like_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty wwid counts as not logged in. A login is started only when no
                    // wearable is connected; otherwise only the toast appears.
                    if (TextUtils.isEmpty(AppUtil.getWwid(getActivity()))) {
                        Toast.makeText(getActivity(), R.string.user_not_login, Toast.LENGTH_SHORT).show();
                        if (!WearStateUtils.isWearConnected()) {
                            LoginHelper.startLogin(getActivity(), false);
                        }
                        return;
                    }
                    // The event names the action about to happen, so an already collected app logs
                    // cancel_collect.
                    trackPageEvent(appInfo.app.isCollected ? "cancel_collect" : "collect",
                            "other", StoreLogTracker.appItemParams(appInfo));
                    toggleCollect(appInfo.app);
                }
            });

            root.findViewById(R.id.score_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(AppUtil.getWwid(getActivity()))) {
                        Toast.makeText(getActivity(), R.string.comment_not_login, Toast.LENGTH_SHORT).show();
                        if (!WearStateUtils.isWearConnected()) {
                            LoginHelper.startLogin(getActivity(), false);
                        }
                        return;
                    }

                    // Rating needs both a login and a locally installed copy of the app.
                    if (!ApkUtil.isAppInstalled(getActivity(), packageName)) {
                        Toast.makeText(getActivity(), R.string.app_never_download, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showCommentDialog();
                }
            });
        }
    }

    /**
     * There are three paths. A cached item with screenshots is drawn now and refreshed quietly by
     * fetchDetail. A cached item without screenshots is drawn now, then requestDetail(false) shows
     * the spinner over it. With no cached item, requestDetail(true) shows the full placeholder,
     * and the user score is loaded on success instead of here.
     */
    private void loadData() {
        if (appInfo != null && appInfo.app != null) {
            hideLoading();
            if (CollectionUtil.isEmpty(appInfo.app.snapshotPic)) {
                requestDetail(false);
            } else {
                fetchDetail();
            }
            loadUserScore();
        } else {
            requestDetail(true);
        }
    }

    /**
     * Loads the detail, shows either the placeholder or the spinner while waiting, and turns
     * failures into a retry panel. On success it stores the converted item, settles a pending
     * download and redraws through hideLoading.
     */
    private void requestDetail(final boolean showLoading) {
        if (showLoading) {
            // The override shows the placeholder and hides the content whatever flag is passed.
            setLoadingVisible(false, -1);
        } else {
            // Keeps the drawn content with a spinner, hiding only the screenshot strip and the
            // recommended list.
            showLoadingState();
        }

        AppDetailRequest request = new AppDetailRequest();
        request.packageName = packageName;
        request.id = appId;
        request.isWatchFace = isWatchFace;
        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<AppDetailResponse>() {
            @Override
            public void onSuccess(AppDetailResponse response, boolean isAttached) {
                // Even when detached, a good response is kept in appInfo, so a later onViewCreated
                // can draw it through the cached path of loadData.
                if (!isAttached) {
                    if (response.isSuccess() && response.data != null) {
                        appInfo = AppStateConverter.getInstance().convert(response.data);
                    }
                    return;
                }

                if (!response.isSuccess()) {
                    // The retry listener repeats the request in the same loading mode. With no
                    // network, the tap is ignored and the panel stays.
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                requestDetail(showLoading);
                            }
                        }
                    });
                    return;
                }

                if (response.data != null) {
                    appInfo = AppStateConverter.getInstance().convert(response.data);
                    // Same handling as in onCreate, for the case where the cache had no item to
                    // start from.
                    if (appInfo != null && appInfo.app != null) {
                        appId = appInfo.app.id;
                        if (downloadPending) {
                            AppDownloadManager.getInstance().addTask(appInfo);
                            downloadPending = false;
                        }
                    }

                    // Posted through handler, so it is dropped if the view is destroyed first.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });

                    // Only the placeholder path loads the score here, because loadData already did
                    // it for a cached item.
                    if (showLoading) {
                        loadUserScore();
                    }

                    // Sends the view_detail event that onViewCreated deferred. The flag is cleared
                    // first so it is sent only once.
                    if (pendingLoad) {
                        pendingLoad = false;
                        reportViewDetail(appInfo);
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                if (!isAttached) {
                    return;
                }

                // Network errors show the same retry panel; errors arriving while detached are
                // ignored.
                showRetry(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            requestDetail(showLoading);
                        }
                    }
                });
            }
        });
    }

    /**
     * Quiet refresh with no loading UI, and errors ignored. It replaces appInfo and redraws, but
     * leaves appId and downloadPending alone. submitComment also calls it after a rating is
     * accepted.
     */
    private void fetchDetail() {
        AppDetailRequest request = new AppDetailRequest();
        request.packageName = packageName;
        request.id = appId;
        request.isWatchFace = isWatchFace;
        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<AppDetailResponse>() {
            @Override
            public void onSuccess(AppDetailResponse response, boolean isAttached) {
                if (!isAttached) {
                    if (response.isSuccess() && response.data != null) {
                        appInfo = AppStateConverter.getInstance().convert(response.data);
                    }
                    return;
                }

                if (response.isSuccess() && response.data != null) {
                    appInfo = AppStateConverter.getInstance().convert(response.data);
                    // Posting on the list view defers the redraw to the UI loop of that view.
                    recommendList.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
            }
        });
    }

    private void reportViewDetail(AppItem app) {
        // One analytics event per page view, built from the item's parameters.
        StoreLogTracker.getInstance().trackAction("view_detail",
                "other", StoreLogTracker.appItemParams(app));
    }

    private void updateLikeIcon(final boolean like) {
        // Called from network callbacks that can arrive after the fragment has left its activity.
        if (!isAdded()) {
            return;
        }

        likeIcon.setImageResource(like ? R.drawable.ic_like : R.drawable.ic_dislike);
    }

    // Updates the icon right away and reverts it if the request fails.
    private void toggleCollect(final AppInfo2 appInfo) {
        // The target state is the opposite of the stored flag. The flag changes only on success,
        // so taps made before the reply arrives send the same request again.
        final boolean collect = !appInfo.isCollected;
        updateLikeIcon(collect);

        ApiManager.ResponseCallback callback = new ApiManager.ResponseCallback() {
            @Override
            public void onError(String error) {
                updateLikeIcon(!collect);
            }

            @Override
            public void onSuccess(String response) {
                updateLikeIcon(collect);
                appInfo.isCollected = collect;

                // The parameter shadows the field, so the qualified field supplies the full
                // AppItem for the tracking parameters.
                StoreLogTracker.getInstance().trackAction(appInfo.isCollected ? "collect": "cancel_collect",
                        "other", StoreLogTracker.appItemParams(AppDetailFragment.this.appInfo));
            }
        };

        if (collect) {
            AppEventReporter.reportCollect(appInfo, callback);
        } else {
            AppEventReporter.reportCancelCollect(appInfo, callback);
        }
    }

    @SuppressWarnings("all")
    private void showCommentDialog() {
        final TextView titleView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.detail_comment_title, null);
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.detail_comment_content, null);
        final AppScoreView scoreView = (AppScoreView) contentView.findViewById(R.id.score_view);
        // Starts from appInfo.score, the user's own rating as set by loadUserScore or by a
        // successful submitComment.
        scoreView.setScore(appInfo.score);

        new ticwear.design.a.a_2.a_3(getActivity())
                .a(titleView)
                .b(contentView)
                .a(R.drawable.tic_ic_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The float is truncated and anything at or below zero is raised to 1,
                        // because submitComment uses score - 1 as an array index. For example, 3.5
                        // becomes 3, which selects the third comment text.
                        int score = (int) scoreView.getScore();
                        if (score <= 0) {
                            score = 1;
                        }
                        submitComment(score);
                    }
                })
                .b(R.drawable.tic_ic_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .a().show();
    }

    /**
     * Spinner mode: the scroll content stays visible while the screenshot strip, recommended list,
     * placeholder and retry panel are hidden.
     */
    private void showLoadingState() {
        scrollContainer.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
        screenshotView.setVisibility(View.GONE);
        recommendList.setVisibility(View.GONE);
        loadingPlaceholder.setVisibility(View.GONE);
        hideRetry();
    }

    @Override
    protected void setLoadingVisible(boolean visible, int messageId) {
        // The base behaviour runs first; then this page always switches to the full placeholder
        // and hides the content and the spinner.
        super.setLoadingVisible(visible, messageId);

        loadingPlaceholder.setVisibility(View.VISIBLE);
        scrollContainer.setVisibility(View.GONE);
        screenshotView.setVisibility(View.GONE);
        recommendList.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        hideRetry();
    }

    @Override
    protected void hideLoading() {
        // An empty package name is treated as an app that does not exist, and everything but
        // notExistView is hidden.
        if (TextUtils.isEmpty(appInfo.getPackageName())) {
            notExistView.setVisibility(View.VISIBLE);
            scrollContainer.setVisibility(View.GONE);
            screenshotView.setVisibility(View.GONE);
            recommendList.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.GONE);
            loadingPlaceholder.setVisibility(View.GONE);
            hideRetry();
            return;
        }

        // Hands the scroll container to setView, as showRetry does with the error view.
        setView(scrollContainer);

        scrollContainer.setVisibility(View.VISIBLE);
        screenshotView.setVisibility(View.VISIBLE);
        recommendList.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.GONE);
        loadingPlaceholder.setVisibility(View.GONE);
        hideRetry();

        String logoUrl = ImageUrlHelper.getThumbnailUrl(appInfo.app.logoUrl);
        Glide.with(this).load(logoUrl).into(appIcon);
        appName.setText(appInfo.app.name);
        developerName.setText(appInfo.app.developerName);
        scoreText.setText(AppUtil.formatOneDecimal(appInfo.app.score));
        downloadCountText.setText(AppUtil.formatDownloadCount(appInfo.app.downloadCount));
        updateTimeText.setText(AppUtil.formatUpdateTime(getActivity(), appInfo.app.updateTime));
        // Without a version name the version text is left as it was.
        if (!TextUtils.isEmpty(appInfo.app.wearVersionName)) {
            versionText.setText(getString(R.string.app_version_prefix, appInfo.app.wearVersionName));
        }
        String size = AppUtil.formatFileSize(appInfo.app.wearFileSize);
        sizeText.setText(getString(R.string.app_size_prefix, size));

        if (!TextUtils.isEmpty(appInfo.app.hardwareTips)) {
            hardwareTipText.setVisibility(View.VISIBLE);
            hardwareTipText.setText(Html.fromHtml(appInfo.app.hardwareTips));
        }

        // The changelog row and the version history link share one visibility.
        if (TextUtils.isEmpty(appInfo.app.changelog)) {
            versionHistoryView.setVisibility(View.GONE);
            changelogView.setVisibility(View.GONE);
        } else {
            versionHistoryView.setVisibility(View.VISIBLE);
            changelogView.setVisibility(View.VISIBLE);
            changelogText.setText(Html.fromHtml(appInfo.app.changelog));
        }

        // The summary title and text are shown or hidden together.
        if (!TextUtils.isEmpty(appInfo.app.summary)) {
            summaryTitle.setVisibility(View.VISIBLE);
            summaryText.setVisibility(View.VISIBLE);
            summaryText.setText(Html.fromHtml(appInfo.app.summary));
        } else {
            summaryText.setVisibility(View.GONE);
            summaryTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(appInfo.app.description)) {
            descView.setVisibility(View.VISIBLE);
            descText.setText(Html.fromHtml(appInfo.app.description));
        } else {
            descView.setVisibility(View.GONE);
        }

        // Buttons follow the item's status, such as open, update, downloading or installing.
        updateActionButtons(appInfo);

        // Screenshots are replaced only when there are any, so an empty list keeps what the strip
        // already holds.
        if (!CollectionUtil.isEmpty(appInfo.app.snapshotPic)) {
            snapshotAdapter.setItems(appInfo.app.snapshotPic);
        }

        if (!CollectionUtil.isEmpty(appInfo.app.recommendList)) {
            // Filled on a later turn of the handler, so onDestroyView can still cancel it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadRecommendList();
                }
            });
        }

        if (appInfo != null && appInfo.app != null) {
            updateLikeIcon(appInfo.app.isCollected);
        }
    }

    /**
     * Reads the list from appInfo when the posted runnable runs, not when it was posted.
     */
    private void loadRecommendList() {
        showRecommendList(appInfo.app.recommendList);
    }

    /**
     * Builds a flat list that all shares one section: a header item of type 11 carrying the title,
     * one item per app of type 3, or type 20 for watch faces, and a closing item of type 6. For
     * example, two recommended apps give four list items.
     */
    private void showRecommendList(List<AppInfo2> array) {
        List<AppItem> apps = AppStateConverter.getInstance().convertAll(array);

        HomeSection section = new HomeSection();
        section.setTitle(getString(R.string.recommend_list));
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(11, null, section));

        for (AppItem app : apps) {
            int layout = 3;
            if (AppUtil.isWatchfaceCategory(app.app)) {
                layout = 20;
            }
            items.add(new ListItem(layout, app, section));
        }

        items.add(new ListItem(6, null, section));

        recommendAdapter.setItems(items);
    }

    /**
     * Maps the item's status to which buttons are attached and what the primary button shows, then
     * adds the divider only when both buttons are in the row.
     */
    private void updateActionButtons(final AppItem item) {
        switch (item.mAppStatus) {
            case AppItem.APP_STATUS_NON:
                ensurePrimaryButton(item);
                removeUninstallButton();

                // When isAppPaid reports true the label is the install text; otherwise it is the
                // price from formatPrice.
                setPrimaryButton(R.drawable.ic_file_download_white_24dp,
                        PaymentUtil.isAppPaid(item) ? getString(R.string.action_install) : PaymentUtil.formatPrice(getActivity(), item.app), null, false);
                break;
            case AppItem.APP_STATUS_INSTALLED:
                // "Open" needs a launchable app with no more than one launcher activity. Otherwise
                // an installed watch face gets "apply", and any other app gets no primary button.
                if (ApkUtil.isAppLaunchable(getActivity(), item.getPackageName()) && !ApkUtil.hasMultipleLauncherActivities(getActivity(), item.getPackageName())) {
                    ensurePrimaryButton(item);
                    setPrimaryButton(R.drawable.ic_open_in_new_white_24dp,
                            getString(R.string.action_open), null, false);
                } else if (AppUtil.isWatchfaceCategory(item.app)) {
                    ensurePrimaryButton(item);
                    setPrimaryButton(R.drawable.ic_open, getString(R.string.watchface_apply), null, false);
                } else {
                    removePrimaryButton();
                }

                // Neither system apps nor updated system apps get an uninstall button.
                if (item.isSystemApp || item.isSystemUpdatedApp) {
                    removeUninstallButton();
                } else {
                    ensureUninstallButton(item);
                }
                break;
            case AppItem.APP_STATUS_UPDATE:
                ensurePrimaryButton(item);
                // In the update state only isSystemApp is checked.
                if (item.isSystemApp) {
                    removeUninstallButton();
                } else {
                    ensureUninstallButton(item);
                }
                setPrimaryButton(R.drawable.ic_open_in_new_white_24dp,
                        getString(R.string.action_update), null, false);
                break;
            case AppItem.APP_STATUS_DOWNLOADING:
                ensurePrimaryButton(item);
                removeUninstallButton();

                // A finished download that is still waiting to install shows "waiting". Otherwise
                // the label is "downloading", and the progress ring is drawn once any progress has
                // been reported.
                if (item.isDownloaded()) {
                    setPrimaryButton(R.drawable.ic_clear_white_24dp,
                            getString(R.string.action_waiting), null, true);
                } else {
                    setPrimaryButton(R.drawable.ic_clear_white_24dp,
                            getString(R.string.action_downloading), null, true);
                    if (item.mProgress > 0) {
                        updateDownloadProgress(item, true);
                    }
                }
                break;
            case AppItem.APP_STATUS_INSTALLING:
                ensurePrimaryButton(item);
                removeUninstallButton();

                // Icon resource 0 clears the image, leaving only the label.
                setPrimaryButton(0,
                        getString(R.string.action_installing), null, true);
                break;
            case AppItem.APP_STATUS_UNINSTALLING:
                ensurePrimaryButton(item);
                removeUninstallButton();

                setPrimaryButton(0,
                        getString(R.string.action_uninstalling), null, true);
                break;
            default:
                break;
        }

        // Both buttons must actually be attached to this row; a non-null field alone is not
        // enough.
        if (primaryButton != null && primaryButton.getParent() == operationLayout
                && uninstallButton != null && uninstallButton.getParent() == operationLayout) {
            addDivider();
        } else {
            removeDivider();
        }
    }

    /**
     * The button is inflated once, with a listener that reads item.mAppStatus at click time, so
     * one listener follows the status changes of the item it captured.
     */
    private void ensurePrimaryButton(final AppItem item) {
        if (primaryButton == null) {
            primaryButton = LayoutInflater.from(getActivity())
                    .inflate(R.layout.wear_action_btn, null);
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (item.mAppStatus) {
                        case AppItem.APP_STATUS_NON:
                            trackPageEvent("download", "process_download", StoreLogTracker.appItemParams(item));
                            // If isAppPaid reports true the download starts. Otherwise a verified
                            // account goes to payment, and anyone else gets the login tip.
                            if (PaymentUtil.isAppPaid(item)) {
                                AppUtil.startSingleDownload(getActivity(), item, AppDetailFragment.this);
                            } else if (AppUtil.isAccountVerified(getActivity())) {
                                PaymentUtil.launchPayment(item.app);
                            } else {
                                AppUtil.showLoginTip(getActivity());
                            }
                            break;
                        case AppItem.APP_STATUS_INSTALLED:
                            // Watch faces are applied directly when the device allows it;
                            // otherwise only a status toast appears.
                            if (AppUtil.isWatchfaceCategory(item.app)) {
                                if (AppUtil.canSetWatchFace(getActivity())) {
                                    ApkUtil.setWatchFaceFromPackage(getActivity(), appInfo.getPackageName());
                                    ToastUtils.showToast(getResources().getString(R.string.watchface_applied));
                                } else {
                                    ToastUtils.showToast(getResources().getString(R.string.app_status_installed));
                                }
                            } else if (item.isWearStandalone() || AppUtil.isIosPhone() || AppStateManager.getInstance().hasCompanion(item)) {
                                ApkUtil.launchApp(getActivity(), item.app.apkPackageName);
                            } else {
                                AppUtil.showOpenOrDownloadDialog(getActivity(), item);
                            }
                            trackPageEvent("open", null, StoreLogTracker.appItemParams(item));
                            break;
                        case AppItem.APP_STATUS_UPDATE:
                            AppUtil.startSingleDownload(getActivity(), item, AppDetailFragment.this);
                            trackPageEvent("update", null, StoreLogTracker.appItemParams(item));
                            break;
                        case AppItem.APP_STATUS_DOWNLOADING:
                            // Preloaded apps are never cancelled, but the cancel event is still
                            // logged.
                            if (!item.isPreloadedApp()) {
                                AppDownloadManager.getInstance().cancelTask(item);
                            }
                            trackPageEvent("cancel_download", "process_download", StoreLogTracker.appItemParams(item));
                            break;
                    }
                }
            });
            // A new button is appended; an existing one that was detached is attached again.
            operationLayout.addView(primaryButton);
        } else if (primaryButton.getParent() != operationLayout) {
            operationLayout.addView(primaryButton);
        }
    }

    /**
     * Shown instead of uninstalling when a wearable is connected and holds the app; its only
     * button closes it.
     */
    private void showUninstallTip() {
        final MenuDialog dialog = new MenuDialog(getActivity());
        dialog.setIconResource(R.drawable.ic_info_outline_white_24dp);
        dialog.setMessageResource(R.string.uninstall_phone_app_tip);

        dialog.addMenuItem(R.drawable.tic_ic_btn_ok, R.string.dialog_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void removePrimaryButton() {
        if (primaryButton != null && primaryButton.getParent() == operationLayout) {
            operationLayout.removeView(primaryButton);
        }
    }

    /**
     * The label and icon are set once when inflated, and the button is appended or reattached like
     * the primary button.
     */
    private void ensureUninstallButton(final AppItem item) {
        if (uninstallButton == null) {
            uninstallButton = LayoutInflater.from(getActivity()).inflate(R.layout.wear_action_btn, null);
            setActionButton(uninstallButton, R.drawable.ic_delete_white_24dp, R.string.action_uninstall, 0);

            uninstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WearStateUtils.isWearConnected() && AppStateManager.getInstance().hasWearable(item)) {
                        showUninstallTip();
                        return;
                    }
                    ApkInstaller.uninstall(getActivity(), item.getPackageName());
                    // The status is set locally right after asking for the uninstall, so the row
                    // switches to "uninstalling" at once; controller callbacks update it later.
                    item.mAppStatus = AppItem.APP_STATUS_UNINSTALLING;
                    updateActionButtons(item);
                    trackPageEvent("uninstall", null, StoreLogTracker.appItemParams(item));
                }
            });
            operationLayout.addView(uninstallButton);
        } else if (uninstallButton.getParent() != operationLayout) {
            operationLayout.addView(uninstallButton);
        }
    }

    private void removeUninstallButton() {
        if (uninstallButton != null && uninstallButton.getParent() == operationLayout) {
            operationLayout.removeView(uninstallButton);
        }
    }

    /**
     * Created once and inserted at index 1, between the first and second child of the row; a
     * detached divider is put back at the same index.
     */
    private void addDivider() {
        if (dividerView == null) {
            dividerView = new View(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.wear_action_divider_height));
            dividerView.setLayoutParams(params);
            dividerView.setBackgroundResource(R.color.wear_action_divider);
            operationLayout.addView(dividerView, 1);
        } else if (dividerView.getParent() != operationLayout) {
            operationLayout.addView(dividerView, 1);
        }
    }

    private void removeDivider() {
        if (dividerView != null && dividerView.getParent() == operationLayout) {
            operationLayout.removeView(dividerView);
        }
    }

    /**
     * Resets the border colour and progress every time, so a ring left over from a download
     * disappears when the status changes. Requires primaryButton to be inflated.
     */
    private View setPrimaryButton(int iconRes, String title, String secondaryText, boolean bold) {
        CircledImageView imageView = (CircledImageView) primaryButton.findViewById(R.id.circle_btn);
        imageView.setImageResource(iconRes);
        imageView.setCircleBorderColor(Color.TRANSPARENT);
        imageView.setProgress(0);
        setButtonText(title, secondaryText, bold);

        return primaryButton;
    }

    /**
     * Draws a white ring filled to item.mProgress and puts the formatted progress in the secondary
     * line. It expects primaryButton to be inflated already.
     */
    private void updateDownloadProgress(final AppItem item, boolean bold) {
        CircledImageView imageView = (CircledImageView) primaryButton.findViewById(R.id.circle_btn);
        imageView.setCircleBorderColor(getResources().getColor(android.support.wearable.R.color.white));
        imageView.setProgress(item.mProgress);

        String progressText = AppUtil.formatDownloadProgress(getActivity(), item);
        setButtonText(getString(R.string.action_downloading), progressText, bold);
    }

    private void setButtonText(String title, String secondaryText, boolean bold) {
        // Works only on the primary button. An empty secondary text hides that line instead of
        // leaving a blank row.
        TextView text = (TextView) primaryButton.findViewById(R.id.button_text);
        TextView secondary = (TextView) primaryButton.findViewById(R.id.button_secondary_text);
        text.setText(title);
        if (!TextUtils.isEmpty(secondaryText)) {
            secondary.setVisibility(View.VISIBLE);
            secondary.setText(secondaryText);
        } else {
            secondary.setVisibility(View.GONE);
        }

        if (bold) {
            text.setTypeface(boldTypeface);
            secondary.setTypeface(boldTypeface);
        } else {
            text.setTypeface(Typeface.DEFAULT);
            secondary.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * A positive secondaryTextRes only makes the secondary line visible; the uninstall button
     * passes 0.
     */
    private void setActionButton(View view, int iconRes, int titleRes, int secondaryTextRes) {
        CircledImageView imageView = (CircledImageView) view.findViewById(R.id.circle_btn);
        imageView.setImageResource(iconRes);
        imageView.setCircleBorderColor(Color.TRANSPARENT);
        TextView text = (TextView) view.findViewById(R.id.button_text);
        text.setText(titleRes);
        if (secondaryTextRes > 0) {
            TextView secondary = (TextView) view.findViewById(R.id.button_secondary_text);
            secondary.setVisibility(View.VISIBLE);
        }

    }

    private void showRetry(View.OnClickListener listener) {
        scrollContainer.setVisibility(View.GONE);

        if (errorView == null) {
            // A ViewStub can be inflated only once, so the resulting view is kept and reused.
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);
        // Each call replaces the retry listener, so the latest failed request is the one retried.
        errorView.findViewById(R.id.retry_ll).setOnClickListener(listener);
    }

    private void hideRetry() {
        if (errorView != null &&
                errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the user's own rating for this app, but only for a verified account. It needs
     * appInfo to be loaded, and stores the result in appInfo.score, separate from app.score shown
     * in the header.
     */
    public void loadUserScore() {
        if (!AppUtil.isAccountVerified(getActivity())) {
            return;
        }

        CommentRequest request = new CommentRequest();
        request.appId = appInfo.app.id;
        request.uid = AppUtil.getUid(getActivity());
        request.wwid = AppUtil.getWwid(getActivity());
        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<CommentResponse>() {
            @Override
            public void onSuccess(CommentResponse response, boolean isAttached) {
                if (!isAttached) {
                    return;
                }

                if (response.isSuccess() && response.data != null) {
                    appInfo.score = response.data.score;
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
            }
        });
    }

    public void submitComment(final int score) {
        // Without a session id the rating is dropped with no message.
        final String sessionId = AppUtil.getAccountSessionId(getActivity());
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }

        UpdateCommentRequest updateCommentRequest = new UpdateCommentRequest();
        updateCommentRequest.sessionid = sessionId;
        updateCommentRequest.appid = appInfo.app.id;
        updateCommentRequest.rating = score;
        // The text is the entry at score - 1 of the comment array, so score must range from 1 to
        // the array length. For example, a score of 5 picks the fifth entry.
        updateCommentRequest.text = getActivity().getResources().getStringArray(R.array.app_comment_array)[score-1];
        // Fixed client identifier sent with every rating.
        updateCommentRequest.app = "TorsazoStore";
        ApiManager.sendFragmentRequest(this, updateCommentRequest, new ApiRequest.ResponseListener<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response, boolean isAttached) {
                if (!isAttached) {
                    return;
                }

                // On success the score is kept locally and the detail is fetched again. An expired
                // session starts a new login, and any other failure shows a toast.
                if (response.isSuccess()) {
                    appInfo.score = score;
                    ToastUtils.showShortToast(R.string.detail_commit_comment_sucess);
                    fetchDetail();
                } else if (response.isExpired()) {
                    ToastUtils.showShortToast(R.string.detail_token_overdue);
                    LoginHelper.startLogin(getActivity(), false);
                } else {
                    ToastUtils.showShortToast(R.string.detail_comment_failed);
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                if (!isAttached) {
                    return;
                }

                ToastUtils.showShortToast(R.string.detail_comment_failed);
            }
        });
    }

    /**
     * Compares by reference, so only the same AppItem instance as appInfo redraws the buttons; the
     * recommended list is told about every app.
     */
    @Override
    public void onAppAdded(AppItem app) {
        if (appInfo == app) {
            updateActionButtons(app);
        }
        recommendAdapter.updateAppStatus(app);
    }

    @Override
    public void onAppProgress(AppItem app) {
        // Progress redraws the primary button in place without rebuilding the row.
        if (appInfo == app) {
            updateDownloadProgress(app, true);
        }

        recommendAdapter.updateAppStatus(app);
    }

    @Override
    public void onAppStatusChanged(AppItem app, String errMsg) {
        if (appInfo == app) {
            updateActionButtons(app);
        }

        recommendAdapter.updateAppStatus(app);
    }

    @Override
    public String getPageName() {
        return "app_detail";
    }

    /**
     * Shows pictures as fixed-size, centre-cropped images and reports taps with the whole list and
     * the tapped index. One instance serves the thumbnail strip and another the full-screen
     * picker.
     */
    public static class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotViewHolder> {
        List<PicInfo> items = new ArrayList<>();
        private OnScreenshotClickListener listener;
        private Context context;
        int itemWidth;
        int itemHeight;

        public ScreenshotAdapter(Context context, int itemWidth, int itemHeight) {
            this.context = context;
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        public void setItems(List<PicInfo> items) {
            // A null list is ignored and the current items stay. Otherwise the entries are copied
            // into the adapter's own list.
            if (items == null) {
                return;
            }

            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public ScreenshotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each item is a bare ImageView sized to the adapter's width and height.
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
            return new ScreenshotViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(ScreenshotViewHolder holder, final int position) {
            // The position is taken from the holder and captured for the click handler, so the tap
            // reports that index.
            final int newPosition = holder.getAdapterPosition();
            // Requests an image built for the item size and shows a placeholder until it loads.
            String url = ImageUrlHelper.buildUrl(items.get(newPosition).picUrl, itemWidth, itemHeight);
            Glide.with(context).load(url).placeholder(R.drawable.tic_face_default).into(holder.imageView);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the adapter's own list, which the picker's setItems then copies.
                        listener.onScreenshotClick(items, newPosition);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setOnItemClickListener(OnScreenshotClickListener listener) {
            this.listener = listener;
        }

        public interface OnScreenshotClickListener {
            void onScreenshotClick(List<PicInfo> items, int position);
        }
    }

    /**
     * Holds the ImageView that is the whole item view.
     */
    public static class ScreenshotViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ScreenshotViewHolder(ImageView itemView) {
            super(itemView);
            imageView = itemView;
        }
    }
}
