/*
 * Shows one developer's apps as a paged list, fetched five at a time with DeveloperRequest. The
 * apps are kept in a DeveloperInfo shared through AppStateManager, so pages already loaded are
 * reused when the page opens again. The state field on that object drives paging. refreshList
 * starts from cached or fresh data, and the scroll listener calls loadNextPage near the end of the
 * list. The response handlers then append rows, mark the last page or show a retry panel. While
 * the view exists, the fragment is registered with MainController so that app changes refresh the
 * matching rows.
 */
package com.torsazo.ticwear.appstore.ui.developer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.DeveloperInfo;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.net.api.DeveloperRequest;
import com.torsazo.ticwear.appstore.net.api.DeveloperResponse;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.ScrollPositionListener;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 其他应用
 */

public class DeveloperFragment extends AppListFragment implements MainController.AppListener {

    /**
     * -1 marks a missing id, and it is also the fallback when the argument is absent.
     */
    private int developerId = -1;
    private DeveloperInfo developer;
    private AppListAdapter adapter;
    private View retryView;
    private View placeholderView;
    private RotaryRecycleView recyclerView;
    private ViewStub errorStub;

    public static DeveloperFragment newInstance(int developerId) {
        Bundle args = new Bundle();
        args.putInt("developer_id", developerId);

        DeveloperFragment fragment = new DeveloperFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is read without a null check, so the fragment must be created through
        // newInstance.
        developerId = getArguments().getInt("developer_id", -1);

        // Reusing the cached object keeps already loaded apps and the paging state across visits.
        // When none exists, an empty one with a generic title is stored, so later pages accumulate
        // into that same object.
        developer = AppStateManager.getInstance().getDeveloper(developerId);
        if (developer == null){
            developer = new DeveloperInfo();
            developer.developerId = developerId;
            developer.setTitle(getString(R.string.developer_all_app));
            AppStateManager.getInstance().putDeveloper(developer);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_developer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
        refreshList();
        // Paired with removeListener in onDestroyView, which limits the registration to the
        // lifetime of the view.
        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    private void initViews(View view) {
        placeholderView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) view.findViewById(R.id.error_stub);

        recyclerView = (RotaryRecycleView) view.findViewById(R.id.recyclerView);
        recyclerView.setOnSlideTouchListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        LineDividerDecoration decoration = new LineDividerDecoration(0, getResources().getColor(R.color.app_divider), 1, 0);
        recyclerView.addItemDecoration(decoration);
        // The adapter is created only once per fragment instance. When the view is recreated, its
        // rows are kept and refreshList only needs to show them.
        if (adapter == null) {
            adapter = new AppListAdapter(getActivity());
            adapter.setActionListener(this);
        }
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(AppListAdapter adapterRef, AppViewHolder holder, ListItem item) {
                // Only section-type rows react to a click, by opening the app's detail page;
                // clicks on other rows are ignored.
                if (item.isSectionType()) {
                    openAppDetail(item);
                }
            }
        });
        recyclerView.addOnScrollListener(new ScrollPositionListener() {
            @Override
            protected void onPositionChanged(final RecyclerView recyclerView, int oldPos, int newPos, int dy) {
                super.onPositionChanged(recyclerView, oldPos, newPos, dy);
                // state 0: idle, 1: loading, 2: all pages loaded
                if (developer.state == HomeSection.STATE_NORMAL && dy > 0) {
                    final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                    int difference = adapter.getItemCount() - lastItemPosition;
                    // Example: with 12 rows and row 10 the last visible one, the difference is 2
                    // and the next page is requested; at row 9 it is 3 and nothing happens.
                    if (difference < 3) {
                        loadNextPage();
                    }
                }
            }
        });
    }

    private void refreshList() {
        if (adapter == null || adapter.getItemCount() <= 0) {
            // A state left at loading, such as by a dropped response, is reset here so scrolling
            // can load again; a completed developer stays completed.
            if (developer != null && developer.state != HomeSection.STATE_COMPLETED) {
                developer.state = HomeSection.STATE_NORMAL;
            }
            // Apps cached from an earlier visit are shown at once without a request.
            if (developer != null && developer.size() > 0) {
                buildItems();
                hideLoading();
            } else {
                loadNextPage();
            }
        } else {
            hideLoading();
        }
    }

    private void buildItems() {
        List<ListItem> items = new ArrayList<>();
        if (developer != null) {
            // Two header rows built from the developer come first, then one row per app, then an
            // end row once all pages are loaded.
            items.add(new ListItem(13, null, developer));
            items.add(new ListItem(2, null, developer));
            if (!CollectionUtil.isEmpty(developer.getContentList())) {
                for (AppItem item : developer.getAppItems()) {
                    // Watch faces get a different row type from other apps, and each row starts
                    // with visible set to false.
                    final ListItem listItem = new ListItem(
                            AppUtil.isWatchfaceCategory(item.app)? 20 : 3,
                            item, developer);
                    listItem.visible = false;
                    items.add(listItem);
                }
            }
            if (HomeSection.STATE_COMPLETED == developer.state) {
                items.add(new ListItem(6, null, developer));
            }
        }
        adapter.setItems(items);
    }

    private void loadNextPage() {
        // The first page is the one requested while the developer has no apps yet. It uses the
        // full-screen placeholder, while later pages add a loading row at the end of the list.
        boolean firstPage = true;
        if (developer != null && !CollectionUtil.isEmpty(developer.getContentList())) {
            firstPage = false;
        }
        developer.state = HomeSection.STATE_LOADING;
        if (firstPage) {
            setLoadingVisible(false, -1);
        } else {
            adapter.addItem(new ListItem(5, null, developer));
        }

        final DeveloperRequest request = new DeveloperRequest();
        request.developerId = developerId;
        // The page number assumes every earlier page held five apps: 0 apps give page 1, and 10
        // apps give page 3.
        request.pageIndex = developer.size() / 5 + 1;
        request.pageSize = 5;

        // A final copy is needed because firstPage is assigned twice above, and the anonymous
        // listener can only capture final locals.
        final boolean finalFirstPage = firstPage;
        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<DeveloperResponse>() {
            @Override
            public void onSuccess(DeveloperResponse response, boolean isAttached) {
                // Responses with isAttached false are dropped. The state then stays 1, so scrolling
                // starts no load until refreshList resets it.
                if (isAttached) {
                    developer.state = HomeSection.STATE_NORMAL;
                    if (!finalFirstPage) {
                        // Removes the loading row appended for a later page, which must still be
                        // the last row.
                        adapter.removeItem(adapter.getItemCount() - 1);
                    }

                    if (response.isSuccess()) {
                        developer.developerId = response.developerId;
                        developer.developerEmail = response.developerEmail;
                        developer.developerImage = response.developerImage;
                        developer.developerName = response.developerName;
                        developer.wwid = response.wwid;

                        // A short page ends paging. With 3 apps returned, the state becomes
                        // completed. With exactly 5, a further request is made on scrolling, and
                        // its empty answer completes it.
                        if (CollectionUtil.isEmpty(response.data)) {
                            developer.state = HomeSection.STATE_COMPLETED;
                        } else {
                            if (response.data.size() < 5) {
                                developer.state = HomeSection.STATE_COMPLETED;
                            }
                            List<AppItem> appItems = AppStateConverter.getInstance().convertAll(response.data);
                            developer.addAll(appItems);
                            // For a later page, the new rows are appended to the existing ones.
                            // The first page is laid out in full by buildItems below, which reads
                            // the apps just added to developer.
                            if (!finalFirstPage) {
                                for (AppItem item : appItems) {
                                    final ListItem listItem = new ListItem(
                                            (AppUtil.isWatchfaceCategory(item.app) ? 20 : 3),
                                            item, developer);
                                    listItem.visible = false;
                                    adapter.addItem(listItem);
                                }
                            }
                        }
                        if (finalFirstPage) {
                            buildItems();
                        } else {
                            if (developer.state == HomeSection.STATE_COMPLETED) {
                                adapter.addItem(new ListItem(6, null, developer));
                            }
                        }

                        hideLoading();
                    } else {
                        // An unsuccessful response leaves the state normal, as set above, and
                        // brings up the retry panel in place of the list.
                        showRetry(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without a network connection the click does nothing, and the
                                // panel stays up.
                                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                    setLoadingVisible(false, -1);
                                    loadNextPage();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                if (isAttached) {
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                setLoadingVisible(false, -1);
                                loadNextPage();
                            }
                        }
                    });
                    // Resetting the state lets a later scroll request the same page again, and a
                    // later page's loading row is removed just as on success.
                    developer.state = HomeSection.STATE_NORMAL;
                    if (!finalFirstPage) {
                        adapter.removeItem(adapter.getItemCount() - 1);
                    }
                }
            }
        });
    }

    @Override
    protected void setLoadingVisible(boolean visible, int messageId) {
        // The flag and message id are only passed to super: the list is hidden and the placeholder
        // shown whatever they hold.
        super.setLoadingVisible(visible, messageId);
        hideRetry();

        recyclerView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        setView(recyclerView);
        hideRetry();
        placeholderView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showRetry(View.OnClickListener clickListener) {
        // A ViewStub can be inflated only once, so the inflated panel is kept for later failures.
        if (retryView == null) {
            retryView = errorStub.inflate();
        }
        setView(retryView);
        retryView.setVisibility(View.VISIBLE);

        View retry = retryView.findViewById(R.id.retry_ll);
        retry.setOnClickListener(clickListener);
    }

    private void hideRetry() {
        if (retryView != null && retryView.getVisibility() == View.VISIBLE) {
            retryView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAppAdded(AppItem app) {
        // All three MainController callbacks hand the app to the adapter to refresh its row; the
        // adapter is null only before the first view is created.
        if (adapter != null) {
            adapter.updateAppStatus(app);
        }
    }

    @Override
    public void onAppProgress(AppItem app) {
        if (adapter != null) {
            adapter.updateAppStatus(app);
        }
    }

    @Override
    public void onAppStatusChanged(AppItem app, String errMsg) {
        if (adapter != null) {
            adapter.updateAppStatus(app);
        }
    }

    @Override
    public String getPageName() {
        return "developer";
    }
}
