/*
 * Shows apps from AppRestoreMgr's installed-apps list whose packages are missing on this device,
 * and lets the user open one, install them all or cancel their downloads. The list comes from
 * AppRestoreMgr's cache when it is not empty. Otherwise it comes from an InstallSuccessRequest,
 * and the converted result is written back to that cache. showInstalledApps keeps only the entries
 * ApkUtil reports as not installed, and showAppList turns the shared section into adapter rows.
 * While the view exists, the fragment listens to MainController so download events refresh the
 * rows.
 */
package com.torsazo.ticwear.appstore.ui.applist;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.InstallSuccessRequest;
import com.torsazo.ticwear.appstore.net.api.InstallSuccessResponse;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppRestoreMgr;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.MyAppRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NotInstalledAppsFragment extends AppListFragment implements MainController.AppListener {

    private TextView emptyView;

    private View loadingView;
    private MyAppRecycleView recyclerView;
    private ViewStub errorStub;
    private View errorView;

    private AppListAdapter adapter;
    /**
     * Created with the fragment rather than the view, so apps added here outlive a view rebuild,
     * and loadApps can show them again without a new request.
     */
    private HomeSection section = new HomeSection();

    public static NotInstalledAppsFragment newInstance() {
        return new NotInstalledAppsFragment();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_not_installed_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views and adapter must be bound before loadApps, which reads the adapter and toggles
        // these views.
        bindViews(view);
        loadApps();

        // Paired with removeListener in onDestroyView, so MainController only calls back while the
        // views it updates exist.
        MainController.getInstance().addListener(this);

        AppRestoreMgr.getInstance().stopRestore();
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    private void bindViews(View rootView) {
        emptyView = (TextView) rootView.findViewById(R.id.empty_app_tv);
        loadingView = rootView.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) rootView.findViewById(R.id.error_stub);
        // The stub belongs to the freshly inflated layout, so any error view from an earlier view
        // is dropped and showRetry inflates a new one on demand.
        errorView = null;

        recyclerView = (MyAppRecycleView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setOnSlideTouchListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        LineDividerDecoration decoration = new LineDividerDecoration(0,
                getResources().getColor(R.color.app_divider), 1, 0);
        recyclerView.addItemDecoration(decoration);

        // The adapter is kept across view rebuilds, which is what lets loadApps find existing
        // rows.
        if (adapter == null) {
            adapter = new AppListAdapter(getActivity(), this);
        }
        recyclerView.setAdapter(adapter);
        // This listener only opens details; showAppList replaces it with itemClickListener, which
        // also handles the install-all and cancel-all rows.
        adapter.setOnItemClickListener(this::onItemClicked);

        section.setTitle(getString(R.string.section_all_apps));
        // Marking the section completed makes showAppList append the closing row of type 6.
        section.state = HomeSection.STATE_COMPLETED;
    }

    private void onItemClicked(AppListAdapter adapter, AppViewHolder holder, ListItem item) {
        if (item.isSectionType()) {
            openAppDetail(item);
        }
    }

    /**
     * Sources are tried in order: existing adapter rows, then the section, then AppRestoreMgr's
     * cached list, and only then a network request. The first two branches both rebuild rows from
     * the section.
     */
    private void loadApps() {
        if (adapter != null && adapter.getItemCount() > 0) {
            showAppList();
            hideLoading();
        } else if (section != null && section.size() > 0) {
            showAppList();
            hideLoading();
        } else {
            List<AppItem> installedApps = AppRestoreMgr.getInstance().getInstalledApps();
            if (!CollectionUtil.isEmpty(installedApps)) {
                showInstalledApps(installedApps);
            } else {
                fetchInstalledApps();
            }
        }
    }

    private void fetchInstalledApps() {
        // The arguments are ignored by the override below, which always shows the loading view and
        // hides the list, empty text and retry view.
        setLoadingVisible(false, -1);
        ApiManager.sendFragmentRequest(this, new InstallSuccessRequest(),
                new ApiRequest.ResponseListener<InstallSuccessResponse>() {

                    @Override
                    public void onSuccess(InstallSuccessResponse response, boolean isAttached) {
                        // Replies flagged not attached are dropped without touching any view.
                        if (!isAttached) {
                            return;
                        }
                        // A null or unsuccessful reply shows the retry view. Tapping retry
                        // refetches only when a network is available; otherwise nothing happens
                        // and the retry view stays.
                        if (response != null && response.isSuccess()) {
                            List<AppItem> apps = AppStateConverter
                                    .getInstance().convertAll(response.data);
                            // Caching the converted list lets a later loadApps skip the request.
                            AppRestoreMgr.getInstance().setInstalledApps(apps);
                            showInstalledApps(apps);
                        } else {
                            showRetry(this::retryOnSuccess);
                        }
                    }

                    private void retryOnSuccess(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            fetchInstalledApps();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, boolean isAttached) {
                        if (!isAttached) {
                            return;
                        }
                        showRetry(this::retryOnError);
                    }

                    private void retryOnError(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            fetchInstalledApps();
                        }
                    }
                });
    }

    /**
     * Items are appended to the field section. For example, if three apps arrive and one is
     * already installed, two are added and the list shows. If all three are installed and the
     * section was empty, the empty text shows instead.
     */
    private void showInstalledApps(Collection<AppItem> apps) {
        for (AppItem appItem : apps) {
            if (!ApkUtil.isAppInstalled(getActivity(), appItem.getPackageName())) {
                section.add(appItem);
            }
        }

        if (section.size() > 0) {
            showAppList();
            hideLoading();
        } else {
            showEmptyState();
        }
    }

    private void showAppList() {
        List<ListItem> items = new ArrayList<>();

        // Rows for two apps end up as 19, the action row, app, app, then 6, because the action row
        // is inserted at index 1 after the loop.
        items.add(new ListItem(19, null, section));

        boolean hasTask = false;
        for (AppItem appItem : section.getAppItems()) {
            // Watchface-category apps get row type 20; all others get type 3.
            items.add(new ListItem(AppUtil.isWatchfaceCategory(appItem.app) ? 20 : 3, appItem,
                    section));

            // One queued download for any listed package is enough to switch the action row to
            // cancel-all.
            if (AppDownloadManager.getInstance().findTaskByPackage(appItem
                    .getPackageName()) != null) {
                hasTask = true;
            }
        }

        // Header action: cancel all while a download is queued, install all otherwise
        int type = 42;
        if (hasTask) {
            type = 9;
        }
        items.add(1, new ListItem(type, null, section));

        if (HomeSection.STATE_COMPLETED == section.state) {
            items.add(new ListItem(6, null, section));
        }

        adapter.setItems(items);
        adapter.setOnItemClickListener(itemClickListener);
    }

    private AppListAdapter.OnItemClickListener itemClickListener = new AppListAdapter
            .OnItemClickListener() {

        @Override
        public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem item) {
            if (item.isType9()) {
                // Cancel removes download tasks for every app in the section, not just the tapped
                // row.
                AppDownloadManager.getInstance().removeTasks(section.getAppItems());
            } else if (item.isType42()) {
                // Starts downloads for every app in the section, then logs an install_all event
                // with their package names.
                AppUtil.startDownloadList(getActivity(), section.getAppItems(),
                        NotInstalledAppsFragment.this);
                trackPageEvent("install_all", null, StoreLogTracker
                        .packageNamesParams(section.getAppItems()));
            } else if (item.isSectionType()) {
                openAppDetail(item);
            }
        }

    };

    private void showEmptyState() {
        hideRetry();

        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setLoadingVisible(boolean show, int messageId) {
        // The base class runs first. Afterwards this view's own placeholders are forced into the
        // loading state, whatever show is.
        super.setLoadingVisible(show, messageId);

        hideRetry();

        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        setView(recyclerView);

        hideRetry();

        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * The stub is inflated only once, so later calls reuse errorView and just replace its retry
     * click listener.
     */
    private void showRetry(View.OnClickListener clickListener) {
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);
        errorView.findViewById(R.id.retry_ll).setOnClickListener(clickListener);
    }

    private void hideRetry() {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAppAdded(AppItem appItem) {
        if (adapter != null) {
            // The row is updated first. When the app belongs to the section, the whole list is
            // rebuilt so the action row can switch between install-all and cancel-all.
            adapter.updateAppStatus(appItem);
        }
        if (section.contains(appItem)) {
            showAppList();
        }
    }

    @Override
    public void onAppProgress(AppItem appItem) {
        if (adapter != null) {
            adapter.updateAppStatus(appItem);
        }
    }

    @Override
    public void onAppStatusChanged(AppItem appItem, String errMsg) {
        if (adapter != null) {
            adapter.updateAppStatus(appItem);
        }
    }

    @Override
    public String getPageName() {
        return null;
    }

}
