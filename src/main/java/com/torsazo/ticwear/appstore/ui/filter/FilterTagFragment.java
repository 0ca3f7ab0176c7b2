/*
 * Shows filter tags as a two-column grid grouped under headings, lets the user pick tags, and
 * opens FilterResultFragment with the picked ids. onViewCreated runs initViews and then
 * loadFilters. loadFilters reuses adapters that already exist, then groups cached in
 * AppStateManager, and otherwise fetches them over the network. buildAdapters turns each group
 * into one AppListAdapter (a type 36 heading plus one type 38 or 39 item per secondary filter),
 * and all of these are merged into one RecyclerViewMergeAdapter. Selection is held both in each
 * group's selectedIdSet and in the fragment-wide selectedIds, and the operation bar is shown only
 * while selectedIds is non-empty and scrolling has settled.
 */
package com.torsazo.ticwear.appstore.ui.filter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.RecyclerViewMergeAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.FilterGroup;
import com.torsazo.ticwear.appstore.entity.SecondaryFilter;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.net.api.FiltrationRequest;
import com.torsazo.ticwear.appstore.net.api.FiltrationResponse;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ScreenUtils;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class description: 标签列表界面
 * <p>
 */
public class FilterTagFragment extends AppListFragment {

    /**
     * Holds one child adapter per group; the span lookup and MarginDecoration map global positions
     * back through it to the child adapter and its index.
     */
    private RecyclerViewMergeAdapter mergeAdapter;
    private RotaryRecycleView recyclerView;
    /**
     * Child adapters in the order they were added, kept so buildAdapters can detach them before
     * rebuilding; when non-empty, loadFilters skips loading entirely.
     */
    private List<AppListAdapter> adapters;
    private ViewStub errorStub;
    private View operationView;
    /**
     * Starts true so that the hideOperationBar(false) call in initViews actually runs; show and
     * hide both return early when the bar is already in the requested state.
     */
    private boolean operationBarShown = true;
    /**
     * Holds the delayed show tasks posted on scroll state changes; onScrolled cancels every
     * pending one at once.
     */
    private Handler handler = new Handler();
    private View placeholderView;

    /**
     * Group data from the cache or the network; clicks mutate each group's selectedIdSet in place.
     */
    private List<FilterGroup> filtrations;
    private View errorView;
    /**
     * Union of the ids chosen across all groups, handed to FilterResultFragment on confirm.
     */
    private Set<String> selectedIds = new HashSet<>();

    public static FilterTagFragment newInstance() {
        return new FilterTagFragment();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_filter_tag, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because loadFilters calls hideLoading or setLoadingVisible,
        // which touch recyclerView and placeholderView.
        initViews(view);
        loadFilters();

    }

    private void initViews(View root) {
        operationView = root.findViewById(R.id.operation_view);
        // Instant hide offsets the bar by a distance computed from the screen width, not from its
        // own height.
        hideOperationBar(false);
        placeholderView = root.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) root.findViewById(R.id.error_stub);
        recyclerView = (RotaryRecycleView) root.findViewById(R.id.recyclerView);
        recyclerView.setOnSlideTouchListener(this);
        recyclerView.addItemDecoration(new MarginDecoration(getActivity()));
        // Bottom padding is a fraction of the screen width; for example, a 400 px screen with a
        // fraction of 0.25 gives 100 px.
        int itemOffPadding = (int) (ScreenUtils.getScreenWidth(AppStoreApplication.getInstance()) * getResources().getFraction(R.fraction.tag_list_padding_bottom, 1, 1));
        recyclerView.setPadding(0, 0, 0, itemOffPadding);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        // Tag items take one column, every other row spans both
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // i is a position across the whole merged list, so it is mapped to the owning
                // child adapter and to the index within that adapter.
                AppListAdapter adapter = (AppListAdapter) mergeAdapter.getAdapterForPosition(i);
                int position = mergeAdapter.getChildPosition(i);
                ListItem item = adapter.getItem(position);
                // Headings and null items fill the row, so a group with five tags lays out as a
                // heading row and then rows of 2, 2 and 1.
                if (item != null && (item.isType38() || item.isType39())) {
                    return 1;
                } else {
                    return 2;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Created only once, so a recreated view reattaches the same merge adapter and loadFilters
        // can reuse what it already holds.
        if (adapters == null)
            adapters = new ArrayList<>();
        if (mergeAdapter == null)
            mergeAdapter = new RecyclerViewMergeAdapter();
        recyclerView.setAdapter(mergeAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);
                // Each state change queues a check 800 ms later; the bar appears only if the
                // captured state was IDLE and something is selected.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollState == RecyclerView.SCROLL_STATE_IDLE && selectedIds.size() > 0) {
                            showOperationBar();
                        }
                    }
                }, 800);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any movement cancels all pending show checks and slides the bar away, so it
                // comes back only after an idle state change is followed by 800 ms without further
                // scrolling.
                handler.removeCallbacksAndMessages(null);
                hideOperationBar(true);
            }
        });
        root.findViewById(R.id.operation_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the fragment set and every group's set so they stay consistent;
                // notifying the merge adapter redraws all groups.
                selectedIds.clear();
                if (!CollectionUtil.isEmpty(filtrations)) {
                    for (FilterGroup group : filtrations) {
                        group.selectedIdSet.clear();
                    }
                }
                mergeAdapter.notifyDataSetChanged();
                hideOperationBar(true);
            }
        });
        root.findViewById(R.id.operation_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the set into a list for the result screen; HashSet iteration gives no
                // fixed order.
                ArrayList<String> ids = new ArrayList<String>(selectedIds);
                ((MainActivity) getActivity()).showFragmentInternal(FilterResultFragment.newInstance(null, ids), null, true);
            }
        });
    }

    private void loadFilters() {
        // Existing adapters mean the list was built for an earlier view, so it is simply shown
        // again.
        if (!CollectionUtil.isEmpty(adapters)) {
            hideLoading();
            return;
        } else {
            filtrations = AppStateManager.getInstance().getFilterGroups();
            if (!CollectionUtil.isEmpty(filtrations)) {
                buildAdapters();
                hideLoading();
            } else {
                // Shows the placeholder before the request starts.
                setLoadingVisible(false, -1);
                fetchFilters();
            }
        }
    }

    private void fetchFilters() {
        // Both callbacks return early when isAttached is false, so a response that arrives after
        // the fragment has detached is ignored.
        ApiManager.sendFragmentRequest(this
                , new FiltrationRequest()
                , new ApiRequest.ResponseListener<FiltrationResponse>() {
            @Override
            public void onSuccess(FiltrationResponse response, boolean isAttached) {
                if (!isAttached) {
                    return;
                }
                // On failure, the retry button refetches only when the network is available;
                // otherwise a tap does nothing.
                if (!response.isSuccess()) {
                    Logger.log("FilterTagFragment", "!response.isSuccess(): " + response.status);
                    showError(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                setLoadingVisible(false, -1);
                                fetchFilters();
                            }
                        }
                    });
                    return;
                }
                Logger.log("FilterTagFragment", "response.isSuccess(): " + response.status);
                // If data is null it is not cached, buildAdapters returns at once on the empty
                // list, and hideLoading still shows the list, which stays empty unless adapters
                // were built before.
                filtrations = response.data;
                if (filtrations != null) {
                    AppStateManager.getInstance().setFilterGroups(filtrations);
                }
                buildAdapters();
                hideLoading();
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                Logger.log("FilterTagFragment", "onError");
                if (!isAttached) {
                    return;
                }
                showError(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            setLoadingVisible(false, -1);
                            fetchFilters();
                        }
                    }
                });
            }
        });
    }

    private AppListAdapter.OnItemClickListener itemClickListener = new AppListAdapter.OnItemClickListener() {
        @Override
        public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem item) {
            // Heading items are not selectable.
            if (!item.isType38() && !item.isType39()) return;
            // Tapping a selected tag deselects it.
            if (item.extraDetail.selectedIdSet.contains(item.extraInfo.filtrationId)) {
                item.extraDetail.selectedIdSet.remove(item.extraInfo.filtrationId);
                selectedIds.remove(item.extraInfo.filtrationId);
            } else {
                // Groups with at most two options act as single choice; for example, with A
                // selected, tapping B removes A from both sets and then adds B to both.
                if (item.extraDetail.secondaryFiltrationList.size() <= 2) {
                    selectedIds.removeAll(item.extraDetail.selectedIdSet);
                    item.extraDetail.selectedIdSet.clear();
                    item.extraDetail.selectedIdSet.add(item.extraInfo.filtrationId);
                    selectedIds.add(item.extraInfo.filtrationId);
                } else {
                    // Larger groups allow up to three picks, and a fourth tap changes nothing,
                    // though the bar update and the refresh below still run.
                    if (item.extraDetail.selectedIdSet.size() < 3) {
                        item.extraDetail.selectedIdSet.add(item.extraInfo.filtrationId);
                        selectedIds.add(item.extraInfo.filtrationId);
                    }
                }

            }
            if (CollectionUtil.isEmpty(selectedIds)) {
                hideOperationBar(true);
            } else {
                showOperationBar();
            }
            // Only the clicked group's adapter is refreshed.
            adapter.notifyDataSetChanged();
        }
    };

    private void buildAdapters() {
        // An empty or null group list leaves any existing adapters in place.
        if (CollectionUtil.isEmpty(filtrations))
            return;

        // Old children are detached from the merge adapter before the list is cleared, so stale
        // groups do not remain on screen.
        if (!CollectionUtil.isEmpty(adapters)) {
            for (AppListAdapter adapter : adapters) {
                mergeAdapter.removeAdapter(adapter);
            }
            adapters.clear();
        }
        for (FilterGroup filter : filtrations) {
            // Rebuilding clears this group's selection.
            filter.selectedIdSet.clear();
            // Groups without secondary filters get no adapter and therefore no heading.
            if (!CollectionUtil.isEmpty(filter.secondaryFiltrationList)) {
                AppListAdapter groupAdapter = new AppListAdapter(getActivity());
                groupAdapter.setOnItemClickListener(itemClickListener);
                adapters.add(groupAdapter);
                mergeAdapter.addAdapter(groupAdapter);
                groupAdapter.addItem(new ListItem(36, filter.primaryFiltration));
                for (SecondaryFilter secondary : filter.secondaryFiltrationList) {
                    // An empty featureColor gives type 38, and any other value gives type 39.
                    int type = TextUtils.isEmpty(secondary.featureColor) ? 38 : 39;
                    groupAdapter.addItem(new ListItem(type, secondary, filter));
                }

            }
        }
    }


    private void showOperationBar() {
        if (operationBarShown) return;

        operationBarShown = true;
        operationView.setVisibility(View.VISIBLE);
        // Starts one measured height below its resting place and slides up to 0 over 500 ms.
        operationView.setTranslationY(operationView.getMeasuredHeight());
        operationView.animate().translationY(0).setDuration(500).start();
    }

    private void hideOperationBar(boolean anim) {
        if (!operationBarShown) return;

        operationBarShown = false;
        if (!anim) {
            operationView.setTranslationY(
                    ScreenUtils.getScreenWidth(getActivity())
                            * getResources().getFraction(R.fraction.filter_tag_op_height, 1, 1));
            return;
        }
        // Animated hide slides from the resting position down by the bar's current height over 500
        // ms.
        operationView.setTranslationY(0);
        operationView.animate()
                .translationY(operationView.getHeight())
                .setDuration(500)
                .start();
    }

    @Override
    protected void setLoadingVisible(boolean visible, int resId) {
        super.setLoadingVisible(visible, resId);
        hideError();
        recyclerView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        // Makes the list the base fragment's current view before the placeholder is hidden.
        setView(recyclerView);
        hideError();
        placeholderView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showError(View.OnClickListener retryListener) {
        // A ViewStub can be inflated only once, so the inflated view is cached and reused on later
        // errors; the retry listener is replaced each time.
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);
        errorView.findViewById(R.id.retry_ll).setOnClickListener(retryListener);
    }

    private void hideError() {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return "filter_tag";
    }

    /**
     * Gives tag items horizontal margins so that the two columns mirror each other; headings get
     * no offsets.
     */
    public class MarginDecoration extends RecyclerView.ItemDecoration {
        Context context;

        public MarginDecoration(Context context) {
            this.context = context;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int childLayoutPosition = parent.getChildLayoutPosition(view);
            AppListAdapter adapter = (AppListAdapter) mergeAdapter.getAdapterForPosition(childLayoutPosition);
            int position = mergeAdapter.getChildPosition(childLayoutPosition);
            ListItem item = adapter.getItem(position);
            if (item != null && (item.isType38() || item.isType39())) {
                int screenWidth = ScreenUtils.getScreenWidth(AppStoreApplication.getInstance());
                float leftW = getResources()
                        .getFraction(R.fraction.tag_item_big_margin, 1, 1);
                float rightW = getResources()
                        .getFraction(R.fraction.tag_item_small_margin, 1, 1);
                // The index counts from the group's heading at 0, and because the full-width
                // heading starts a new row, odd indices land in the left column. On a 400 px
                // screen with a big fraction of 0.1 and a small fraction of 0.02, an odd item gets
                // left 40 and right 8, and an even item gets left 8 and right 40.
                switch (position % 2) {
                    case 1:
                        outRect.left = (int) (screenWidth * leftW);
                        outRect.right = (int) (screenWidth * rightW);
                        break;
                    case 0:
                        outRect.left = (int) (screenWidth * rightW);
                        outRect.right = (int) (screenWidth * leftW);
                        break;
                }
            }
        }
    }
}
