/*
 * Shows the apps the user has liked, fetched with a CollectRequest whenever a new view has no rows
 * yet. Each successful response replaces the section with a new HomeSection marked completed.
 * buildItems turns that section into a header row, one row per app and a footer, and the
 * visibility helpers switch between the loading, empty, list and retry views. Registered with
 * MainController while the view exists, so app events update rows through the adapter.
 */
package com.torsazo.ticwear.appstore.ui.mylike;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.net.api.CollectRequest;
import com.torsazo.ticwear.appstore.net.api.CollectResponse;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.BannerUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.MyAppRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class MyLikeFragment extends AppListFragment implements MainController.AppListener{

    /**
     * Stays null until the first successful response, which is why buildItems checks it before
     * use.
     */
    private HomeSection section;
    private AppListAdapter adapter;

    private TextView emptyView;
    private View loadingView;
    private ViewStub errorStub;
    private View errorView;

    private MyAppRecycleView listView;

    public static MyLikeFragment newInstance() {
        return new MyLikeFragment();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_my_like, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
        refreshView();
        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    private void initViews(View view){
        emptyView = (TextView) view.findViewById(R.id.empty_app_tv);
        loadingView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub)view.findViewById(R.id.error_stub);

        listView = (MyAppRecycleView) view.findViewById(R.id.recyclerView);
        listView.setOnSlideTouchListener(this);
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        LineDividerDecoration divider = new LineDividerDecoration(0, getResources().getColor(R.color.app_divider), 1, 0);
        listView.addItemDecoration(divider);
        // Kept across view recreation, so refreshView can show the previous rows at once instead
        // of fetching again.
        if (adapter == null) {
            adapter = new AppListAdapter(getActivity(), this);
        }
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem listItem) {
                if (listItem.isSectionType()) {
                    openAppDetail(listItem);
                }
            }
        });
    }

    /**
     * A fetch only happens when the adapter has no rows; rows that were already loaded are never
     * refreshed by this method.
     */
    private void refreshView() {
        if (adapter != null && adapter.getItemCount() > 0) {
            hideLoading();
        } else {
            fetchMyLikes();
        }

    }

    /**
     * Builds no rows at all for a null or empty section, which clears the adapter. Otherwise, 2
     * plain apps give rows of types 19, 3, 3 and the footer 6.
     */
    private void buildItems() {
        List<ListItem> items = new ArrayList<>();
        if (section != null && !CollectionUtil.isEmpty(section.getContentList())) {
            items.add(new ListItem(19, null, section));
            for (AppItem appItem : section.getAppItems()) {
                int type;
                // Banner apps in the section get the row type that BannerUtil derives from the
                // app, ahead of the watch-face and plain types 20 and 3.
                if (section.containsBannerApp(appItem.app)) {
                    type = BannerUtil.getBannerType(appItem.app);
                } else {
                    if(AppUtil.isWatchfaceCategory(appItem.app)) {
                        type = 20;
                    } else {
                        type = 3;
                    }

                }
                items.add(new ListItem(type, appItem, section));
            }
            if(HomeSection.STATE_COMPLETED == section.state) {
                items.add(new ListItem(6, null, section));
            }
        }
        adapter.setItems(items);
    }

    private void fetchMyLikes() {
        setLoadingVisible(false, -1);
        ApiManager.sendFragmentRequest(this, new CollectRequest(), new ApiRequest.ResponseListener<CollectResponse>() {
            @Override
            public void onSuccess(CollectResponse response, boolean isAttached) {
                if (!isAttached) {
                    return;
                }
                if (response.isSuccess()) {
                    // A fresh section on each success keeps a retry or refetch from stacking up
                    // apps from earlier responses.
                    section = new HomeSection();
                    section.setTitle(getString(R.string.my_like));
                    section.sectionType = "type_my_like";
                    section.state = HomeSection.STATE_COMPLETED;
                    // With no liked apps the new, empty section is kept, but the adapter keeps
                    // whatever rows it had, behind the empty view.
                    if (CollectionUtil.isEmpty(response.data)) {
                        showEmpty();
                    } else {
                        section.addAll(AppStateConverter.getInstance().convertAll(response.data));
                        buildItems();

                        hideLoading();
                    }
                } else {
                    // Failed responses and network errors both show a retry that fetches again,
                    // but only when a network is available.
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                fetchMyLikes();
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
                showRetry(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            fetchMyLikes();
                        }
                    }
                });
            }
        });
    }

    private void showEmpty() {
        hideRetry();
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setLoadingVisible(boolean busy, int resId) {
        super.setLoadingVisible(busy, resId);
        hideRetry();
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        setView(listView);
        hideRetry();
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * The stub is inflated once, since a ViewStub can only be inflated a single time. Later calls
     * just show the view and swap in the newest retry listener.
     */
    private void showRetry(View.OnClickListener retryListener) {
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);
        errorView.findViewById(R.id.retry_ll).setOnClickListener(retryListener);
    }

    /**
     * Does nothing until showRetry has inflated the error view.
     */
    private void hideRetry() {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return "my_like";
    }

    /**
     * Reported as the "other" page type, in addition to the my_like page name.
     */
    @Override
    public String getPageType() {
        return "other";
    }

    /**
     * Each AppListener callback hands the item to the adapter, which updates the row showing that
     * app; liked apps are not refetched.
     */
    @Override
    public void onAppAdded(AppItem item) {
        if(adapter != null) {
            adapter.updateAppStatus(item);
        }
    }

    @Override
    public void onAppProgress(AppItem item) {
        if(adapter != null) {
            adapter.updateAppStatus(item);
        }
    }

    @Override
    public void onAppStatusChanged(AppItem item, String errMsg) {
        if(adapter != null) {
            adapter.updateAppStatus(item);
        }
    }
}
