/*
 * Shows one banner topic: a loading placeholder first, then a scrolling page with the banner
 * image, an HTML summary and the apps from the topic's first category. onViewCreated binds the
 * views. It then either reuses the adapter's items from an earlier view or calls loadBanner. On
 * success loadBanner fills bannerEntity and section, styles the page and fills the adapter, then
 * polls until the banner image has finished loading before revealing the content. A failure swaps
 * in an inflated error view whose retry button calls loadBanner again. While the view exists the
 * fragment listens to MainController so app rows follow install and progress changes.
 */
package com.torsazo.ticwear.appstore.ui.watchface;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.net.api.TopicRequest;
import com.torsazo.ticwear.appstore.net.api.TopicResponse;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ScreenUtils;
import com.torsazo.ticwear.appstore.view.PlayNameTextView;
import com.torsazo.ticwear.appstore.view.RotaryNestedScrollView;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * banner列表
 */
public class BannerDetailFragment2 extends AppListFragment implements MainController.AppListener {

    /**
     * Argument key under which newInstance stores the banner id that onCreate reads back.
     */
    private static final String KEY_BANNER_ID = "banner_id";

    /**
     * Main-thread handler for the image poll; onDestroyView removes everything posted to it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private RotaryNestedScrollView rootView;
    private RotaryRecycleView recyclerView;
    private AppListAdapter adapter;
    private HomeSection section;

    private ImageView bgIcon;
    private ViewStub errorStub;
    private View errorView;
    private View placeholderView;
    private PlayNameTextView summaryView;

    private int bannerId;
    private AppInfo2 bannerEntity;

    /**
     * Set by imageTarget once the banner image is ready or has failed; waitForImageThenShow polls
     * it before hiding the placeholder.
     */
    private boolean imageLoaded;

    /**
     * Puts the banner id in the arguments so that onCreate can read it back, including when the
     * system recreates the fragment.
     */
    public static BannerDetailFragment2 newInstance(int bannerId) {
        BannerDetailFragment2 fragment = new BannerDetailFragment2();
        Bundle args = new Bundle();
        args.putInt(KEY_BANNER_ID, bannerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the id put there by newInstance; it becomes the topicId sent in loadBanner.
        bannerId = getArguments().getInt(KEY_BANNER_ID);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_banner_detail_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        initData();

        // Registered here and removed in onDestroyView, so app status callbacks reach the adapter
        // only while this view exists.
        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        // Clearing the target cancels a pending image load, so it cannot write to bgIcon after the
        // view is destroyed; the image check that waits for that load goes with it.
        Glide.clear(imageTarget);
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * The adapter outlives the view because bindViews keeps an existing one. Its rows are only
     * built after bannerEntity is set, so a filled adapter lets the page be restyled and shown
     * without a new request.
     */
    private void initData() {
        if (adapter != null && adapter.getItemCount() > 0) {
            bindBannerView();
            hideLoading();
        } else {
            loadBanner();
        }
    }

    private void loadBanner() {
        // Shows the placeholder and hides content and retry before the request; the arguments are
        // only passed on to the base class.
        setLoadingVisible(false, -1);

        TopicRequest request = new TopicRequest();
        request.topicId = bannerId;
        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<TopicResponse>() {
            @Override
            public void onSuccess(TopicResponse response, boolean isAttached) {
                // A response that arrives after the fragment is detached is dropped before any
                // field or view is touched.
                if (!isAttached) {
                    return;
                }
                if (response != null && response.isSuccess()) {
                    bannerEntity = response.data;

                    // The section is rebuilt on every load and marked completed at once, since the
                    // whole topic arrives in one response.
                    section = new HomeSection();
                    section.sectionType = "banner_app";
                    section.logoUrl = response.data.imageDetailUrl;
                    section.state = HomeSection.STATE_COMPLETED;

                    if (!CollectionUtil.isEmpty(response.data.cateList)) {
                        // Only the first category's apps are listed; an empty cateList leaves the
                        // section without items.
                        List<AppItem> items = AppStateConverter.getInstance().convertAll(response.data.cateList.get(0).appList);
                        section.addAll(items);
                    }

                    // Order matters: bindBannerView starts the image load that sets imageLoaded,
                    // and the poll started last waits for it before hiding the placeholder.
                    bindBannerView();
                    updateAdapterItems();
                    waitForImageThenShow();
                } else {
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // While offline the click does nothing, and the error view stays up.
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                loadBanner();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(VolleyError apiError, boolean isAttached) {
                if (!isAttached) {
                    return;
                }
                showRetry(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            loadBanner();
                        }
                    }
                });
            }
        });
    }

    private void bindBannerView() {
        // The scroll view and the list both take the banner's background colour, so the page reads
        // as one surface.
        rootView.setBackgroundColor(AppUtil.parseColorSafe(bannerEntity.itemStyle.backgroundColor));
        recyclerView.setBackgroundColor(AppUtil.parseColorSafe(bannerEntity.itemStyle.backgroundColor));

        // Loads into imageTarget rather than straight into an ImageView, so its callbacks can size
        // bgIcon to the image and set imageLoaded.
        Glide.with(getActivity())
                .load(bannerEntity.imageDetailUrl)
                .placeholder(R.drawable.ic_banner_default)
                .into(imageTarget);
        // The summary is parsed as HTML; with an empty summary the view keeps whatever text it
        // had.
        if (!TextUtils.isEmpty(bannerEntity.textSummary)) {
            summaryView.setText(Html.fromHtml(bannerEntity.textSummary));
        }
    }
    private void updateAdapterItems() {
        List<ListItem> list = new ArrayList<>();
        // An empty section still yields an empty list, so setItems clears any old rows.
        if (section == null || CollectionUtil.isEmpty(section.getContentList())) {
            // Do nothing here.
        } else {
            for (AppItem appItem : section.getAppItems()) {
                // Each app becomes a type 20 row when AppUtil.isWatchfaceCategory holds for it and
                // a type 3 row otherwise, and carries the banner's itemStyle as contentType.
                ListItem listItem = new ListItem(AppUtil.isWatchfaceCategory(appItem.app) ? 20 : 3, appItem, section);
                listItem.contentType = bannerEntity.itemStyle;
                list.add(listItem);
            }

            // loadBanner always marks the section completed, so a non-empty list here ends with
            // one type 6 row.
            if (HomeSection.STATE_COMPLETED == section.state) {
                ListItem listItem = new ListItem(6, null, section);
                listItem.contentType = bannerEntity.itemStyle;
                list.add(listItem);
            }
        }
        adapter.setItems(list);
    }

    private void bindViews(View view) {
        rootView = (RotaryNestedScrollView) view.findViewById(R.id.root);
        bgIcon = (ImageView) view.findViewById(R.id.bg_icon);
        placeholderView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) view.findViewById(R.id.error_stub);
        errorView = null;
        recyclerView = (RotaryRecycleView) view.findViewById(R.id.recyclerView);
        summaryView = (PlayNameTextView) view.findViewById(R.id.bannner_summary_tv);

        // Slide touches on the scroll view are passed to this fragment as the listener.
        rootView.setOnSlideTouchListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // Created once per fragment instance and reused when the view is recreated; initData
        // depends on it keeping its items.
        if (adapter == null) {
            adapter = new AppListAdapter(getActivity(), this);
        }
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem entity) {
                // Only items whose isSectionType() is true open the app detail page; other rows
                // ignore clicks.
                if (entity.isSectionType()) {
                    openAppDetail(entity);
                }
            }
        });
    }

    /**
     * Checks imageLoaded every 300 ms and re-posts itself until the image target reports success
     * or failure. Then, if the fragment is still added, the placeholder gives way to the content.
     * For example, an image ready after 700 ms is seen at the third check, around 900 ms.
     */
    private void waitForImageThenShow() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (imageLoaded) {
                    if (!isAdded()) return;

                    hideLoading();
                } else {
                    handler.postDelayed(this, 300);
                }
            }
        }, 300);
    }

    @Override
    protected void setLoadingVisible(boolean visible, int messageId) {
        super.setLoadingVisible(visible, messageId);

        hideRetry();
        // Whatever the arguments, once the base class has run, the content and retry views are
        // hidden and the placeholder is shown.
        rootView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        // Hands the content view to setView before showing it, just as showRetry hands over the
        // error view.
        setView(rootView);
        hideRetry();
        placeholderView.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
    }

    private void showRetry(View.OnClickListener listener) {
        // A ViewStub can be inflated only once, so the inflated view is kept and reused on later
        // failures.
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);

        // Only the retry button inside the error view is wired here.
        errorView.findViewById(R.id.retry_ll).setOnClickListener(listener);
    }

    private void hideRetry() {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    private SimpleTarget<GlideDrawable> imageTarget = new SimpleTarget<GlideDrawable>() {
        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
            // Sizes bgIcon to the screen width and keeps the image's aspect ratio: a 400x200 image
            // on a 320 px wide screen gives 320x160.
            int width = resource.getIntrinsicWidth();
            int height = resource.getIntrinsicHeight();
            int screenWidth = ScreenUtils.getScreenWidth(getActivity());
            ViewGroup.LayoutParams layoutParams = bgIcon.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = screenWidth * height / width;
            bgIcon.setLayoutParams(layoutParams);
            bgIcon.setBackground(resource);
            imageLoaded = true;
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);

            // A failed load shows the default banner but still sets imageLoaded, so the poll ends
            // and the content is revealed.
            bgIcon.setBackgroundResource(R.drawable.ic_banner_default);
            imageLoaded = true;
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            super.onLoadStarted(placeholder);
            // The default banner is shown while the real image loads.
            bgIcon.setBackgroundResource(R.drawable.ic_banner_default);
        }
    };

    /**
     * Each MainController callback refreshes the matching app's row through updateAppStatus.
     */
    @Override
    public void onAppAdded(AppItem app) {
        // 状态变更重新刷新列表
        adapter.updateAppStatus(app);
    }

    @Override
    public void onAppProgress(AppItem app) {
        // 状态变更重新刷新列表
        adapter.updateAppStatus(app);
    }

    @Override
    public void onAppStatusChanged(AppItem app, String errMsg) {
        // 状态变更重新刷新列表
        adapter.updateAppStatus(app);
    }

    @Override
    public String getPageName() {
        return null;
    }
}
