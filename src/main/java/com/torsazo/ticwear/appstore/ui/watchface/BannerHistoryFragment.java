/*
 * Shows the history of banner topics as a paged list, loaded 10 at a time. One HomeSection made in
 * onCreate collects every loaded page. loadData requests the next page, appends the results to the
 * section and rebuilds the adapter's whole list from it. The scroll listener calls loadData again
 * when the user nears the end. The first load switches between a loading view, the list and an
 * inflated error view, while later loads show a trailing row instead.
 */
package com.torsazo.ticwear.appstore.ui.watchface;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.net.api.HistoryTopicRequest;
import com.torsazo.ticwear.appstore.net.api.HistoryTopicResponse;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.ScrollPositionListener;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个是历史Banner界面
 */
public class BannerHistoryFragment extends BaseFragment {

    private RotaryRecycleView recyclerView;
    private AppListAdapter adapter;

    private ViewStub errorStub;
    private View errorView;
    private View loadingView;

    /**
     * Created in onCreate, so it keeps loaded pages along with the adapter when the view is
     * recreated; its state gates paging.
     */
    private HomeSection section;

    /**
     * 获取Banner大类，所有历史Banner
     */
    public static BannerHistoryFragment newInstance() {
        return new BannerHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        section = new HomeSection();
        section.setTitle(getString(R.string.banner_title));
        section.sectionType = "banner_list";
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_banner_history_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        initData();
    }

    private void bindViews(View view) {
        loadingView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) view.findViewById(R.id.error_stub);
        errorView = null;

        recyclerView = (RotaryRecycleView) view.findViewById(R.id.recyclerView);
        // Slide touches on the list are passed to this fragment.
        recyclerView.setOnSlideTouchListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        LineDividerDecoration decoration = new LineDividerDecoration(0, getResources().getColor(R.color.app_divider), 1, 0);
        recyclerView.addItemDecoration(decoration);
        if (adapter == null) {
            adapter = new AppListAdapter(getActivity());
        }
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem entity) {
                // Only type 16 rows, the ones built from loaded items, open a detail page for the
                // banner id of the item's app.
                if (entity.isType16()) {
                    AppItem appItem = entity.getAppEntity();
                    BannerDetailFragment fragment = BannerDetailFragment.newInstance(appItem.app.bannerId);
                    ((MainActivity) getActivity()).showFragment(fragment);
                }
            }
        });

        // 滑动到下部的时候，刷新数据
        recyclerView.addOnScrollListener(new ScrollPositionListener() {
            @Override
            protected void onPositionChanged(RecyclerView rv, int previous, int current,
                    int dy) {
                super.onPositionChanged(rv, previous, current, dy);
                // Loads more only while idle (state 0, so no request is already in flight and the
                // last page has not been seen) and only when dy is positive.
                if (section.state == HomeSection.STATE_NORMAL && dy > 0) {
                    // 计算当前剩余的列表数量
                    int lastVisibleItemPosition = ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition();
                    // Counts the rows after the last visible one: with 12 rows and position 10
                    // last visible, 12 - 10 = 2 is under 3, so the next page loads.
                    int remainingItemCount = adapter.getItemCount() - lastVisibleItemPosition;
                    if (remainingItemCount < 3) {
                        loadData(false);
                    }
                }
            }
        });
    }

    private void initData() {
        // A filled adapter from an earlier view is shown again without a request.
        if (adapter != null && adapter.getItemCount() > 0) {
            showList();
        } else {
            loadData(true);
        }
    }

    private void loadData(final boolean initialLoad) {
        // Set before the request so the scroll listener, which needs the normal state, cannot
        // start a second load in the meantime.
        section.state = HomeSection.STATE_LOADING;
        if (initialLoad) {
            showLoading();
        } else {
            // A later page adds a type 5 row at the end; both callbacks remove the last row to
            // take it off again.
            adapter.addItem(new ListItem(5, null, section));
        }

        HistoryTopicRequest request = new HistoryTopicRequest();
        // The page number comes from the section's count: if getRemainingCount returns 20, then 20
        // / 10 + 1 = 3.
        request.start = (section.getRemainingCount() / 10) + 1;
        request.size = 10;
        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<HistoryTopicResponse>() {
            @Override
            public void onSuccess(HistoryTopicResponse response, boolean isAttached) {
                // A response for a detached page is dropped before any state or view change.
                if (!isAttached) {
                    return;
                }

                // The state goes back to normal before the result is checked, so paging can resume
                // unless a step below marks completion.
                section.state = HomeSection.STATE_NORMAL;
                if (!initialLoad) {
                    adapter.removeItem(adapter.getItemCount() - 1);
                }
                if (response.isSuccess()) {
                    if (CollectionUtil.isEmpty(response.data)) {
                        section.state = HomeSection.STATE_COMPLETED;
                    } else {
                        section.addAll(AppStateConverter.getInstance().convertAll(response.data));
                        // A page shorter than 10 is taken as the last. If the last page holds
                        // exactly 10, the next request returns none and the empty branch completes
                        // the section.
                        if (response.data.size() < 10) {
                            section.state = HomeSection.STATE_COMPLETED;
                        }
                    }

                    // Rebuilds the whole list from the section, which now holds every page loaded
                    // so far.
                    updateAdapterItems();

                    showList();
                } else {
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                // Retry repeats the same kind of load, first page or later, and
                                // only when a network is available.
                                loadData(initialLoad);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(VolleyError apiError, boolean isAttached) {
                // The state returns to normal, so a later loadData call, by retry or by scrolling,
                // is not blocked.
                section.state = HomeSection.STATE_NORMAL;
                if (!initialLoad) {
                    adapter.removeItem(adapter.getItemCount() - 1);
                }
                showRetry(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            loadData(initialLoad);
                        }
                    }
                });
            }
        });
    }

    private void updateAdapterItems() {
        List<ListItem> list = new ArrayList<>();
        if (section == null || CollectionUtil.isEmpty(section.getContentList())) {
            // Do nothing here.
        } else {
            // A type 19 row heads the list, followed by a type 16 row per item and, once the
            // section is completed, a closing type 6 row.
            list.add(new ListItem(19, null, section));

            for (AppItem item : section.getAppItems()) {
                list.add(new ListItem(16, item, section));
            }

            if (HomeSection.STATE_COMPLETED == section.state) {
                list.add(new ListItem(6, null, section));
            }
        }
        adapter.setItems(list);
    }

    /**
     * Used only for the first load; later pages show the trailing row instead.
     */
    protected void showLoading() {
        hideRetry();
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    protected void showList() {
        setView(recyclerView);
        hideRetry();
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showRetry(View.OnClickListener listener) {
        // The stub is inflated on the first failure only; after that the kept view is shown again.
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);

        // The listener is set again on every failure, so the button retries the load that failed.
        errorView.findViewById(R.id.retry_ll).setOnClickListener(listener);
    }

    private void hideRetry() {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return null;
    }

}
