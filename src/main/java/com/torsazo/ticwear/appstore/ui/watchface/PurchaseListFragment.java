/*
 * Shows a list of the user's watch faces: it fetches app items from the server, wraps them in a
 * HomeSection, and when a wearable is connected also merges in the watch faces that
 * WatchFaceManager collects. The flow is onViewCreated, then initViews, then updateViewState, then
 * loadData; on a successful response it goes either through registerDataListener and onDataLoaded,
 * or straight to populateAdapter. The fields myWatchFace and adapter carry the data between these
 * steps. The visible state switches among the loading placeholder, the error view, the empty text
 * and the list. Listeners on MainController and WatchFaceManager are registered while the view
 * exists and are removed in onDestroyView.
 */
package com.torsazo.ticwear.appstore.ui.watchface;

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
import com.torsazo.ticwear.appstore.net.api.DownloadSuccessRequest;
import com.torsazo.ticwear.appstore.net.api.DownloadSuccessResponse;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.WearItem;
import com.torsazo.ticwear.appstore.ui.search.SearchAppUtil;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.WearStateUtils;
import com.torsazo.ticwear.appstore.utils.WatchFaceManager;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class PurchaseListFragment extends AppListFragment implements MainController.AppListener {

    private RotaryRecycleView recyclerView;
    private ViewStub errorStub;
    private View errorView;
    /**
     * Created only when null in initViews, so it outlives a destroyed view and keeps its rows;
     * updateViewState then skips reloading when it still has items.
     */
    private AppListAdapter adapter;

    private TextView emptyView;
    private View placeholderView;
    /**
     * Null until the first successful response; after that it holds the server items, and its
     * state decides whether the footer row is added.
     */
    private HomeSection myWatchFace;

    public static PurchaseListFragment newInstance() {
        return new PurchaseListFragment();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_purchase_list, container,
                false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        initViews(v);
        updateViewState();
        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        // Pairs with the setAddedListener call in initViews, so the manager stops calling back
        // into this fragment's adapter.
        WatchFaceManager.getInstance().clearListeners();
        super.onDestroyView();
    }

    private void initViews(View v) {
        emptyView = (TextView) v.findViewById(R.id.empty_app_tv);
        placeholderView = v.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) v.findViewById(R.id.error_stub);
        // Reset because a new view hierarchy has a fresh stub; showErrorView inflates it lazily.
        errorView = null;
        recyclerView = (RotaryRecycleView) v.findViewById(R.id.recyclerView);

        recyclerView.setOnSlideTouchListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(
                getActivity(), LinearLayoutManager.VERTICAL, false));
        LineDividerDecoration decoration = new LineDividerDecoration(
                0, getResources().getColor(R.color.app_divider), 1, 0);
        recyclerView.addItemDecoration(decoration);
        if (adapter == null) {
            adapter = new AppListAdapter(getActivity(), this);
        }
        recyclerView.setAdapter(adapter);

        // Refreshes a single row when WatchFaceManager reports that a watch face finished
        // installing.
        WatchFaceManager.getInstance().setAddedListener(dataListener);
        adapter.setOnItemClickListener((adapter, viewHolder, item) ->
                handleItemClick(adapter, viewHolder, item));
    }

    /**
     * Dispatches on the row type. For a WearItem, status NON is marked INSTALLING and the holder
     * is redrawn before addWatchFace, so progress shows at once. An INSTALLED face is applied and
     * a toast is shown. Clicks in any other status are ignored.
     */
    private void handleItemClick(
            AppListAdapter adapter, AppViewHolder viewHolder, ListItem item) {
        if (item.isType1()) {
            SearchAppUtil.openSearch(this);
        } else if (item.isSectionType()) {
            openAppDetail(item);
        } else if (item.isType32()) {
            final WearItem wear = (WearItem) item;
            if (item.app.mAppStatus == AppItem.APP_STATUS_NON) {
                item.app.mAppStatus = AppItem.APP_STATUS_INSTALLING;
                viewHolder.showStatus(item.app);
                WatchFaceManager.getInstance().addWatchFace(wear);
            } else if (item.app.mAppStatus == AppItem.APP_STATUS_INSTALLED) {
                ApkUtil.changeWatchFace(getActivity(), wear.path, wear.nodeName);
                ToastUtils.showToast(getActivity().getString(R.string.watchface_applied));
            }
        }
    }

    /**
     * Decides between reusing what is held and fetching again. Example: the adapter is empty and
     * myWatchFace holds 3 items in a non-completed state, so the state becomes NORMAL and the list
     * is rebuilt as a header plus 3 rows with no footer. With no section at all, loadData runs.
     */
    private void updateViewState() {
        if (adapter != null && adapter.getItemCount() > 0) {
            hideLoading();
        } else {
            if (myWatchFace != null && myWatchFace.state != HomeSection.STATE_COMPLETED) {
                myWatchFace.state = HomeSection.STATE_NORMAL;
            }
            if (myWatchFace != null && myWatchFace.size() > 0) {
                showSectionItems();
                hideLoading();
                return;
            }
            loadData();
            return;
        }
    }

    private void loadData() {
        // The override ignores the boolean for its own views and always shows the placeholder,
        // hiding the list, empty text and error view.
        setLoadingVisible(false, -1);

        ApiManager.sendFragmentRequest(this,
                new DownloadSuccessRequest(),
                new ApiRequest.ResponseListener<DownloadSuccessResponse>() {
                    @Override
                    public void onSuccess(
                            DownloadSuccessResponse response, boolean isAttached) {
                        // A result that arrives after the fragment is detached is dropped;
                        // getString and the views below need an attached fragment.
                        if (!isAttached) {
                            return;
                        }
                        if (response != null && response.isSuccess()) {
                            List<AppItem> items = AppStateConverter.getInstance()
                                    .convertAll(response.data);
                            myWatchFace = new HomeSection();
                            myWatchFace.setTitle(getString(R.string.my_watch_face));
                            myWatchFace.addAll(items);
                            myWatchFace.state = HomeSection.STATE_COMPLETED;

                            // With a wearable connected, display waits for
                            // WatchFaceManager.collect to deliver its items. Otherwise the server
                            // data alone decides between the empty view and the list.
                            if (WearStateUtils.isWearConnected()) {
                                registerDataListener();
                            } else if (CollectionUtil.isEmpty(response.data)) {
                                showEmptyView();
                            } else {
                                showSectionItems();
                                hideLoading();
                            }
                        } else {
                            // A failed or unsuccessful response shows the retry view. Retrying
                            // reloads only while the network is available; otherwise the click
                            // does nothing.
                            showErrorView(view -> {
                                retryFromSuccess(view);
                            });
                        }
                    }

                    private void retryFromSuccess(View view) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            loadData();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, boolean isAttached) {
                        if (!isAttached) {
                            return;
                        }
                        showErrorView(view -> {
                            retryFromError(view);
                        });
                    }

                    private void retryFromError(View view) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            loadData();
                        }
                    }
                });
    }

    private void registerDataListener() {
        WatchFaceManager.getInstance().collect(items -> onDataLoaded(items));
    }

    /**
     * The empty view appears only when both the collected items and the server section are empty;
     * otherwise both are merged into the list.
     */
    private void onDataLoaded(List<WearItem> items) {
        if (CollectionUtil.isEmpty(items) && isEmptyState()) {
            showEmptyView();
        } else {
            populateAdapter(items);
            hideLoading();
        }
    }

    private void showSectionItems() {
        populateAdapter(null);
    }

    /**
     * Builds the rows in order: header type 19, each server item as 20 if it is in the watch face
     * category or else 3, then the collected WearItems, then footer type 6 when the section is
     * COMPLETED. Example: 2 server items (one a watch face), 1 collected item and a completed
     * state give [19, 20, 3, wear, 6], five rows. With nothing on either side the adapter gets an
     * empty list.
     */
    private void populateAdapter(List<WearItem> items) {
        List<ListItem> newItems = new ArrayList<>();
        if (isEmptyState() && CollectionUtil.isEmpty(items)) {
            // nothing
        } else {
            newItems.add(new ListItem(19, null, myWatchFace));
            if (!isEmptyState()) {
                for (AppItem item : myWatchFace.getAppItems()) {
                    newItems.add(new ListItem(AppUtil.isWatchfaceCategory(item.app)
                            ? 20 : 3, item, myWatchFace));
                }
            }
            if (!CollectionUtil.isEmpty(items)) {
                newItems.addAll(items);
            }
            if (HomeSection.STATE_COMPLETED == myWatchFace.state) {
                newItems.add(new ListItem(6, null, myWatchFace));
            }
        }
        adapter.setItems(newItems);
    }

    /**
     * True when no section exists or its content list is empty.
     */
    private boolean isEmptyState() {
        return myWatchFace == null || CollectionUtil.isEmpty(myWatchFace.getContentList());
    }

    private void showEmptyView() {
        hideErrorView();
        placeholderView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Calls the base class first, then forces this screen's own loading layout.
     */
    @Override
    protected void setLoadingVisible(boolean visible, int messageId) {
        super.setLoadingVisible(visible, messageId);
        hideErrorView();
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the list the only visible state and hands it to the base class through setView.
     */
    @Override
    protected void hideLoading() {
        setView(recyclerView);
        hideErrorView();
        emptyView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * A ViewStub can be inflated only once, so the inflated view is cached in errorView. The retry
     * listener is replaced on every call, so the latest caller's retry runs.
     */
    private void showErrorView(View.OnClickListener retryListener) {
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);
        errorView.findViewById(R.id.retry_ll).setOnClickListener(retryListener);
    }

    private void hideErrorView() {
        // Nothing to hide while the stub has never been inflated.
        if (errorView == null) return;
        if (errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the row by the installed item's position in the adapter's current item list.
     */
    private WatchFaceManager.OnWatchFaceInstalledListener dataListener = item ->
            adapter.notifyItemChanged(adapter.getItems().indexOf(item));

    /**
     * All three MainController callbacks forward the changed app to the adapter. The null check
     * covers callbacks that arrive when no adapter exists.
     */
    @Override
    public void onAppAdded(AppItem app) {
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
        // No page name is reported for this screen.
        return null;
    }
}
