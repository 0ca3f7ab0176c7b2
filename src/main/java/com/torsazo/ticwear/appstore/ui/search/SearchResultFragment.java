/*
 * Shows search results for one key in a two-column grid built from three AppListAdapters (header,
 * results, recommendations) joined in one RecyclerViewMergeAdapter. loadPage requests pages of 10
 * results. On success it appends to appSection, fills recommendSection once, then buildAdapters
 * rebuilds all three adapters from the two sections. A show-more item triggers the next page, and
 * a search item reopens SearchActivity, whose result opens a section or pushes a fresh result
 * fragment. From onViewCreated to onDestroyView the fragment listens to MainController so app
 * status changes reach every adapter.
 */
package com.torsazo.ticwear.appstore.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.wearable.view.RecyclerViewMergeAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.track.Properties;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.net.api.SearchRequest;
import com.torsazo.ticwear.appstore.net.api.SearchResponse;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.sublist.SubListFragment;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ScreenUtils;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends AppListFragment implements MainController.AppListener {

    /**
     * Outlives the view: it is created only when null, and loadInitialPage treats a non-empty list
     * as results already loaded.
     */
    private List<AppListAdapter> adapters;
    private RotaryRecycleView resultList;
    private View loadingView;
    private ViewStub errorStub;
    private View errorView;
    private RecyclerViewMergeAdapter mergeAdapter;
    private AppListAdapter resultAdapter;
    /**
     * Accumulates result apps across pages; its size drives the next page number and its state
     * drives the show-more item.
     */
    private HomeSection appSection;
    private HomeSection recommendSection;
    private String searchKey;

    /**
     * Shared by all three adapters, so one listener decides per item type: isType34 reopens
     * search, section-type items open detail, isType28 loads the next page.
     */
    private AppListAdapter.OnItemClickListener itemClickListener = new AppListAdapter.OnItemClickListener() {
        @Override
        public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem item) {
            if (item.isType34()) {
                SearchAppUtil.openSearch(SearchResultFragment.this);
            } else if (item.isSectionType()) {
                openAppDetail(item);
            } else if (item.isType28()) {
                // isType28 is the trailing item fillAppSection adds while results are not
                // completed.
                trackPageEvent("show_more", item.info.sectionType, null);
                loadPage(true);
            }
        }
    };

    /**
     * The only way to set the search key; onCreate reads it from arguments without a null check.
     */
    public static SearchResultFragment newInstance(String searchKey) {
        Bundle args = new Bundle();
        args.putString("search_key", searchKey);

        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 重新搜索后，打开新的结果页
        if (1024 == requestCode && resultCode == Activity.RESULT_OK
            && data != null) {
            // The query is either free text or a section type, depending on search_type.
            String query = data.getStringExtra("search_apps");
            if ("search_type_section".equals(data.getStringExtra("search_type"))) {
                // A section type with no matching category does nothing.
                HomeSection section = AppStateManager.getInstance().getCategoryByType(query);
                if (section != null) {
                    openSection(section);
                }
            } else {
                // Text searches are logged and open a new result fragment rather than reloading
                // this one, so this fragment's pages stay intact.
                Properties properties = new Properties();
                properties.putProperty("keyword", query);
                StoreLogTracker.getInstance().trackAction("search",
                    "other", properties);
                SearchResultFragment resultFragment = SearchResultFragment.newInstance(query);
                ((MainActivity) getActivity()).showFragmentInternal(resultFragment, null, true);
            }
        }
    }

    private void openSection(HomeSection section) {
        // Watch-face sections switch tabs only in release builds; in other builds they fall
        // through to a SubListFragment like any section.
        if ("watchface".equals(section.sectionType) || "watchface_area"
            .equals(section.sectionType)) {
            if (AppUtil.isReleaseBuild()) {
                ((MainActivity) getActivity()).selectTab("watch_face");
                return;
            }
        }

        SubListFragment fragment = SubListFragment
            .newInstance(section.getSectionType(), section.getTitle());
        ((MainActivity) getActivity()).showFragment(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchKey = getArguments().getString("search_key");
        // New sections per fragment instance, so paging starts from zero for each instance.
        appSection = new HomeSection();
        recommendSection = new HomeSection();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_search_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        loadInitialPage();
        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    private void bindViews(View view) {
        loadingView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) view.findViewById(R.id.error_stub);
        resultList = (RotaryRecycleView) view.findViewById(R.id.recyclerView);
        // Bottom padding is screen height times the fraction resource; for example a 400 px screen
        // with 0.25 gives 100 px.
        int padding = (int) (ScreenUtils.getScreenHeight(AppStoreApplication.getInstance()) * getResources()
            .getFraction(R.fraction.search_result_list_padding_bottom, 1, 1));
        resultList.setPadding(0, 0, 0, padding);

        resultList.setOnSlideTouchListener(this);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        // Maps the global position to its child adapter and child position; only isType41 items
        // (recommendations) take half the row, everything else spans both columns.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                ListItem item = ((AppListAdapter) mergeAdapter.getAdapterForPosition(position))
                    .getItem(mergeAdapter.getChildPosition(position));
                if (item != null && item.isType41()) {
                    return 1;
                }
                return 2;
            }
        });
        resultList.setLayoutManager(layoutManager);

        // Created only when missing so results survive view recreation and are not fetched again.
        if (adapters == null) {
            adapters = new ArrayList<>();
        }
        if (mergeAdapter == null) {
            mergeAdapter = new RecyclerViewMergeAdapter();
        }
        resultList.setAdapter(mergeAdapter);
    }

    private void loadInitialPage() {
        // When adapters already hold results, the list is shown at once instead of sending a new
        // request.
        if (!CollectionUtil.isEmpty(adapters)) {
            hideLoading();
        } else {
            loadPage(false);
        }
    }

    private void loadPage(final boolean append) {
        appSection.state = HomeSection.STATE_LOADING;
        // For an append, the last result item, the show-more item, is swapped for a loading item;
        // this relies on show-more being last, as fillAppSection places it.
        if (append && resultAdapter != null) {
            resultAdapter.removeItem(resultAdapter.getItemCount() - 1);
            resultAdapter.addItem(new ListItem(5, null, appSection));
        }
        if (!append) {
            // The override below ignores its arguments: it hides the list and error and shows the
            // loading view.
            setLoadingVisible(false, -1);
        }

        SearchRequest request = new SearchRequest();
        request.setKey(searchKey);
        // The page number is 1-based and derived from items held: 0 items gives page 1, 20 items
        // gives page 3.
        request.setStart(appSection.size() / 10 + 1);
        request.setSize(10);
        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<SearchResponse>() {
            @Override
            public void onSuccess(SearchResponse response, boolean isAttached) {
                // Only deliveries to an attached page touch views; others return before any
                // state change, leaving the state at 1.
                if (!isAttached) {
                    return;
                }
                appSection.state = HomeSection.STATE_NORMAL;
                // Removes the loading item added before the request.
                if (append) {
                    resultAdapter.removeItem(resultAdapter.getItemCount() - 1);
                }
                // A failed response shows the error view; the retry tap reloads only when the
                // network is available, otherwise it does nothing.
                if (!response.isSuccess()) {
                    showError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                loadPage(append);
                            }
                        }
                    });
                    return;
                }

                if (response.data != null) {
                    if (!CollectionUtil.isEmpty(response.data.appListItems)) {
                        AppUtil.sortByOrder(response.data.appListItems);
                        appSection.addAll(AppStateConverter.getInstance()
                            .convertAll(response.data.appListItems));
                        // Fewer than 10 items means the last page; exactly 10 leaves the state
                        // open, and an empty next page then marks it completed below.
                        if (response.data.appListItems.size() < 10) {
                            appSection.state = HomeSection.STATE_COMPLETED;
                        }
                    } else {
                        appSection.state = HomeSection.STATE_COMPLETED;
                    }

                    // State 2 marks the recommendations as taken; later pages don't add them again.
                    if (recommendSection.state != HomeSection.STATE_COMPLETED && !CollectionUtil.isEmpty(response.data.recommendAppList)) {
                        AppUtil.sortByOrder(response.data.recommendAppList);
                        recommendSection.state = HomeSection.STATE_COMPLETED;
                        recommendSection.addAll(AppStateConverter.getInstance()
                            .convertAll(response.data.recommendAppList));
                    }
                }
                // All adapters are rebuilt from the sections rather than updated in place, so the
                // new page and its show-more state appear together.
                buildAdapters();
                hideLoading();
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                if (!isAttached) {
                    return;
                }
                // Retry repeats the same append flag the failed request used.
                showError(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            loadPage(append);
                        }
                    }
                });
            }
        });
    }

    private void buildAdapters() {
        // Old adapters are removed from the merge adapter before the list is cleared so no stale
        // adapter stays merged.
        if (!CollectionUtil.isEmpty(adapters)) {
            for (AppListAdapter adapter : adapters) {
                mergeAdapter.removeAdapter(adapter);
            }
            adapters.clear();
        }

        AppListAdapter headerAdapter = new AppListAdapter(getActivity());
        adapters.add(headerAdapter);
        mergeAdapter.addAdapter(headerAdapter);
        headerAdapter.setOnItemClickListener(itemClickListener);
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(7, getString(R.string.search_normal_title)));
        // With no results at all, an empty-result note follows the title; recommendations can
        // still appear below it.
        if (appSection.size() <= 0) {
            items.add(new ListItem(8, getString(R.string.search_empty_bottom)));
        }
        headerAdapter.setItems(items);

        // search result
        resultAdapter = new AppListAdapter(getActivity());
        adapters.add(resultAdapter);
        mergeAdapter.addAdapter(resultAdapter);
        resultAdapter.setActionListener(this);
        resultAdapter.setOnItemClickListener(itemClickListener);
        fillAppSection(resultAdapter);


        // search recommend
        AppListAdapter recommendAdapter = new AppListAdapter(getActivity());
        adapters.add(recommendAdapter);
        mergeAdapter.addAdapter(recommendAdapter);
        recommendAdapter.setActionListener(this);
        recommendAdapter.setOnItemClickListener(itemClickListener);
        fillRecommendSection(recommendAdapter);
    }

    private void fillAppSection(AppListAdapter adapter) {
        // No results leaves this adapter with no items, so it takes no rows.
        if (appSection.size() <= 0) {
            return;
        }
        List<ListItem> items = new ArrayList<ListItem>();
        List<AppItem> appItems = appSection.getAppItems();
        for (AppItem item : appItems) {
            items.add(new ListItem(40, item, appSection));
        }
        // Show-more is added while the section is not completed.
        if (HomeSection.STATE_COMPLETED != appSection.state) {
            items.add(new ListItem(28, null, appSection));
        }
        adapter.setItems(items);
    }

    private void fillRecommendSection(AppListAdapter adapter) {
        if (recommendSection.size() <= 0) {
            return;
        }
        List<ListItem> items = new ArrayList<ListItem>();
        // A header item precedes the recommended apps, which use type 41 and so sit two per row.
        items.add(new ListItem(36, getString(R.string.filter_recommend)));
        List<AppItem> appItems = recommendSection.getAppItems();
        for (AppItem item : appItems) {
            items.add(new ListItem(41, item, recommendSection));
        }
        adapter.setItems(items);
    }

    @Override
    protected void setLoadingVisible(boolean show, int messageId) {
        super.setLoadingVisible(show, messageId);
        hideError();
        resultList.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        hideError();
        loadingView.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE);
        setView(resultList);
    }

    private void showError(View.OnClickListener listener) {
        loadingView.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        // The stub is inflated once; later errors reuse the same view.
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        // The retry listener is replaced on each error, so it always carries the latest request's
        // append flag.
        errorView.findViewById(R.id.retry_ll).setOnClickListener(listener);
        setView(errorView);
    }

    private void hideError() {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAppAdded(AppItem item) {
        // Before the first buildAdapters there is nothing to update; after it, each adapter
        // receives the item.
        if (CollectionUtil.isEmpty(adapters)) {
            return;
        }

        for (AppListAdapter adapter : adapters) {
            adapter.updateAppStatus(item);
        }
    }

    @Override
    public void onAppProgress(AppItem item) {
        if (CollectionUtil.isEmpty(adapters)) {
            return;
        }

        for (AppListAdapter adapter : adapters) {
            adapter.updateAppStatus(item);
        }
    }

    @Override
    public void onAppStatusChanged(AppItem item, String errMsg) {
        if (CollectionUtil.isEmpty(adapters)) {
            return;
        }

        for (AppListAdapter adapter : adapters) {
            adapter.updateAppStatus(item);
        }
    }

    @Override
    public String getPageName() {
        return "search_result";
    }
}
