/*
 * Builds and runs the app store home page: a vertical list backed by one merge adapter that holds
 * a search-row adapter followed by one AppListAdapter per home section. Sections come from
 * prebuilt retail data, from JSON saved on the last load, or from a HomeStoreRequest, and
 * buildSections turns AppStateManager's categories into adapters. Only the final section pages in
 * more apps, through loadSectionPage, as the user scrolls near its end. A scroll listener keeps a
 * sticky header showing the title of the section under the top row. Between onViewCreated and
 * onDestroyView the fragment is a MainController listener and passes each app status change to
 * every section adapter.
 */
package com.torsazo.ticwear.appstore.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.RecyclerViewMergeAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.track.Properties;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.LaunchImageUtil;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.entity.AppColumn;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.ContentItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.net.api.HomeStoreRequest;
import com.torsazo.ticwear.appstore.net.api.HomeStoreResponse;
import com.torsazo.ticwear.appstore.net.api.SublistRequest;
import com.torsazo.ticwear.appstore.net.api.SublistResponse;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.ScrollPositionListener;
import com.torsazo.ticwear.appstore.ui.search.SearchAppUtil;
import com.torsazo.ticwear.appstore.ui.search.SearchResultFragment;
import com.torsazo.ticwear.appstore.ui.sublist.SubListFragment;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.BannerUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ConnectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.appstore.utils.SectionProvider;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * main fragment in main activity, use as home page.
 */
public class HomeFragment2 extends AppListFragment implements MainController.AppListener {
    /**
     * Concatenates the section adapters, and translates between global list positions and
     * per-adapter positions. It is created only when null, so it outlives a view recreation while
     * the fragment instance lives.
     */
    private RecyclerViewMergeAdapter mergeAdapter;
    /**
     * Its tag holds the HomeSection of the top visible row, and a click on the header opens that
     * section.
     */
    private View staticHeader;

    private RotaryRecycleView recyclerView;
    /**
     * Holds the search adapter first, then one adapter per category, in the same order as in
     * mergeAdapter. A non-empty list means sections were already built, and refreshData then skips
     * loading.
     */
    private List<AppListAdapter> sectionAdapters;
    /**
     * Only the final section can grow by paging; buildSections sets this pair to that section and
     * its adapter.
     */
    private HomeSection lastSection;
    private AppListAdapter lastSectionAdapter;
    private ViewStub errorStub;

    /**
     * errorView stays null until the first error inflates errorStub.
     */
    private View placeholderView, errorView;

    public static HomeFragment2 newInstance() {
        return new HomeFragment2();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        refreshData();
        // Registered only after views and data are set up, and paired with removeListener in
        // onDestroyView.
        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public String getPageName() {
        return "home";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 1024 that carries data is handled; the
        // search_type extra decides whether the query names a section type or is a keyword.
        if (1024 == requestCode
                && resultCode == Activity.RESULT_OK && data != null) {
            String query = data.getStringExtra("search_apps");
            String type = data.getStringExtra("search_type");
            if ("search_type_section".equals(type)) {
                // The query is looked up as a section type; an unknown type returns null and
                // nothing opens.
                HomeSection section = AppStateManager.getInstance().
                        getCategoryByType(query);
                if (section != null) {
                    openSection(section);
                }
            } else {
                // A keyword search is logged with the keyword before the result page is pushed.
                Properties pro = new Properties();
                pro.putProperty("keyword", query);
                StoreLogTracker.getInstance().trackAction("search", "other", pro);

                SearchResultFragment fragment = SearchResultFragment.newInstance(query);
                ((MainActivity) getActivity()).showFragmentInternal(fragment, null, true);
            }
        }
    }

    private void initViews(View view) {
        staticHeader = view.findViewById(R.id.static_header);
        placeholderView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) view.findViewById(R.id.error_stub);

        recyclerView = (RotaryRecycleView) view.findViewById(R.id.recyclerView);
        recyclerView.setOnSlideTouchListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        Resources resources = getResources();
        // Draws a one-unit line in the app_divider colour between rows.
        final LineDividerDecoration divider = new LineDividerDecoration(0,
                resources.getColor(R.color.app_divider), 1, 0);
        recyclerView.addItemDecoration(divider);

        // The null checks keep adapters built for an earlier view, so refreshData can reuse them
        // rather than reload.
        if (sectionAdapters == null) {
            sectionAdapters = new ArrayList<>();
        }
        if (mergeAdapter == null) {
            mergeAdapter = new RecyclerViewMergeAdapter();
        }
        recyclerView.setAdapter(mergeAdapter);

        staticHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In retail mode the header does not open a section.
                if (AppStateManager.getInstance().isRetailMode()) {
                    return;
                }

                // The tag stays null until the scroll listener has seen a regular section at the
                // top, so early clicks do nothing.
                Object obj = view.getTag();
                if (obj != null) {
                    openSection((HomeSection) obj);
                }
            }
        });

        recyclerView.addOnScrollListener(new ScrollPositionListener() {
            @Override
            protected void onPositionChanged(RecyclerView recyclerView,
                                             int oldPos, int firstPosition, int dy) {
                super.onPositionChanged(recyclerView, oldPos, firstPosition, dy);

                // update static header
                AppViewHolder holder = (AppViewHolder) HomeFragment2.this.recyclerView
                        .findViewHolderForAdapterPosition(firstPosition);
                if (holder.detail != null && holder.detail.isRegularSection()) {
                    staticHeader.setTag(holder.detail);
                    staticHeader.setVisibility(View.VISIBLE);
                    // The header text comes from the header_title format string filled with the
                    // section title.
                    String title = String.format(getString(R.string.header_title),
                            holder.detail.title);
                    ((TextView) staticHeader.findViewById(R.id.title_tv)).setText(title);
                } else {
                    staticHeader.setVisibility(View.GONE);
                }

                // load data
                if (lastSection != null && lastSectionAdapter != null && dy > 0) {
                    // Estimates the last visible global position from the child count: first
                    // position 20 with 4 children gives 23.
                    int lastVisibleItem = firstPosition + recyclerView.getChildCount() - 1;

                    // Paging only applies when that bottom row belongs to the last section's
                    // adapter.
                    if (lastSectionAdapter == mergeAdapter.getAdapterForPosition(lastVisibleItem)) {
                        int childPosition = mergeAdapter.getChildPosition(lastVisibleItem);
                        int count = lastSectionAdapter.getItemCount();

                        // count - 1 discounts one non-app row. If the adapter shows fewer rows
                        // than the section holds apps, the section is refilled in full from memory
                        // instead of fetched; for example, 6 rows against 8 apps refills.
                        if (count - 1 < lastSection.size()) {
                            fillSection(lastSectionAdapter, lastSection, true);
                        } else if (lastSection.state == HomeSection.STATE_NORMAL &&
                                count - childPosition < 3) {
                            loadSectionPage(lastSectionAdapter, lastSection, true);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The activity's page indicator shows only while the list is idle and hides during
                // any scroll.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ((MainActivity) getActivity()).showPageIndicator();
                } else {
                    ((MainActivity) getActivity()).hidePageIndicator();
                }
            }
        });
    }

    private void openSection(HomeSection section) {
        // In a release build, watch face sections switch the activity to its watch_face tab; every
        // other section opens a SubListFragment by type and title.
        if (("watchface".equals(section.sectionType)
                || "watchface_area".equals(section.sectionType))
                && AppUtil.isReleaseBuild()) {
            ((MainActivity) getActivity()).selectTab("watch_face");
        } else {
            SubListFragment fragment = SubListFragment.newInstance(
                    section.getSectionType(),
                    section.getTitle());
            ((MainActivity) getActivity()).showFragment(fragment);
        }
    }

    private void loadSectionPage(final AppListAdapter adapter,
                                 final HomeSection section,
                                 final boolean loadMore) {
        // loading state with a loading footer
        section.state = HomeSection.STATE_LOADING;
        adapter.addItem(new ListItem(5, null, section));

        SublistRequest request = new SublistRequest();
        request.setType(section.getSectionType());
        // Page number from getRemainingCount() with a page size of 10: 25 gives 25/10 + 1 = 3, and
        // 9 gives 1.
        int start = section.getRemainingCount() / 10 + 1;
        request.setStart(start);
        request.setSize(10);
        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<SublistResponse>() {
            @Override
            public void onSuccess(SublistResponse response, boolean isAttached) {
                // Only deliveries to an attached page go on to reset state and remove the footer.
                if (!isAttached) {
                    return;
                }

                section.state = HomeSection.STATE_NORMAL;
                // Drops the loading row appended before the request.
                adapter.removeItem(adapter.getItemCount() - 1);

                // A failed response replaces the list with the error view, whose retry reloads
                // this same page once the network is available.
                if (!response.isSuccess()) {
                    showErrorView(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                setLoadingVisible(false, -1);
                                loadSectionPage(adapter, section, loadMore);
                            }
                        }
                    });
                    return;
                }

                // An empty page means nothing more can be loaded.
                if (CollectionUtil.isEmpty(response.data)) {
                    section.state = HomeSection.STATE_COMPLETED;
                } else {
                    // Apps are sorted, then each is converted and appended both to the section
                    // model and to the adapter; banner apps are also recorded on the section so
                    // createAppItem can style them.
                    AppUtil.sortByOrder(response.data);

                    // add items to section
                    int bannerCount = 0;

                    for (AppInfo2 app : response.data) {
                        if (BannerUtil.isBanner(app)) {
                            section.addBannerApp(app);
                            bannerCount++;
                        }

                        AppItem item = AppStateConverter.getInstance().convert(app);
                        section.add(item);

                        ListItem listItem = createAppItem(item, section);
                        adapter.addItem(listItem);
                    }

                    // fewer than a full page means everything is loaded
                    if (response.data.size() - bannerCount < 10) {
                        section.state = HomeSection.STATE_COMPLETED;
                    }

                }

                // A completed section gets an end row of type 6 after its apps.
                if (section.state == HomeSection.STATE_COMPLETED) {
                    adapter.addItem(new ListItem(6, null, section));
                }

                hideLoading();
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                // On error the section returns to STATE_NORMAL, the loading row is removed, and
                // the error view offers a retry of the same page.
                section.state = HomeSection.STATE_NORMAL;
                adapter.removeItem(adapter.getItemCount() - 1);

                showErrorView(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            setLoadingVisible(false, -1);
                            loadSectionPage(adapter, section, loadMore);
                        }
                    }
                });
            }
        });
    }

    private void refreshData() {
        // Branch order matters. Adapters that survived view recreation are reused, retail mode
        // uses prebuilt sections, a needed reload loads from the network, and otherwise saved JSON
        // is shown first and then refreshed silently.
        if (!CollectionUtil.isEmpty(sectionAdapters)) {
            // has loaded before
            hideLoading();
        } else if (AppStateManager.getInstance().isRetailMode()) {
            // load prebuilt apps
            AppStateManager.getInstance().setCategories(SectionProvider.getHomeSections());
            SectionProvider.markAllReady(AppStateManager.getInstance().getCategories());

            buildSections();
            hideLoading();
        } else {
            // not retail mode
            if (AppStateManager.getInstance().isReloadNeeded()) {
                // load direct
                loadHomeData(false);

                // check is using watch 4G
                showMobileDataTip();
            } else {
                // load last saved data
                String json = SettingsPrefs.getLastLoadHomeData();
                if (!TextUtils.isEmpty(json)) {
                    // Saved JSON is parsed and shown at once, then loadHomeData(true) refreshes it
                    // in the background without showing the loading placeholder.
                    List<AppColumn> categories = JsonUtil.parseJsonArray(json, AppColumn.class);
                    AppStateManager.getInstance().setCategories(categories);

                    // silent load
                    buildSections();
                    hideLoading();

                    loadHomeData(true);

                    // Offline, a connection toast is shown except on iOS-paired phones; online,
                    // only the mobile data tip applies.
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        if (!AppUtil.isIosPhone()) {
                            ToastUtils.showShortToast(R.string.network_connect_tip);
                        }
                    } else {
                        showMobileDataTip();
                    }
                } else {
                    // load direct
                    loadHomeData(false);

                    // check is using watch 4G
                    showMobileDataTip();
                }
            }
        }
    }

    private void showMobileDataTip() {
        // Shows a toast when the watch's own mobile connection is in use.
        if (ConnectionUtil.isWatchMobile(getActivity())) {
            ToastUtils.showShortToast(R.string.network_use_watch_4g);
        }
    }

    private void buildSections() {
        // Old adapters are detached from the merge adapter before the list is cleared, so a
        // rebuild does not stack duplicate sections.
        if (!CollectionUtil.isEmpty(sectionAdapters)) {
            for (AppListAdapter adapter : sectionAdapters) {
                mergeAdapter.removeAdapter(adapter);
            }
            sectionAdapters.clear();
        }

        List<HomeSection> rawSections = AppStateManager.getInstance().getCategories();

        AppListAdapter searchAdapter = new AppListAdapter(getActivity());
        searchAdapter.setActionListener(this);
        List<ListItem> searchItems = new ArrayList<>();
        // The single row of type 1 is the search entry; itemClickListener opens search for it.
        searchItems.add(new ListItem(1));
        searchAdapter.setItems(searchItems);
        searchAdapter.setOnItemClickListener(itemClickListener);
        mergeAdapter.addAdapter(searchAdapter);
        sectionAdapters.add(searchAdapter);

        // load data
        for (int i = 0; i < rawSections.size(); i++) {
            HomeSection data = rawSections.get(i);
            AppListAdapter adapter = new AppListAdapter(getActivity());
            adapter.setActionListener(this);
            adapter.setOnItemClickListener(itemClickListener);

            // The final section is remembered for paging and is filled with all its apps rather
            // than a preview.
            boolean isLast = (i == rawSections.size() - 1);
            if (isLast) {
                this.lastSection = data;
                this.lastSectionAdapter = adapter;
            }

            fillSection(adapter, data, isLast);

            mergeAdapter.addAdapter(adapter);
            sectionAdapters.add(adapter);
        }
    }

    private void loadHomeData(final boolean silent) {
        // A silent load leaves the current list on screen; a normal load swaps in the placeholder
        // first.
        if (!silent) {
            setLoadingVisible(true, R.string.torsazo_store_loading);
        }

        ApiManager.sendFragmentRequest(this, new HomeStoreRequest(), new ApiRequest.ResponseListener<HomeStoreResponse>() {
            @Override
            public void onSuccess(HomeStoreResponse response, boolean isAttached) {
                if (!isAttached) {
                    return;
                }

                // A failed or empty response shows the error view with a retry, except during a
                // silent refresh.
                if (!response.isSuccess() || CollectionUtil.isEmpty(response.data)) {
                    // A silent refresh keeps the sections built from saved data, as in onError.
                    if (silent) {
                        return;
                    }
                    showErrorView(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                loadHomeData(silent);
                                SearchAppUtil.refreshHotQueriesIfEmpty(getActivity());
                            }
                        }
                    });
                    return;
                }

                // Columns are ordered by descending priority, so right minus left puts priority 5
                // before 2.
                Collections.sort(response.data, new Comparator() {
                    @Override
                    public int compare(Object obj1, Object obj2) {
                        return compareColumns((AppColumn) obj1, (AppColumn) obj2);
                    }

                    public int compareColumns(AppColumn left, AppColumn right) {
                        return right.priority - left.priority;
                    }
                });

                // Serialised before building, and written to SettingsPrefs only after the list has
                // been rebuilt and shown.
                String newData = JsonUtil.toJson(response.data);
                AppStateManager.getInstance().setCategories(response.data);

                buildSections();

                hideLoading();

                // save data
                SettingsPrefs.setLastLoadHomeData(newData);
                // The load time is stored as elapsedRealtime, counted since boot, not as
                // wall-clock time.
                SettingsPrefs.setLastLoadDataTime(SystemClock.elapsedRealtime());

                SearchAppUtil.refreshHotQueriesIfEmpty(getActivity());
                LaunchImageUtil.fetchLaunchImage(getActivity());
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                // Errors during a silent refresh are not shown, leaving the list built from saved
                // data.
                if (!silent) {
                    showErrorView(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                loadHomeData(silent);
                                SearchAppUtil.refreshHotQueriesIfEmpty(getActivity());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds one section's rows from its sectionType and replaces the adapter's items with them; a
     * plain section with no apps returns early and leaves the adapter unchanged.
     */
    private void fillSection(AppListAdapter adapter, HomeSection section, boolean isLast) {
        List<ListItem> items = new ArrayList<>();

        // A banner section becomes one row of type 14, and only when it has content.
        if ("homepage_banner".equals(section.sectionType)) {
            if (!CollectionUtil.isEmpty(section.getContentList())) {
                items.add(new ListItem(14, null, section));
            }
        } else if ("homepage".equals(section.sectionType)) {
            List<ContentItem> contentItems = section.getContentList();
            if (!CollectionUtil.isEmpty(contentItems)) {
                for (int i = 0; i < contentItems.size(); i++) {
                    // Each homepage content item is cast to AppItem and becomes a type 21 row
                    // whose contentType is the app's itemStyle.
                    AppItem appItem = (AppItem) contentItems.get(i);
                    ListItem item = new ListItem(21, appItem, section);
                    item.contentType = appItem.app.itemStyle;
                    items.add(item);
                }
            }
        } else {
            List<AppItem> apps = section.getAppItems();
            if (CollectionUtil.isEmpty(apps)) {
                return;
            }

            // Other sections start with a type 12 header row that opens the section.
            items.add(new ListItem(12, null, section));

            // add app items, at most 5 unless this is the last section
            int count = 5;
            AppItem lastItem = null;
            // For a section that is not last, at most the first 5 apps are added, and the loop
            // stops at the first banner app, which is kept aside. With 8 apps and a banner at
            // index 6, the rows are: header, apps 0 to 4, the type 4 row, then app 6.
            for (int i = 0; i < apps.size(); i++) {
                AppItem item = apps.get(i);
                if (section.containsBannerApp(item.app) && !isLast) {
                    lastItem = item;
                    break;
                }

                if (i < count || isLast) {
                    items.add(createAppItem(item, section));
                }
            }

            // A remaining count under 10 marks the section as having nothing more to load.
            if (section.getRemainingCount() < 10) {
                section.state = HomeSection.STATE_COMPLETED;
            }

            // Sections that are not last get a type 4 row, which opens the whole section; the
            // banner app held back goes after it.
            if (!isLast) {
                ListItem listItem = new ListItem(4, null, section);
                items.add(listItem);
            }

            if (lastItem != null && !isLast) {
                items.add(createAppItem(lastItem, section));
            }

            // The end row appears only on the last, completed section, since only that one pages.
            if (isLast && section.state == HomeSection.STATE_COMPLETED) {
                items.add(new ListItem(6, null, section));
            }
        }
        adapter.setItems(items);
    }

    private ListItem createAppItem(AppItem app, HomeSection section) {
        int type;
        // Banner apps take their row type from BannerUtil, watch face apps use 20, and all others
        // use 3. Only a type 21 row copies the app's itemStyle into contentType.
        if (section.containsBannerApp(app.app)) {
            type = BannerUtil.getBannerType(app.app);
        } else if (AppUtil.isWatchfaceCategory(app.app)) {
            type = 20;
        } else {
            type = 3;
        }
        ListItem item = new ListItem(type, app, section);
        if (21 == type) {
            item.contentType = app.app.itemStyle;
        }
        return item;
    }

    @Override
    protected void setLoadingVisible(boolean visible, int message) {
        // Showing the loading state also hides any error view and the list, so only the
        // placeholder is visible.
        super.setLoadingVisible(visible, message);

        hideErrorView();
        recyclerView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        // Makes the list the current view, hides the error view and the placeholder, and shows the
        // list.
        setView(recyclerView);

        hideErrorView();
        placeholderView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showErrorView(View.OnClickListener retryListener) {
        if (errorView == null) {
            // The stub is inflated once; later errors reuse the view and replace its retry
            // listener with the new one.
            errorView = errorStub.inflate();
        }
        setView(errorView);

        errorView.setVisibility(View.VISIBLE);
        errorView.findViewById(R.id.retry_ll).setOnClickListener(retryListener);
    }

    private void hideErrorView() {
        // Only hides the error view if it has been inflated and is visible.
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAppAdded(AppItem app) {
        // Before sections are built there is nothing to update; afterwards every adapter, the
        // search adapter included, receives the changed app.
        if (CollectionUtil.isEmpty(sectionAdapters)) {
            return;
        }

        for (AppListAdapter adapter : sectionAdapters) {
            adapter.updateAppStatus(app);
        }
    }

    @Override
    public void onAppProgress(AppItem app) {
        // Progress updates fan out to every section adapter in the same way as added apps.
        if (CollectionUtil.isEmpty(sectionAdapters)) {
            return;
        }

        for (AppListAdapter adapter : sectionAdapters) {
            adapter.updateAppStatus(app);
        }
    }

    @Override
    public void onAppStatusChanged(AppItem app, String errMsg) {
        // errMsg is not used here; only the app's status is pushed to each adapter.
        if (CollectionUtil.isEmpty(sectionAdapters)) {
            return;
        }

        for (AppListAdapter adapter : sectionAdapters) {
            adapter.updateAppStatus(app);
        }
    }

    private AppListAdapter.OnItemClickListener itemClickListener
            = new AppListAdapter.OnItemClickListener() {
        @Override
        public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem item) {
            // The search row opens search, a section header or the section's type 4 row opens the
            // section from item.info, and any other row that passes isSectionType opens that app's
            // detail.
            if (item.isType1()) {
                SearchAppUtil.openSearch(HomeFragment2.this);
            } else if (item.isType12() || item.isType4()) {
                openSection(item.info);
            } else if (item.isSectionType()) {
                openAppDetail(item);
            }
        }
    };
}
