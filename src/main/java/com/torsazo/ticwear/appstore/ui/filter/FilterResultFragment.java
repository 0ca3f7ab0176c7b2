/*
 * Shows the apps that match a set of filter names or ids, loaded ten per page, followed by a block
 * of recommended apps taken once. onCreate reads the lists from the arguments. onViewCreated
 * builds the views, starts loading and registers with MainController, and onDestroyView
 * unregisters. requestPage sends a FilterSublistRequest and appends results into loadedSection and
 * recommendSection. rebuildAdapters then replaces every child of the merge adapter with a content
 * adapter (or a single type 8 row when nothing matched) followed by a recommendation adapter.
 * Tapping the type 28 row fetches the next page, and MainController callbacks push app status to
 * every child adapter.
 */
package com.torsazo.ticwear.appstore.ui.filter;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.wearable.view.RecyclerViewMergeAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.utils.ScreenUtils;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.net.api.FilterSublistRequest;
import com.torsazo.ticwear.appstore.net.api.FilterSublistResponse;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class FilterResultFragment extends AppListFragment implements MainController.AppListener {
    private List<String> filterNames;
    private List<String> filterIds;

    /**
     * Both lists are cast to ArrayList, so callers must pass an ArrayList or null; any other List
     * implementation fails here with a ClassCastException.
     */
    public static FilterResultFragment newInstance(List<String> filterName, List<String> filterIds) {
        FilterResultFragment f = new FilterResultFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("filter_names", (ArrayList<String>) filterName);
        bundle.putStringArrayList("filter_ids", (ArrayList<String>) filterIds);
        f.setArguments(bundle);
        return f;
    }

    private RotaryRecycleView recyclerView;
    private View placeholderView;
    private ViewStub errorStub;
    private View errorView;
    private View filterCountView;

    private RecyclerViewMergeAdapter mergeAdapter;
    private List<AppListAdapter> adapters;
    private AppListAdapter contentAdapter;

    private HomeSection recommendSection;
    private HomeSection loadedSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            if (getArguments().containsKey("filter_names")) {
                filterNames = getArguments().getStringArrayList("filter_names");
            }
            if (getArguments().containsKey("filter_ids")) {
                filterIds = getArguments().getStringArrayList("filter_ids");
            }
        }
        // Both sections are created once per fragment instance rather than per view, so loaded
        // pages and recommendations survive a view being destroyed and recreated.
        loadedSection = new HomeSection();
        recommendSection = new HomeSection();
    }

    @Override
    public String getPageName() {
        return "filter_result";
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_filter_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        loadContent();

        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    private void initViews(View view) {
        filterCountView = view.findViewById(R.id.filter_count);

        placeholderView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) view.findViewById(R.id.error_stub);

        recyclerView = (RotaryRecycleView) view.findViewById(R.id.recyclerView);
        // Padding is a fraction of the screen height; for example, a 400 px screen with a fraction
        // of 0.1 gives 40 px.
        int topPadding = (int) (ScreenUtils.getScreenHeight(AppStoreApplication.getInstance())
                * getResources().getFraction(R.fraction.filter_result_list_padding_top, 1, 1));
        int bottomPadding = (int) (ScreenUtils.getScreenHeight(AppStoreApplication.getInstance())
                * getResources().getFraction(R.fraction.filter_result_list_padding_bottom, 1, 1));
        recyclerView.setPadding(0, topPadding, 0, bottomPadding);
        recyclerView.setOnSlideTouchListener(this);
        GridLayoutManager layoutManager = new GridLayoutManager(
                getActivity(), 2);
        // The grid has two spans. Type 41 rows take one span each, so recommendations sit two per
        // row, and every other row spans the full width. A merged position is first mapped to its
        // child adapter and local index, which requires every child to be an AppListAdapter.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                AppListAdapter adapter = (AppListAdapter) mergeAdapter.getAdapterForPosition(position);
                ListItem item = adapter.getItem(mergeAdapter.getChildPosition(position));
                if (item != null && item.isType41()) {
                    return 1;
                }

                return 2;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // Adapters and the merge adapter are kept when the view is recreated, so loadContent can
        // show existing rows without a new request.
        if (adapters == null) {
            adapters = new ArrayList<>();
        }
        if (mergeAdapter == null) {
            mergeAdapter = new RecyclerViewMergeAdapter();
        }
        recyclerView.setAdapter(mergeAdapter);

        TextView filterCountTextView = (TextView) view.findViewById(R.id.filter_count_tv);
        // The count shows how many filters are applied; when both lists are non-empty, the id
        // count overwrites the name count.
        if (!CollectionUtil.isEmpty(filterNames)) {
            String filterCountTxt = "" + filterNames.size();
            filterCountTextView.setText(filterCountTxt);
        }
        if (!CollectionUtil.isEmpty(filterIds)) {
            String filterCountTxt = "" + filterIds.size();
            filterCountTextView.setText(filterCountTxt);
        }

        // Tapping the count bar closes this page, which returns to the filter selection.
        filterCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    private void loadContent() {
        // A non-empty adapter list means content was already built for an earlier view, so it is
        // shown directly. Otherwise the first page is requested.
        if (!CollectionUtil.isEmpty(adapters)) {
            hideLoading();
        } else {
            requestPage(false);
        }
    }

    private void requestPage(final boolean loadMore) {
        // 1: request in progress
        loadedSection.state = HomeSection.STATE_LOADING;

        // For a load-more, the last row is swapped for a type 5 row bound to loadedSection. When
        // the request comes from tapping the type 28 row, that last row is the type 28 row added
        // by addLoadedItems.
        if (loadMore && null != contentAdapter) {
            contentAdapter.removeItem(contentAdapter.getItemCount() -1);
            contentAdapter.addItem(new ListItem(5, null, loadedSection));
        }
        // Only the first page hides the list and count bar and shows the placeholder; a load-more
        // keeps the list visible.
        if (!loadMore) {
            setLoadingVisible(false, -1);
        }

        FilterSublistRequest request = new FilterSublistRequest();
        // The page number is derived from the items already held: 0 items gives page 1, 10 gives
        // 2, and 20 gives 3.
        request.start = loadedSection.size() / 10 + 1;
        request.size = 10;
        request.filterNameList = filterNames;
        request.filterIdList = filterIds;

        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<FilterSublistResponse>() {
            @Override
            public void onSuccess(FilterSublistResponse response, boolean isAttached) {
                // Only callbacks for an attached page are handled; all others are dropped without
                // touching state or views.
                if (!isAttached) {
                    return;
                }

                loadedSection.state = HomeSection.STATE_NORMAL;

                if (loadMore) {
                    // This removes the type 5 row added before the request, before any new rows
                    // are built.
                    contentAdapter.removeItem(contentAdapter.getItemCount() -1);
                }

                if (!response.isSuccess()) {
                    // Retry re-runs the same kind of request only when the network is available;
                    // otherwise the tap does nothing and the error view stays.
                    showError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                requestPage(loadMore);
                            }
                        }
                    });
                } else {
                    if (null != response.data) {
                        if (!CollectionUtil.isEmpty(response.data.appListItems)) {
                            //排序
                            AppUtil.sortByOrder(response.data.appListItems);

                            // New items are appended after the ones already held, so earlier pages
                            // keep their place.
                            loadedSection.addAll(AppStateConverter.getInstance().convertAll(response.data.appListItems));
                            // a short page means there is nothing more to load (state 2)
                            if (response.data.appListItems.size() < 10) {
                                loadedSection.state = HomeSection.STATE_COMPLETED;
                            }
                        } else {
                            // An empty or null app list marks the end of paging. If response.data
                            // itself is null, nothing is added and the state stays normal, so the
                            // load-more row remains.
                            loadedSection.state = HomeSection.STATE_COMPLETED;
                        }

                        if (recommendSection.state != HomeSection.STATE_COMPLETED && !CollectionUtil.isEmpty(response.data.recommendAppList)) {
                            //排序
                            AppUtil.sortByOrder(response.data.recommendAppList);

                            // Recommendations are taken from the first response that carries
                            // them; state 2 keeps later pages from adding them again.
                            recommendSection.state = HomeSection.STATE_COMPLETED;
                            recommendSection.addAll(AppStateConverter.getInstance().convertAll(response.data.recommendAppList));
                        }
                    }

                    // Every successful page rebuilds all adapters from the two sections rather
                    // than appending rows to the existing adapters.
                    rebuildAdapters();
                    hideLoading();
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                if (!isAttached) {
                    return;
                }

                showError(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            requestPage(loadMore);
                        }
                    }
                });
            }
        });
    }

    private void rebuildAdapters() {
        // All previous child adapters are detached first, so the merge adapter never holds stale
        // copies of the lists.
        if (!CollectionUtil.isEmpty(adapters)) {
            for (AppListAdapter adapter : adapters) {
                mergeAdapter.removeAdapter(adapter);
            }
            adapters.clear();
        }

        AppListAdapter appListAdapter;
        // With no loaded apps, a single type 8 row is shown and contentAdapter keeps whatever it
        // held before, which is null on a first empty load.
        if (loadedSection.size() <= 0) {
            appListAdapter = new AppListAdapter(getActivity());
            appListAdapter.addItem(new ListItem(8));
            adapters.add(appListAdapter);
            mergeAdapter.addAdapter(appListAdapter);
        } else {
            // contentAdapter is replaced on every rebuild, and requestPage uses it to swap the
            // last row during load-more.
            contentAdapter = new AppListAdapter(getActivity());
            adapters.add(contentAdapter);
            mergeAdapter.addAdapter(contentAdapter);
            contentAdapter.setActionListener(this);
            contentAdapter.setOnItemClickListener(itemClickListener);
            addLoadedItems(contentAdapter);
        }

        // The recommendation adapter is always attached, even when it stays empty because no
        // recommendations arrived.
        appListAdapter = new AppListAdapter(getActivity());
        adapters.add(appListAdapter);
        mergeAdapter.addAdapter(appListAdapter);
        appListAdapter.setActionListener(this);
        appListAdapter.setOnItemClickListener(itemClickListener);
        addRecommendItems(appListAdapter);
    }

    private void addLoadedItems(AppListAdapter adapter) {
        if (loadedSection.size() <= 0) {
            return;
        }

        List<ListItem> items = new ArrayList<>();
        for (AppItem appItem : loadedSection.getAppItems()) {
            items.add(new ListItem(40, appItem, loadedSection));
        }
        // A type 28 row is appended only while paging is not complete, so a short or empty page
        // removes the way to load more.
        if (HomeSection.STATE_COMPLETED != loadedSection.state) {
            items.add(new ListItem(28, null, loadedSection));
        }
        adapter.setItems(items);
    }

    private void addRecommendItems(AppListAdapter adapter) {
        if (recommendSection.size() <= 0) {
            return;
        }

        List<ListItem> items = new ArrayList<>();
        // A type 36 header with the localized recommend title comes first, followed by type 41
        // rows that the grid lays out two per row.
        items.add(new ListItem(36, getString(R.string.filter_recommend)));
        for (AppItem appItem : recommendSection.getAppItems()) {
            items.add(new ListItem(41, appItem, recommendSection));
        }
        adapter.setItems(items);
    }

    @Override
    protected void setLoadingVisible(boolean visible, int messageId) {
        super.setLoadingVisible(visible, messageId);
        hideError();
        filterCountView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
        Logger.log("ax", "showLoadingView");
    }

    @Override
    protected void hideLoading() {
        Logger.log("ax", "showContentView");
        setView(recyclerView);

        hideError();
        placeholderView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        filterCountView.setVisibility(View.VISIBLE);
    }

    private void showError(View.OnClickListener listener) {
        Logger.log("ax", "showErrorView");
        // The stub is inflated only on the first error; later errors reuse the same view and
        // replace the retry listener with the latest request mode.
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);
        filterCountView.setVisibility(View.GONE);
        errorView.findViewById(R.id.retry_ll).setOnClickListener(listener);
    }

    private void hideError() {
        Logger.log("ax", "hideErrorView");
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    private AppListAdapter.OnItemClickListener itemClickListener = new AppListAdapter.OnItemClickListener() {
        @Override
        public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem listItem) {
            // Section-type rows open app details, and a type 28 row logs a show_more event and
            // requests the next page; other rows ignore taps.
            if (listItem.isSectionType()) {
                openAppDetail(listItem);
            } else if (listItem.isType28()) {
                trackPageEvent("show_more", listItem.info.sectionType, null);
                requestPage(true);
            }
        }
    };

    @Override
    public void onAppAdded(AppItem app) {
        // Before the first successful response there are no adapters, so status updates are
        // dropped; afterwards each child adapter updates its own rows for the app.
        if (CollectionUtil.isEmpty(adapters)) {
            return;
        }

        for (AppListAdapter adapter : adapters) {
            adapter.updateAppStatus(app);
        }
    }

    @Override
    public void onAppProgress(AppItem app) {
        // Progress updates are forwarded to every child adapter in the same way, so both loaded
        // and recommended rows stay current.
        if (CollectionUtil.isEmpty(adapters)) {
            return;
        }

        for (AppListAdapter adapter : adapters) {
            adapter.updateAppStatus(app);
        }
    }

    @Override
    public void onAppStatusChanged(AppItem app, String errMsg) {
        // Status changes are forwarded to every child adapter; errMsg is not used here.
        if (CollectionUtil.isEmpty(adapters)) {
            return;
        }

        for (AppListAdapter adapter : adapters) {
            adapter.updateAppStatus(app);
        }
    }
}
