/*
 * Builds the watch store's home screen as a stack of section lists. Section data comes from local
 * sections in retail mode, from cached JSON, or from a HomeStoreRequest. Each section becomes an
 * AppListAdapter of ListItems, and all of them are chained into one RecyclerViewMergeAdapter on a
 * 6-span grid. onViewCreated sets up the views, loads data and then registers for app-status
 * callbacks, and onDestroyView unregisters them. sectionAdapters and mergeAdapter are shared by
 * the rebuild, the span lookup, the spacing decoration and the status callbacks. Taps go through
 * itemClickListener to search, app detail, sublist or banner screens.
 */
package com.torsazo.ticwear.appstore.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.RecyclerViewMergeAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.VolleyError;
import com.torsazo.track.Properties;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.LaunchImageUtil;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.entity.AppColumn;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.net.api.HomeStoreRequest;
import com.torsazo.ticwear.appstore.net.api.HomeStoreResponse;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.ScrollPositionListener;
import com.torsazo.ticwear.appstore.ui.search.SearchAppUtil;
import com.torsazo.ticwear.appstore.ui.search.SearchResultFragment;
import com.torsazo.ticwear.appstore.ui.sublist.SubListFragment;
import com.torsazo.ticwear.appstore.ui.watchface.BannerDetailFragment;
import com.torsazo.ticwear.appstore.ui.watchface.BannerHistoryFragment;
import com.torsazo.ticwear.appstore.utils.AppConfig;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ConnectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.appstore.utils.SectionProvider;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements MainController.AppListener so install, progress and status changes can be pushed into
 * every section adapter on screen.
 */
public class HomeFragment extends AppListFragment implements MainController.AppListener {
    private RotaryRecycleView recyclerView;
    private View placeholderView;
    private View errorView;
    private ViewStub errorStub;
    /**
     * Every adapter added to mergeAdapter, in the same order, with the search row first after a
     * rebuild. Neither this list nor mergeAdapter is cleared in onDestroyView, so a view created
     * again for the same fragment instance reuses them, and loadData shows them without fetching.
     */
    private List<AppListAdapter> sectionAdapters;
    private RecyclerViewMergeAdapter mergeAdapter;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public String getPageName() {
        return "home";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        loadData();

        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before the adapters are stopped, so status callbacks stop
        // reaching adapters whose view is going away.
        MainController.getInstance().removeListener(this);
        if (!CollectionUtil.isEmpty(sectionAdapters)) {
            for (AppListAdapter adapter : sectionAdapters) {
                adapter.stopAutoScroll();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result for request code 1024 that carries an intent is handled. A
        // section-type search opens the matching category and does nothing if the category lookup
        // returns null; any other result is logged as a keyword search and opens
        // SearchResultFragment.
        if (1024 == requestCode && Activity.RESULT_OK == resultCode && intent != null) {
            String result = intent.getStringExtra("search_apps");
            if ("search_type_section".equals(intent.getStringExtra("search_type"))) {
                HomeSection category = AppStateManager.getInstance().getCategoryByType(result);
                if (category != null) {
                    openSection(category);
                }
            } else {
                Properties properties = new Properties();
                properties.put("keyword", result);
                StoreLogTracker.getInstance().trackAction("search", "other", properties);
                SearchResultFragment fragment = SearchResultFragment.newInstance(result);
                ((MainActivity) getActivity()).showFragmentInternal(fragment, null, true);
            }
        }
    }

    private void initViews(View view) {
        placeholderView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) view.findViewById(R.id.error_stub);
        recyclerView = (RotaryRecycleView) view.findViewById(R.id.recyclerView);
        recyclerView.setOnSlideTouchListener(this);
        // The grid has 6 spans. Full-width rows take all 6, two-column items take 3 so two fit per
        // row, and three-column items take 2 so three fit per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 6);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The position is in merged coordinates. getAdapterForPosition finds the child
                // adapter, and getChildPosition turns the position into an index inside that
                // adapter. A null item falls back to the full width of 6.
                AppListAdapter adapter = (AppListAdapter) mergeAdapter.getAdapterForPosition(position);
                ListItem item = adapter.getItem(mergeAdapter.getChildPosition(position));
                if (item != null) {
                    if (item.isType30()) {
                        return 3;
                    } else if (item.isType31()) {
                        return 2;
                    }
                }
                return 6;
            }
        });
        recyclerView.addItemDecoration(new GridSpacingDecoration(getActivity()));
        recyclerView.setLayoutManager(layoutManager);

        // These null checks keep adapters from an earlier view, which is what lets loadData skip
        // the fetch.
        if (sectionAdapters == null) {
            sectionAdapters = new ArrayList<>();
        }
        if (mergeAdapter == null) {
            mergeAdapter = new RecyclerViewMergeAdapter();
        }
        recyclerView.setAdapter(mergeAdapter);
        recyclerView.addOnScrollListener(new ScrollPositionListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The page indicator is visible only while the list is idle and is hidden as soon
                // as scrolling starts.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ((MainActivity) getActivity()).showPageIndicator();
                } else {
                    ((MainActivity) getActivity()).hidePageIndicator();
                }
            }
        });
    }

    private void openSection(HomeSection section) {
        // On a release build, a watch face section switches MainActivity to the watch_face tab
        // instead of pushing a SubListFragment.
        if (("watchface".equals(section.sectionType) || "watchface_area".equals(section.sectionType)) && AppUtil.isReleaseBuild()) {
            ((MainActivity) getActivity()).selectTab("watch_face");
        } else {
            SubListFragment fragment = SubListFragment.newInstance(section.getSectionType(), section.getTitle());
            ((MainActivity) getActivity()).showFragment(fragment);
        }
    }

    /**
     * Checked in order: adapters kept from an earlier view are shown again; retail mode builds
     * local sections marked ready; a needed reload fetches with the loading screen; otherwise
     * cached JSON is shown first and refreshed silently, or, with no cache, a full fetch runs.
     */
    private void loadData() {
        if (!CollectionUtil.isEmpty(sectionAdapters)) {
            hideLoading();
        } else if (AppStateManager.getInstance().isRetailMode()) {
            AppStateManager.getInstance().setCategories(SectionProvider.getHomeSections());
            SectionProvider.markAllReady(AppStateManager.getInstance().getCategories());
            rebuildSections();
            hideLoading();
        } else if (AppStateManager.getInstance().isReloadNeeded()) {
            fetchSections(false);
            showMobileDataTip();
        } else {
            String lastLoadJson = SettingsPrefs.getLastLoadHomeData();
            if (!TextUtils.isEmpty(lastLoadJson)) {
                List<AppColumn> jsonCategories = JsonUtil.parseJsonArray(lastLoadJson, AppColumn.class);
                AppStateManager.getInstance().setCategories(jsonCategories);
                rebuildSections();
                hideLoading();
                // After the cached sections are shown, a silent fetch replaces them if it
                // succeeds; a failure leaves the cached sections with no retry screen.
                fetchSections(true);
                // With no network, a toast is shown unless AppUtil reports an iOS phone. With
                // network, the mobile-data tip may be shown instead.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    if (!AppUtil.isIosPhone()) {
                        ToastUtils.showShortToast(R.string.network_connect_tip);
                    }
                } else {
                    showMobileDataTip();
                }
            } else {
                fetchSections(false);
                showMobileDataTip();
            }
        }
    }

    private void showMobileDataTip() {
        // A toast warns only when ConnectionUtil reports the watch is on its own mobile
        // connection.
        if (ConnectionUtil.isWatchMobile(getActivity())) {
            ToastUtils.showShortToast(R.string.network_use_watch_4g);
        }
    }

    private void rebuildSections() {
        // Old adapters must be removed from mergeAdapter before the list is cleared; otherwise
        // their rows would stay in the merged list next to the new ones.
        if (!CollectionUtil.isEmpty(sectionAdapters)) {
            for (AppListAdapter adapter : sectionAdapters) {
                mergeAdapter.removeAdapter(adapter);
            }
            sectionAdapters.clear();
        }
        List<HomeSection> categories = AppStateManager.getInstance().getCategories();
        //add top search button
        AppListAdapter searchAdapter = new AppListAdapter(getActivity());
        searchAdapter.setActionListener(this);
        List<ListItem> searchItems = new ArrayList<>();
        // Item type 1 is the top search box, and the click listener opens search for it.
        ListItem searchItem = new ListItem(1);
        searchItems.add(searchItem);
        searchAdapter.setItems(searchItems);
        searchAdapter.setOnItemClickListener(itemClickListener);
        mergeAdapter.addAdapter(searchAdapter);
        sectionAdapters.add(searchAdapter);
        // One adapter is made per category, in the order AppStateManager holds them. An adapter is
        // still added when buildSectionItems returns early for a section with no apps, in which
        // case setItems is never called on it.
        for (int i =0; i< categories.size();i++) {
            HomeSection section = categories.get(i);
            AppListAdapter adapter = new AppListAdapter(getActivity());
            adapter.setActionListener(this);
            adapter.setOnItemClickListener(itemClickListener);
            buildSectionItems(adapter, section);
            mergeAdapter.addAdapter(adapter);
            sectionAdapters.add(adapter);
        }
    }

    /**
     * When silent is true, no loading screen is shown and no retry screen replaces the content on
     * failure.
     */
    private void fetchSections(final boolean silent) {
        if (!silent) {
            setLoadingVisible(true, R.string.torsazo_store_loading);
        }
        ApiManager.sendFragmentRequest(this, new HomeStoreRequest(), new ApiRequest.ResponseListener<HomeStoreResponse>() {
            @Override
            public void onSuccess(HomeStoreResponse response, boolean isAttached) {
                // Results that arrive after the fragment is detached are ignored here.
                if (isAttached) {
                    // Only a successful, non-empty list replaces the sections and the cache.
                    if (response.isSuccess() && !CollectionUtil.isEmpty(response.data)) {
                        // sections are shown in descending priority
                        Collections.sort(response.data, new Comparator<AppColumn>() {
                            @Override
                            public int compare(AppColumn lhs, AppColumn rhs) {
                                // Subtracting puts larger priorities first: priorities 3 and 7
                                // sort as 7, 3.
                                return rhs.priority - lhs.priority;
                            }
                        });
                        AppStateManager.getInstance().setCategories(response.data);
                        rebuildSections();
                        hideLoading();
                        // The JSON saved here is what loadData reads back through
                        // getLastLoadHomeData on a later start. The time is taken from
                        // elapsedRealtime, so it counts from device boot.
                        SettingsPrefs.setLastLoadHomeApiLevel("V3");
                        SettingsPrefs.setLastLoadHomeData(JsonUtil.toJson(response.data));
                        SettingsPrefs.setLastLoadDataTime(SystemClock.elapsedRealtime());

                        SearchAppUtil.refreshHotQueriesIfEmpty(getActivity());
                        LaunchImageUtil.fetchLaunchImage(getActivity());
                    } else if (!silent) {
                        // A failed foreground load swaps in the retry view. A tap fetches again
                        // with the same silent flag only when a network is available; otherwise
                        // the tap does nothing.
                        showRetryView(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                    fetchSections(silent);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                if (!silent) {
                    // Network errors are handled the same way as an unsuccessful or empty
                    // response: a retry view only when the load was not silent.
                    showRetryView(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                fetchSections(silent);
                            }
                        }
                    });
                }
            }
        });
    }

    private void buildSectionItems(AppListAdapter adapter, HomeSection section) {
        List<ListItem> items = new ArrayList<>();
        // Banner sections become only banner rows, and apps whose style has no mapping are
        // dropped. There is no header or show-more row for them.
        if ("top_banner".equals(section.sectionType) || "banner".equals(section.sectionType)) {
            List<AppItem> appItems = section.getAppItems();
            if (!CollectionUtil.isEmpty(appItems)) {
                for (AppItem app : appItems) {
                    ListItem item = createBannerItem(app, section);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        } else {
            List<AppItem> appItems = section.getAppItems();
            if (CollectionUtil.isEmpty(appItems)) {
                return;
            }
            // Type 27 is the section header and type 28, added last, is the show-more row. Both
            // carry the section so a tap can open it.
            ListItem headItem = new ListItem(27, null, section);
            // The header is marked selected for two- and three-column sections only.
            headItem.selected = "two_column".equals(section.columnType) ||
                    "three_column".equals(section.columnType);
            items.add(headItem);

            // Iteration stops at the limit. For example, a two_column section with 8 apps yields
            // indices 0 to 5, so 6 items. A null item still uses up a slot: with an unknown
            // columnType the limit is 5 and every item is null, so only the header and show-more
            // rows remain.
            for (int i = 0; i < appItems.size() && i != itemLimitFor(section); i++) {
                ListItem item = createColumnItem(appItems.get(i), section);
                if (item != null) {
                    items.add(item);
                }
            }
            // The threshold of 10 counts every app in the section but its banners, not just the
            // ones shown, as the sublist pages do.
            if (section.getRemainingCount() < 10) {
                // The section is marked completed even though its show-more row is still added.
                section.state = HomeSection.STATE_COMPLETED;
            }
            ListItem actionItem = new ListItem(28, null, section);
            items.add(actionItem);
        }
        adapter.setItems(items);
    }

    /**
     * Caps the apps shown per section by column type: 5 for single, 6 for two and 9 for three. Any
     * other type also gets 5.
     */
    private int itemLimitFor(HomeSection section) {
        if ("single_column".equals(section.columnType)) {
            return 5;
        } else if ("two_column".equals(section.columnType)) {
            return 6;
        } else if ("three_column".equals(section.columnType)) {
            return 9;
        }
        return 5;
    }

    /**
     * Maps the app's bannerStyle to a banner view type from 23 to 26. Returns null when the app
     * has no nested app, no style, or an unmapped style, and the caller skips null items.
     */
    public ListItem createBannerItem(AppItem app, HomeSection section) {
        int type = -1;
        if (app.app != null && app.app.bannerStyle != null) {
            switch (app.app.bannerStyle) {
                case "topic_banner":
                    type = 23;
                    break;
                case "pattern_banner":
                    type = 24;
                    break;
                case "gif_banner":
                    type = 25;
                    break;
                case "app_banner":
                    type = 26;
                    break;
            }
            if (type != -1) {
                return new ListItem(type, app, section);
            }
        }
        return null;
    }

    /**
     * Turns the section's columnType into view type 29, 30 or 31. The three checks exclude each
     * other, so at most one type applies; an unknown type returns null.
     */
    private ListItem createColumnItem(AppItem app, HomeSection section) {
        int type = -1;
        if ("single_column".equals(section.columnType)) {
            type = 29;
        }
        if ("two_column".equals(section.columnType)) {
            type = 30;
        }
        if ("three_column".equals(section.columnType)) {
            type = 31;
        }
        if (type != -1) {
            return new ListItem(type, app, section);
        }
        return null;
    }


    /**
     * Adds spacing only around two-column items (type 30), working from each item's index inside
     * its own adapter.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        Context context;

        public GridSpacingDecoration(Context context) {
            this.context = context;
        }

        @Override
        public void getItemOffsets(Rect outRect,
                                   View view,
                                   RecyclerView parent,
                                   RecyclerView.State state) {
            // Index 0 of a column section is its header, so two-column items sit at indices 1 to 6
            // in rows (1,2), (3,4) and (5,6). The first row gets a top margin and the third row a
            // bottom margin.
            int position = parent.getChildLayoutPosition(view);
            AppListAdapter adapter = (AppListAdapter) mergeAdapter.getAdapterForPosition(position);
            position = mergeAdapter.getChildPosition(position);
            ListItem item = adapter.getItem(position);
            if (item == null || !item.isType30()) {
                return;
            }
            //top margin
            if (position > 0 && position < 3) {
                outRect.top = (int) (context.getResources().getDimensionPixelSize(R.dimen.wear_default_padding) * AppConfig.screenDensity);
            } else if (position > 4 && position < 7) {
                //bottom margin
                outRect.bottom = (int) (context.getResources().getDimensionPixelSize(R.dimen.wear_default_padding) * AppConfig.screenDensity);
            }
            // Odd indices are the left cell of a row and get a left margin; even indices are the
            // right cell and get a right margin. For example, index 5 gets a bottom margin and a
            // left margin.
            int columnIndex = position % 2;
            //left, right margin
            if (columnIndex == 1) {
                outRect.left = (int) (context.getResources().getDimensionPixelSize(R.dimen.wear_two_column_left_right_margin) * AppConfig.screenDensity);
            } else if (columnIndex == 0) {
                outRect.right = (int) (context.getResources().getDimensionPixelSize(R.dimen.wear_two_column_left_right_margin) * AppConfig.screenDensity);
            }
        }
    }

    @Override
    protected void setLoadingVisible(boolean isLoading, int messageId) {
        // Shows the loading placeholder in place of both the list and any retry view.
        super.setLoadingVisible(isLoading, messageId);
        hideRetryView();
        recyclerView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void hideLoading() {
        // Reverses setLoadingVisible and also hides a retry view left by an earlier failure.
        setView(recyclerView);
        hideRetryView();
        placeholderView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showRetryView(final View.OnClickListener listener) {
        // A ViewStub can be inflated only once, so the inflated view is cached. Later calls only
        // show it again and replace the click listener.
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);
        errorView.findViewById(R.id.retry_ll).setOnClickListener(listener);
    }

    private void hideRetryView() {
        // Does nothing before the stub has been inflated.
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAppAdded(AppItem app) {
        // Each callback gives the app to every section adapter, including the search row, and
        // leaves it to updateAppStatus to act on it. Before the first build, the callbacks return
        // at once.
        if (CollectionUtil.isEmpty(sectionAdapters)) {
            return;
        }
        for (AppListAdapter adapter : sectionAdapters) {
            adapter.updateAppStatus(app);
        }
    }

    @Override
    public void onAppProgress(AppItem app) {
        if (CollectionUtil.isEmpty(sectionAdapters)) {
            return;
        }
        for (AppListAdapter adapter : sectionAdapters) {
            adapter.updateAppStatus(app);
        }
    }

    @Override
    public void onAppStatusChanged(AppItem app, String errMsg) {
        if (CollectionUtil.isEmpty(sectionAdapters)) {
            return;
        }
        for (AppListAdapter adapter : sectionAdapters) {
            adapter.updateAppStatus(app);
        }
    }

    private AppListAdapter.OnItemClickListener itemClickListener = new AppListAdapter.OnItemClickListener() {
        @Override
        public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem item) {
            // Routing depends on the item's type checks, tried in this order; types with no
            // branch, such as app banners (26), do nothing on tap.
            if (item.isType1()) {// top search box
                SearchAppUtil.openSearch(HomeFragment.this);
            } else if (item.isSectionType()) {
                openAppDetail(item);
            } else if (item.isType15()) { //banner history
                ((MainActivity) getActivity()).showFragment(BannerHistoryFragment.newInstance());
            } else if (item.isType27() || item.isType28()) {
                // Header and show-more rows both hold their section in info and open it through
                // openSection, so the watch face tab rule applies to them too.
                HomeSection section = item.info;
                openSection(section);
                // Only show-more rows are tracked as show_more; header taps open the section
                // without an event.
                if (item.isType28()) {
                    trackPageEvent("show_more", section.sectionType, null);
                }
            } else if (item.isType23() || item.isType25() || item.isType24()) { //banner items open the banner detail
                ((MainActivity) getActivity()).showFragment(BannerDetailFragment
                        .newInstance(item.getAppEntity().app.bannerId));
            }
        }
    };
}
