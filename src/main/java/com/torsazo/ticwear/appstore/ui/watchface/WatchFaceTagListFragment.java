/*
 * Shows a paged list of apps for one tag URL in a rotary RecyclerView. onCreate reads the url and
 * title into a HomeSection that outlives the views. onViewCreated builds the views, then either
 * reuses the rows already loaded or starts the first load, and registers for app status callbacks
 * that refresh matching rows. loadPage fetches one page: the first page rebuilds the whole adapter
 * through updateAdapter, while later pages, started by the scroll listener, append rows. The
 * section's state, shared by the loader and the scroll listener, keeps at most one request in
 * flight and stops loading after the last page; any failure swaps in a retry view.
 */
package com.torsazo.ticwear.appstore.ui.watchface;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.FeaturedListResponse;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.ScrollPositionListener;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class WatchFaceTagListFragment extends AppListFragment implements MainController.AppListener {

    /**
     * Created once in the first initViews and kept across view recreation, so the status callbacks
     * check it for null.
     */
    private AppListAdapter adapter;
    private View placeholderView;
    private ViewStub errorStub;
    private RotaryRecycleView recyclerView;

    /**
     * Every item loaded so far; its size gives the next page number and its state decides whether
     * a scroll may start a load.
     */
    private HomeSection appList;
    /**
     * Inflated lazily from errorStub by showRetry; stays null until the first failure of the
     * current view.
     */
    private View errorView;
    private String url;
    private String title;

    /**
     * The url is later used as a String.format pattern that receives the page number first and the
     * page size second.
     */
    public static WatchFaceTagListFragment newInstance(String url, String title) {
        WatchFaceTagListFragment fragment = new WatchFaceTagListFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the arguments that newInstance sets; without them getArguments returns null and
        // this line throws.
        this.url = getArguments().getString("url");
        this.title = getArguments().getString("title");

        // The section lives on the fragment rather than the view, so its items and loading state
        // outlive onDestroyView.
        appList = new HomeSection();
        appList.setTitle(title);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_watchface_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // refreshView runs before the listener is added, so the first load has started by the time
        // status callbacks can arrive.
        refreshView();
        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        // Pairs with addListener in onViewCreated, so status callbacks stop once the views are
        // gone.
        MainController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    private void refreshView() {
        // An adapter that already holds rows from before a view recreation is shown as is, without
        // refetching.
        if (adapter != null && adapter.getItemCount() > 0) {
            hideLoading();
        } else {
            // The override below shows the placeholder and hides the list whatever the first
            // argument is, so passing false still shows loading.
            setLoadingVisible(false, -1);
            loadPage(false);
        }
    }

    // state: 0 = idle, 1 = loading, 2 = everything loaded
    private void loadPage(final boolean loadMore) {

        // Marking the section busy before the request stops the scroll listener from starting a
        // second load, because it only fires while state is 0.
        appList.state = HomeSection.STATE_LOADING;
        if (loadMore) {
            // Appends a loading row (type 5) that must be the last row; the response handler
            // removes the last row on the assumption that it still is.
            adapter.addItem(new ListItem(5, null, appList));
        }

        // The page number is derived from what is already held: with an empty section the first
        // request asks for page 1, with ten items page 2.
        int page = appList.size() / 10 + 1;
        final int pageSize = 10;

        ApiManager.sendJsonRequest(Request.Method.GET,
                String.format(url, page, pageSize), null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response may arrive after the fragment is detached, when the adapter and
                // activity must not be touched.
                if (!isAdded()) {
                    return;
                }

                // Reset before parsing, so a failed parse leaves the section free to load again;
                // the completed state is set below only when a page comes back short or empty.
                appList.state = HomeSection.STATE_NORMAL;

                if (loadMore) {
                    // The loading row must be removed before new rows are appended, or removing
                    // the last row would drop a real item.
                    adapter.removeItem(adapter.getItemCount() - 1);
                }
                // A null parse result is handled like an unsuccessful response and leads to the
                // retry view.
                FeaturedListResponse rsp = JsonUtil.parseJson(response, FeaturedListResponse.class);
                if (rsp != null && rsp.isSuccess()) {
                    if (CollectionUtil.isEmpty(rsp.data)) {
                        appList.state = HomeSection.STATE_COMPLETED;
                    } else {
                        // A short page means the server has nothing more, so no further scroll
                        // loads are started; an empty page ends loading the same way.
                        if (rsp.data.size() < pageSize) {
                            appList.state = HomeSection.STATE_COMPLETED;
                        }
                        List<AppItem> list = AppStateConverter.getInstance().convertAll(rsp.data);
                        // Items join the section before any rows are built, so appList.size()
                        // already counts them when the next page number is derived.
                        appList.addAll(list);
                        // A load-more appends rows one by one. The first load instead rebuilds the
                        // whole list in updateAdapter, which also adds the header row.
                        if (loadMore) {
                            for (AppItem appItem : list) {
                                adapter.addItem(new ListItem(
                                        AppUtil.isWatchfaceCategory(appItem.app)
                                                ? 20
                                                : 3,
                                        appItem,
                                        appList));
                            }
                        }
                    }
                    // The end row (type 6) is appended only once, when the last page arrives
                    // during a load-more; on a first load updateAdapter adds it.
                    if (loadMore && appList.state == HomeSection.STATE_COMPLETED) {
                        adapter.addItem(new ListItem(6, null, appList));
                    }

                    if (!loadMore) {
                        updateAdapter();
                    }
                } else {
                    // The retry repeats the same kind of load; a click while offline does nothing.
                    // The return keeps hideLoading from covering the error view.
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                setLoadingVisible(false, -1);
                                loadPage(loadMore);
                            }
                        }
                    });
                    return;
                }
                // Reached after every successful response, including an empty page, so the list
                // replaces the placeholder.
                hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                // Back to idle, so the retry click, or a later scroll during a load-more, can
                // start the same load again.
                appList.state = HomeSection.STATE_NORMAL;
                if (loadMore) {
                    adapter.removeItem(adapter.getItemCount() - 1);
                }
                showRetry(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            setLoadingVisible(false, -1);
                            loadPage(loadMore);
                        }
                    }
                });
            }
        });

    }

    /**
     * Builds the full row list in display order: a header row of type 19, one row per app, and an
     * end row of type 6 once the section is completed. The result replaces everything the adapter
     * held, including any loading row.
     */
    private void updateAdapter() {
        List<ListItem> items = new ArrayList<ListItem>();
        // A null or empty section gives an empty list with no header or end row.
        if (appList != null && !CollectionUtil.isEmpty(appList.getContentList())) {
            items.add(new ListItem(19, null, appList));
            for (AppItem item : appList.getAppItems()) {
                items.add(new ListItem(AppUtil.isWatchfaceCategory(item.app)
                        ? 20
                        : 3, item, appList));
            }

            if (HomeSection.STATE_COMPLETED == appList.state) {
                items.add(new ListItem(6, null, appList));
            }
        }
        adapter.setItems(items);
    }

    /**
     * Runs for every new view: it finds that view's widgets, attaches the kept adapter and
     * installs the click and scroll listeners.
     */
    private void initViews(View v) {
        placeholderView = v.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) v.findViewById(R.id.error_stub);
        // The new layout has a fresh stub, so any error view inflated from the previous layout is
        // dropped.
        errorView = null;
        recyclerView = (RotaryRecycleView) v.findViewById(R.id.recyclerView);
        recyclerView.setOnSlideTouchListener(this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        LineDividerDecoration itemDecoration = new LineDividerDecoration(0,
                getResources().getColor(R.color.app_divider), 1, 0);
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter is reused when the view is recreated, so loaded rows are kept.
        if (adapter == null) {
            adapter = new AppListAdapter(getActivity());
        }

        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem listItem) {
                // Clicks on rows that are not section type, such as the header and loading rows,
                // are ignored.
                if (listItem.isSectionType()) {
                    openAppDetail(listItem);
                }
            }
        });
        recyclerView.addOnScrollListener(new ScrollPositionListener() {
            @Override
            protected void onPositionChanged(RecyclerView view, int oldPosition,
                    int position, int deltaY) {
                super.onPositionChanged(view, oldPosition, position, deltaY);

                // Loads only while idle and only when scrolling down; the loading and completed
                // states block further requests.
                if (appList.state == HomeSection.STATE_NORMAL && deltaY > 0) {
                    RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                    // The cast holds because initViews always installs a LinearLayoutManager.
                    int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager)
                            .findLastVisibleItemPosition();
                    int itemCount = adapter.getItemCount();
                    // Prefetches when fewer than 3 rows remain below the last visible one. With 12
                    // rows, last visible 9 leaves 3, so no load; last visible 10 leaves 2, so the
                    // next page loads.
                    if (itemCount - lastVisibleItemPosition < 3) {
                        loadPage(true);
                    }
                }
            }
        });
    }

    @Override
    protected void setLoadingVisible(boolean visible, int messageId) {
        super.setLoadingVisible(visible, messageId);
        hideRetry();
        recyclerView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        // The list is handed back to the base class as the current view before it is made visible,
        // undoing setView(errorView) from showRetry.
        setView(recyclerView);
        hideRetry();
        placeholderView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showRetry(View.OnClickListener l) {
        if (errorView == null) {
            // A ViewStub can be inflated only once, so the inflated view is cached and reused.
            errorView = errorStub.inflate();
        }

        // Makes the error view the current one in the base class; hideLoading switches back to the
        // list.
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);
        // The listener is replaced on every call, so retry always repeats the latest failed load.
        errorView.findViewById(R.id.retry_ll).setOnClickListener(l);
    }

    private void hideRetry() {
        // Does nothing before the first failure, since no error view exists yet.
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onAppAdded(AppItem ai) {
        if (adapter != null) {
            adapter.updateAppStatus(ai);
        }
    }

    @Override
    public void onAppProgress(AppItem ai) {
        if (adapter != null) {
            adapter.updateAppStatus(ai);
        }
    }

    @Override
    public void onAppStatusChanged(AppItem ai, String errMsg) {
        if (adapter != null) {
            adapter.updateAppStatus(ai);
        }
    }

    @Override
    public String getPageName() {
        return null;
    }
}
