/*
 * Displays the watch-face store home as a grid list built from sections, each drawn by its own
 * list adapter, with all adapters joined in one merge adapter. Section data comes from one of
 * three sources: a locally built topic list in retail mode, JSON cached by the last successful
 * load, or a home request whose sorted result replaces the list and refreshes that cache. Each
 * rebuild puts a filter entry first, then banner sections or column sections framed by a title and
 * a footer item. Clicks are routed to other pages by item type. App add, progress and status
 * callbacks from the main controller are passed to every section adapter.
 */
package com.torsazo.ticwear.appstore.ui.watchface;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.RecyclerViewMergeAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppColumn;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.HomeRequest;
import com.torsazo.ticwear.appstore.net.api.HomeResponse;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.filter.FilterHomeFragment;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.ScrollPositionListener;
import com.torsazo.ticwear.appstore.ui.sublist.SubListFragment;
import com.torsazo.ticwear.appstore.utils.AppConfig;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.appstore.utils.SectionProvider;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registered with MainController as an app listener while its view exists. Sections are read back
 * from AppStateManager rather than held here.
 */
public class WatchFaceFragment extends AppListFragment implements MainController.AppListener {
    private ViewStub errorStub;
    private View placeholderView;
    private RotaryRecycleView recyclerView;
    /**
     * Created once per fragment instance and kept when the view is recreated, so a new view reuses
     * the adapters already built.
     */
    private RecyclerViewMergeAdapter mergeAdapter;
    /**
     * Adapters currently in the merge adapter, in display order with the filter adapter first.
     * buildSectionAdapters keeps this list in step with the merge adapter.
     */
    private List<AppListAdapter> sectionAdapters;
    /**
     * Inflated from errorStub on the first error and reset to null whenever a new view is built.
     */
    private View retryView;
    /**
     * Shared by every section adapter. It checks the clicked item's type in the order below, so an
     * item that matches an earlier test never reaches a later branch.
     */
    private AppListAdapter.OnItemClickListener itemClickListener = new AppListAdapter.OnItemClickListener() {
        @Override
        public void OnItemClick(final AppListAdapter adapter, final AppViewHolder vh, final ListItem item) {
            // Type 33 is the single item of the filter adapter that buildSectionAdapters adds
            // first.
            if (item.isType33()) {
                ((MainActivity) getActivity()).showFragment(FilterHomeFragment.newInstance());
            } else if (item.isSectionType()) {
                openAppDetail(item);
            } else if (item.isType15()) {
                ((MainActivity) getActivity()).showFragment(BannerHistoryFragment.newInstance());
            } else if (item.isType27() || item.isType28()) {
                // Both the section title (27) and the footer (28) open the full list for the
                // section. Only the footer records a show_more event with the section type.
                openSectionPage(item.info);
                if (item.isType28()) {
                    trackPageEvent("show_more", item.info.sectionType, null);
                }
            } else if (item.isType23() || item.isType24() || item.isType25()) {
                ((MainActivity) getActivity()).showFragment(BannerDetailFragment.newInstance(item.getAppEntity().app.bannerId));
            }
        }
    };

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_watchface, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run before loadContent, because loading builds adapters into mergeAdapter
        // and toggles the views that initViews finds.
        initViews(view);
        loadContent();
        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view goes keeps app callbacks from reaching adapters of a
        // destroyed view. Auto scrolling in each adapter is stopped as well.
        MainController.getInstance()
                .removeListener(this);

        if (!CollectionUtil.isEmpty(sectionAdapters)) {
            for (AppListAdapter adapter : sectionAdapters) {
                adapter.stopAutoScroll();
            }
        }
        super.onDestroyView();
    }

    /**
     * Binds the views of a freshly inflated layout and attaches the grid, the spacing, the adapter
     * and the scroll listener. The adapter objects themselves are reused if they already exist.
     */
    private void initViews(View v) {
        placeholderView = v.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) v.findViewById(R.id.error_stub);
        // Any retry view from a previous layout belongs to the old hierarchy, so it is dropped and
        // will be inflated again from the new stub.
        retryView = null;
        recyclerView = (RotaryRecycleView) v.findViewById(R.id.recyclerView);
        recyclerView.setOnSlideTouchListener(this);

        // Six is the smallest span count that rows of two and rows of three both divide evenly.
        // Anything that is not a column item, including a null item, fills the whole row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 6);
        // two-column items take half a row, three-column items a third
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The merged position is mapped first to its section adapter and then to the
                // position inside that adapter, because items are looked up per section.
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

        recyclerView.addItemDecoration(new SpacingDecoration(getActivity()));

        recyclerView.setLayoutManager(gridLayoutManager);

        if (sectionAdapters == null) {
            sectionAdapters = new ArrayList<>();
        }

        if (mergeAdapter == null) {
            mergeAdapter = new RecyclerViewMergeAdapter();
        }

        recyclerView.setAdapter(mergeAdapter);
        recyclerView.addOnScrollListener(new ScrollPositionListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The page indicator shows only while the list is idle and is hidden while it is
                // dragged or settling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ((MainActivity) getActivity()).showPageIndicator();
                } else {
                    ((MainActivity) getActivity()).hidePageIndicator();
                }
            }

            @Override
            protected void onPositionChanged(final RecyclerView recyclerView, final int oldPosition, final int position, final int dy) {
                super.onPositionChanged(recyclerView, oldPosition, position, dy);
            }
        });
    }

    /**
     * Chooses a data source. The first branch covers a recreated view, where the adapters survive
     * and only the loading state needs clearing.
     */
    private void loadContent() {
        if (!CollectionUtil.isEmpty(sectionAdapters)) {
            hideLoading();
        } else {
            // In retail mode, topic sections are built locally and marked ready instead
            // of being fetched.
            if (AppStateManager.getInstance().isRetailMode()) {
                // The sections are stored in AppStateManager first because buildSectionAdapters
                // reads them from there.
                AppStateManager.getInstance().setRecommendCategories(SectionProvider.getTopicSections());
                SectionProvider.markAllReady(AppStateManager.getInstance().getRecommendCategories());
                buildSectionAdapters();
                hideLoading();
            } else if (AppStateManager.getInstance().isReloadNeeded()) {
                fetchHomeData(false);
            } else {
                // Cached JSON from the last successful load is shown at once. The refresh then
                // runs with cacheShown, so it neither shows the loading placeholder nor replaces
                // the list with the retry view on error.
                String lastLoadString = SettingsPrefs.getLastLoadWatchfaceData();
                // An absent or empty cache falls through to a normal load with the placeholder.
                if (!TextUtils.isEmpty(lastLoadString)) {
                    List<AppColumn> sections = JsonUtil.parseJsonArray(lastLoadString, AppColumn.class);
                    AppStateManager.getInstance().setRecommendCategories(sections);
                    buildSectionAdapters();
                    hideLoading();
                    fetchHomeData(true);
                } else {
                    fetchHomeData(false);
                }
            }
        }
    }

    /**
     * A null section does nothing. Otherwise the sublist page opens with the section's type and
     * title.
     */
    private void openSectionPage(HomeSection section) {
        if (section == null) {
            return;
        }
        SubListFragment fragment = SubListFragment.newInstance(section.getSectionType(), section.getTitle(), true);
        ((MainActivity) getActivity()).showFragment(fragment);
    }

    /**
     * cacheShown is true only when cached sections are already on screen. When it is false, the
     * placeholder is shown first, and a failed or empty reply replaces the list with the retry
     * view. The flag is carried unchanged into retry clicks.
     */
    private void fetchHomeData(final boolean cacheShown) {
        if (!cacheShown) {
            setLoadingVisible(false, -1);
        }
        HomeRequest request = new HomeRequest();
        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<HomeResponse>() {
            @Override
            public void onSuccess(HomeResponse response, boolean isAttached) {
                // Callbacks that arrive after the page is detached are ignored.
                if (!isAttached) {
                    return;
                }
                // A background refresh behind cached content takes only a successful reply with
                // sections; a failed or empty one leaves the cached content as it is.
                if (response.isSuccess() && !CollectionUtil.isEmpty(response.data)) {
                    // Sections are ordered by descending priority before adapters are built from
                    // them.
                    Collections.sort(response.data, new Comparator() {
                        // Returns second minus first. For priorities 3 and 7, comparing 3 against
                        // 7 gives 4, so the section with priority 7 sorts first.
                        public int comparePriority(AppColumn first, AppColumn second) {
                            return second.priority - first.priority;
                        }

                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return comparePriority((AppColumn) lhs, (AppColumn) rhs);
                        }
                    });
                    // Stored before rebuilding, since buildSectionAdapters reads the sections back
                    // from AppStateManager.
                    AppStateManager.getInstance().setRecommendCategories(response.data);
                    buildSectionAdapters();
                    hideLoading();

                    // The serialized sections saved here are what loadContent reads as its cache
                    // on a later load.
                    SettingsPrefs.setLastLoadWatchfaceApiLevel("V3");
                    SettingsPrefs.setLastLoadWatchfaceData(JsonUtil.toJson(response.data));
                    if (!CollectionUtil.isEmpty(response.data)) {
                        StoreLogTracker.getInstance()
                                .trackAction("watchface_homepage_impression", "other", StoreLogTracker.categoriesParams(response.data));
                    }
                } else if (!cacheShown) {
                    // Shown only for a first load. Behind a cache, failures are silent.
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no network, a retry tap does nothing and the retry view stays
                            // up.
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                fetchHomeData(cacheShown);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                if (!isAttached) {
                    return;
                }
                // As with an unusable reply, an error shows the retry view only when no cache is
                // on screen.
                if (!cacheShown) {
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                fetchHomeData(cacheShown);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds the whole list from the sections in AppStateManager. Earlier adapters are discarded
     * so that a cache load followed by a network load does not show the sections twice.
     */
    private void buildSectionAdapters() {
        // Old adapters must leave the merge adapter before the list is cleared. Otherwise they
        // would stay on screen without being tracked.
        if (!CollectionUtil.isEmpty(sectionAdapters)) {
            for (AppListAdapter adapter : sectionAdapters) {
                mergeAdapter.removeAdapter(adapter);
            }
            sectionAdapters.clear();
        }

        List<HomeSection> recommendCategories = AppStateManager.getInstance().getRecommendCategories();

        // add filter section
        final AppListAdapter filterAdapter = new AppListAdapter(getActivity());
        filterAdapter.setActionListener(this);
        filterAdapter.setOnItemClickListener(itemClickListener);
        List<ListItem> filterItems = new ArrayList<>();
        // A single type 33 item, which the click listener turns into the filter page.
        filterItems.add(new ListItem(33));
        filterAdapter.setItems(filterItems);
        mergeAdapter.addAdapter(filterAdapter);
        sectionAdapters.add(filterAdapter);

        // One adapter is added per section, even when populateSection leaves it empty, so
        // sectionAdapters holds the section count plus one.
        for (int i = 0; i < recommendCategories.size(); i++) {
            HomeSection section = recommendCategories.get(i);
            final AppListAdapter adapter = new AppListAdapter(getActivity());
            adapter.setActionListener(this);
            adapter.setOnItemClickListener(itemClickListener);

            populateSection(adapter, section);

            mergeAdapter.addAdapter(adapter);
            sectionAdapters.add(adapter);
        }
    }


    /**
     * Fills one section's adapter. Banner sections hold only banner items; other sections hold a
     * title, up to a column-type limit of apps, and a footer.
     */
    private void populateSection(final AppListAdapter adapter, HomeSection section) {
        List<ListItem> sectionItems = new ArrayList<>();
        // Banner items whose style is missing or unknown are skipped.
        if ("top_banner".equals(section.sectionType) || "banner".equals(section.sectionType)) {
            List<AppItem> data = section.getAppItems();
            if (!CollectionUtil.isEmpty(data)) {
                for (int i = 0; i < data.size(); i++) {
                    AppItem item = data.get(i);
                    ListItem bannerItem = createBannerItem(item, section);
                    if (bannerItem != null) {
                        sectionItems.add(bannerItem);
                    }
                }
            }
            // Only top banners end with a type 15 item, which opens the banner history page when
            // clicked.
            if ("top_banner".equals(section.sectionType)) {
                sectionItems.add(new ListItem(15));
            }
        } else {
            List<AppItem> items = section.getAppItems();
            // A column section with no apps returns before setItems. Its adapter is left with no
            // items, and no title or footer is added.
            if (CollectionUtil.isEmpty(items)) {
                return;
            }

            ListItem title = new ListItem(27, null, section);
            // The title's selected flag marks grid sections (two or three column), as opposed to
            // single-column or unknown types.
            title.selected = "two_column".equals(section.columnType) || "three_column".equals(section.columnType);
            sectionItems.add(title);
            // Stops at the column limit. A two_column section with 12 apps adds indices 0 to 5,
            // which is six items filling three rows of two. If the section's column type is
            // unknown, every app yields null and is skipped, leaving just the title and footer.
            for (int i = 0; i < items.size() && i != getItemLimit(section); i++) {
                AppItem item = items.get(i);
                ListItem columnItem = createColumnItem(item, section);
                if (columnItem != null) {
                    sectionItems.add(columnItem);
                }
            }

            // Fewer than ten apps marks the section completed. This counts all apps received, not
            // just those shown.
            if (items.size() < 10) {
                section.state = HomeSection.STATE_COMPLETED;
            }
            sectionItems.add(new ListItem(28, null, section));
        }
        adapter.setItems(sectionItems);
    }


    /**
     * Maximum apps shown per column type. Unknown or null types fall back to 5, the same as single
     * column.
     */
    private int getItemLimit(HomeSection section) {
        if ("single_column".equals(section.columnType)) {
            return 5;
        } else if ("two_column".equals(section.columnType)) {
            return 6;
        } else if ("three_column".equals(section.columnType)) {
            return 9;
        } else {
            return 5;
        }
    }

    /**
     * Maps the app's banner style to item types 23 to 26. A null app, a null style or an unlisted
     * style gives null. The first check matters because a switch on a null string throws.
     */
    public ListItem createBannerItem(AppItem item, HomeSection section) {
        if (item.app == null || item.app.bannerStyle == null) {
            return null;
        }
        int itemType = -1;
        switch (item.app.bannerStyle) {
            case "topic_banner":
                itemType = 23;
                break;
            case "pattern_banner":
                itemType = 24;
                break;
            case "gif_banner":
                itemType = 25;
                break;
            case "app_banner":
                itemType = 26;
                break;
        }
        if (itemType != -1) {
            return new ListItem(itemType, item, section);
        }
        return null;
    }

    /**
     * Maps the column type to item type 29, 30 or 31. Any other type, including null, gives null.
     */
    private ListItem createColumnItem(AppItem item, HomeSection section) {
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
            return new ListItem(type, item, section);
        }
        return null;
    }

    /**
     * Whatever the arguments, after the base handling the retry view and the list are hidden and
     * the placeholder is shown.
     */
    @Override
    protected void setLoadingVisible(final boolean visible, final int messageId) {
        super.setLoadingVisible(visible, messageId);
        hideRetry();
        recyclerView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the list and hides both the placeholder and any visible retry view.
     */
    @Override
    protected void hideLoading() {
        setView(recyclerView);
        hideRetry();
        placeholderView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * A ViewStub can be inflated only once, so the inflated view is kept and reused. The click
     * listener is replaced on each call.
     */
    private void showRetry(View.OnClickListener listener) {
        if (retryView == null) {
            retryView = errorStub.inflate();
        }
        setView(retryView);
        retryView.setVisibility(View.VISIBLE);
        retryView.findViewById(R.id.retry_ll)
                .setOnClickListener(listener);
    }

    private void hideRetry() {
        if (retryView != null && retryView.getVisibility() == View.VISIBLE) {
            retryView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAppAdded(final AppItem appItem) {
        updateAppInSections(appItem);
    }

    @Override
    public void onAppProgress(final AppItem appItem) {
        updateAppInSections(appItem);
    }

    @Override
    public void onAppStatusChanged(final AppItem appItem, final String errMsg) {
        updateAppInSections(appItem);
    }

    /**
     * Each section adapter receives the update. When there are no adapters, nothing happens.
     */
    private void updateAppInSections(final AppItem appItem) {
        if (CollectionUtil.isEmpty(sectionAdapters)) {
            return;
        }
        for (AppListAdapter adapter : sectionAdapters) {
            adapter.updateAppStatus(appItem);

        }
    }

    @Override
    public String getPageName() {
        return "watch_face";
    }


    public static WatchFaceFragment newInstance() {
        return new WatchFaceFragment();
    }

    /**
     * An inner class so it can read the fragment's mergeAdapter. Only two-column items (type 30)
     * get offsets.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        Context context;

        public SpacingDecoration(Context context) {
            this.context = context;
        }

        /**
         * Each offset is the padding dimension in pixels, scaled by AppConfig.screenDensity.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            AppListAdapter adapter = (AppListAdapter) mergeAdapter.getAdapterForPosition(position);
            int sectionPosition = mergeAdapter.getChildPosition(position);
            ListItem item = adapter.getItem(sectionPosition);
            if (item != null) {
                if (item.isType30()) {
                    // Position 0 of a column section is its title, so two-column apps sit at
                    // positions 1 to 6 in rows (1,2), (3,4) and (5,6). The first row gets top
                    // padding, and the last row, positions 5 and 6, gets bottom padding.
                    if (sectionPosition > 0 && sectionPosition < 3) {
                        outRect.top = (int) (AppConfig.screenDensity * context.getResources()
                                .getDimensionPixelSize(R.dimen.wear_default_padding));
                    } else if (sectionPosition > 4 && sectionPosition < 7) {
                        outRect.bottom = (int) (AppConfig.screenDensity * context.getResources()
                                .getDimensionPixelSize(R.dimen.wear_default_padding));
                    }
                    // Odd positions start a row and get a left margin; even ones end it and get a
                    // right margin. For example, position 3 gets a left margin and position 4 a
                    // right margin.
                    if (sectionPosition % 2 == 1) {
                        outRect.left = (int) (AppConfig.screenDensity * context.getResources()
                                .getDimensionPixelSize(R.dimen.wear_two_column_left_right_margin));
                    } else if (sectionPosition % 2 == 0) {
                        outRect.right = (int) (AppConfig.screenDensity * context.getResources()
                                .getDimensionPixelSize(R.dimen.wear_two_column_left_right_margin));
                    }
                }
            }
        }
    }
}
