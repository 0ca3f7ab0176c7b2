/*
 * Lists installed apps that have a newer server version, plus recently updated apps, and offers
 * detail, update-all or cancel-all. Loading reads the device's installed package names and POSTs
 * them as JSON to the check-versions URL. Converted results whose wearVersionCode exceeds
 * mLocalVersionCode go into updatesSection. recentSection is refilled from AppStateManager's apps
 * that are still installed. When auto update is off and new updates were found, they are saved
 * through AppUpdateHelper; otherwise the saved updates are cleared. showUpdates builds the adapter
 * rows from both sections. While the view exists, MainController events refresh the rows.
 */
package com.torsazo.ticwear.appstore.ui.applist;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.ContentItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.AppListResponse;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.update.AppUpdateHelper;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.MyAppRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class UpdatesFragment extends AppListFragment implements MainController.AppListener {

    private TextView emptyView;

    private View loadingView;
    private MyAppRecycleView recyclerView;
    private ViewStub errorStub;
    private View errorView;

    private AppListAdapter adapter;
    /**
     * Both sections live as long as the fragment. updatesSection is never cleared and relies on
     * contains checks to avoid duplicates, while recentSection is emptied on every successful
     * reply.
     */
    private HomeSection updatesSection = new HomeSection("type_updates");
    private HomeSection recentSection = new HomeSection("type_recent_updated");

    public static UpdatesFragment newInstance() {
        return new UpdatesFragment();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_updates, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        loadApps();

        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    private void bindViews(View rootView) {
        loadingView = rootView.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) rootView.findViewById(R.id.error_stub);
        errorView = null;
        emptyView = (TextView) rootView.findViewById(R.id.empty_app_tv);

        recyclerView = (MyAppRecycleView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setOnSlideTouchListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));

        LineDividerDecoration decoration = new LineDividerDecoration(0,
                getResources().getColor(R.color.app_divider), 1, 0);
        recyclerView.addItemDecoration(decoration);

        // A new adapter is created on every view bind. Unlike the install screen, it is built
        // without the fragment argument.
        adapter = new AppListAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        updatesSection.setTitle(getString(R.string.section_updates));
        // The completed state makes showUpdates append the closing row of type 6.
        updatesSection.state = HomeSection.STATE_COMPLETED;
    }

    /**
     * If the adapter already has rows, only the list is shown. Otherwise the installed package
     * names are sent for a version check, and a device with no package names goes straight to the
     * empty text.
     */
    private void loadApps() {
        if (adapter != null && adapter.getItemCount() > 0) {
            hideLoading();
        } else {
            List<String> localApps = ApkUtil.getInstalledPackageNames(getActivity());
            if (!CollectionUtil.isEmpty(localApps)) {
                checkLocalApps(localApps);
            } else {
                showEmptyState();
            }
        }
    }

    /**
     * With two updates and one recent app, the rows are 19, the action row, update 1 (labelled
     * waiting), update 2, recent 1 (labelled recently updated), then 6. The header and action rows
     * use updatesSection even when it has no apps.
     */
    private void showUpdates() {
        List<ListItem> items = new ArrayList<>();

        boolean hasTask = false;

        List<ContentItem> apps = updatesSection.getContentList();
        items.add(new ListItem(19, null, updatesSection));
        for (int i = 0; i < apps.size(); i++) {
            AppItem appItem = (AppItem) apps.get(i);
            ListItem item = new ListItem(43, appItem, updatesSection);
            items.add(item);

            // Only the first row of each group carries a label, which acts as that group's
            // heading.
            if (i == 0) {
                item.label = getString(R.string.waiting_for_updates);
            }

            if (AppDownloadManager.getInstance().findTaskByPackage(appItem
                    .getPackageName()) != null) {
                hasTask = true;
            }
        }

        apps = recentSection.getContentList();
        for (int i = 0; i < apps.size(); i++) {
            AppItem appItem = (AppItem) apps.get(i);
            ListItem item = new ListItem(43, appItem, recentSection);
            items.add(item);

            if (i == 0) {
                item.label = getString(R.string.section_recently_updated);
            }

            if (AppDownloadManager.getInstance().findTaskByPackage(appItem
                    .getPackageName()) != null) {
                hasTask = true;
            }
        }

        // Header action: cancel all while a download is queued, update all otherwise
        int type = 10;
        if (hasTask) {
            type = 9;
        }
        items.add(1, new ListItem(type, null, updatesSection));

        if (HomeSection.STATE_COMPLETED == updatesSection.state) {
            items.add(new ListItem(6, null, updatesSection));
        }

        adapter.setItems(items);
        adapter.setOnItemClickListener(itemClickListener);
    }

    private AppListAdapter.OnItemClickListener itemClickListener = new AppListAdapter
            .OnItemClickListener() {

        @Override
        public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem item) {
            // Both actions work on the combined apps of the two sections, so recently updated apps
            // are included in cancel-all and update-all.
            if (item.isType9() || item.isType10()) {
                List<AppItem> list = new ArrayList<AppItem>();
                List<AppItem> updateList = updatesSection.getAppItems();
                List<AppItem> recentList = recentSection.getAppItems();

                if (!CollectionUtil.isEmpty(updateList)) {
                    list.addAll(updateList);
                }
                if (!CollectionUtil.isEmpty(recentList)) {
                    list.addAll(recentList);
                }
                if (item.isType9()) {
                    AppDownloadManager.getInstance().removeTasks(list);
                } else if (item.isType10()) {
                    // Tasks are added before startDownloadList runs, then an update_all event is
                    // logged with the package names.
                    AppDownloadManager.getInstance().addTasks(list);
                    AppUtil.startDownloadList(getActivity(), list, UpdatesFragment.this);
                    trackPageEvent("update_all", null, StoreLogTracker
                            .packageNamesParams(list));
                }
            } else if (item.isSectionType()) {
                openAppDetail(item);
            }
        }

    };

    private void checkLocalApps(final List<String> packageNames) {
        setLoadingVisible(false, -1);

        // The whole package-name list becomes the POST body, and it is also written to the log.
        String params = JsonUtil.toJson(packageNames);
        Logger.log("UpdateAppsFragment", "checkLocalApp params = " + params);
        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Replies that arrive after the fragment is detached are ignored, so no view is
                // touched.
                if (!isAdded()) {
                    return;
                }
                Logger.log("UpdateAppsFragment", "checkLocalApp response = " + response);

                AppListResponse appListResponse = JsonUtil.parseJson(response,
                        AppListResponse.class);
                // An unparsable or unsuccessful reply shows the retry view. Retry re-posts the
                // same captured package names, but only when a network is available.
                if (appListResponse == null || !appListResponse.isSuccess()) {
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                checkLocalApps(packageNames);
                            }
                        }
                    });
                    return;
                }

                if (!CollectionUtil.isEmpty(appListResponse.data)) {
                    List<AppItem> apps = AppStateConverter.getInstance()
                            .convertAll(appListResponse.data);

                    List<AppInfo2> updateInfoList = new ArrayList<>();
                    for (AppItem appItem : apps) {
                        // For example, a server code of 12 against a local 10 is added, while
                        // equal codes are skipped. The contains check stops repeated checks from
                        // adding the same app twice.
                        if (appItem.app.wearVersionCode > appItem.mLocalVersionCode &&
                                !updatesSection.contains(appItem)) {
                            updatesSection.add(appItem);
                            updateInfoList.add(appItem.app);
                        }
                    }
                    // This branch is skipped when the reply has no data, so previously saved
                    // updates are left as they were.
                    if (!SettingsPrefs.isAutoUpdate() && !CollectionUtil.isEmpty(updateInfoList)) {
                        AppUpdateHelper.saveUpdates(getActivity(), updateInfoList);
                    } else {
                        AppUpdateHelper.clearUpdates(getActivity());
                    }
                }

                // Recently updated apps come from AppStateManager, not the server reply, and are
                // kept only while still installed. The section is a field, so it is emptied first.
                recentSection.getContentList().clear();
                for (AppItem appItem : AppStateManager.getInstance().getApps()) {
                    if (ApkUtil.isAppInstalled(getActivity(), appItem.getPackageName())) {
                        recentSection.add(appItem);
                    }
                }
                // The empty text shows only when both sections are empty; either group alone is
                // enough to show the list.
                if (CollectionUtil.isEmpty(updatesSection.getContentList()) && CollectionUtil
                        .isEmpty(recentSection.getContentList())) {
                    showEmptyState();
                } else {
                    // The list is made visible before its rows are built from both sections.
                    hideLoading();
                    showUpdates();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                showRetry(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            checkLocalApps(packageNames);
                        }
                    }
                });
            }
        };

        // The request is sent directly through Volley listeners, so the isAdded checks above stand
        // in for an attached flag.
        ApiManager.sendJsonRequest(Request.Method.POST, AppUtil.getCheckAppsVersionUrl(getActivity
                ()), params, responseListener, errorListener);
    }

    @Override
    protected void hideLoading() {
        setView(recyclerView);

        hideRetry();

        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setLoadingVisible(boolean show, int messageId) {
        // The base class runs first. Afterwards the loading view is always shown, whatever show
        // is, and the list, empty text and retry view are hidden.
        super.setLoadingVisible(show, messageId);

        hideRetry();

        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showEmptyState() {
        hideRetry();

        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * The stub is inflated once, and each call replaces the retry listener with the one for the
     * current failure.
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
            adapter.updateAppStatus(appItem);
        }
        // The list is rebuilt only when the app is in updatesSection, so the action row can switch
        // to cancel-all. Apps that are only in recentSection just get their row updated.
        if (updatesSection.contains(appItem)) {
            showUpdates();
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
        return "updates_apps";
    }

}
