/*
 * Builds the watch's My apps list from five groups of app items: downloading, updates, up to date,
 * recently updated and phone apps. Each group is rendered into its own AppListAdapter, and all the
 * adapters are chained in one RecyclerViewMergeAdapter. loadData fills downloading and recently
 * updated from local managers, then checkLocalApps and checkPhoneApps post package lists to the
 * server, sort the results into groups, and finish in refreshSections. After that, MainController
 * callbacks move items between groups as their status changes, and rebuild the list. The sections
 * list doubles as the loaded flag: while it is empty, loadSections reloads and the callbacks do
 * nothing.
 */
package com.torsazo.ticwear.appstore.ui.applist;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.wearable.view.RecyclerViewMergeAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.clockwork.home.localedition.packages.client.CompanionPackage;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.ContentItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.AppListResponse;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.status.MainController;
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

public class MyAppsFragment extends AppListFragment implements MainController.AppListener {
    /**
     * Display order follows the order adapters are added in initViews (my apps, downloading,
     * updates, up to date, recently updated, phone apps), not their order in sections.
     */
    private RecyclerViewMergeAdapter mergeAdapter = new RecyclerViewMergeAdapter();
    private ViewStub errorStub;
    private View errorView;

    /**
     * Holds the adapters that had content at the last refreshSections, with myAppsSection appended
     * last only when some other section is present.
     */
    private List<AppListAdapter> sections = new ArrayList<>();
    private TextView emptyTextView;
    private View loadingView;

    private MyAppRecycleView recyclerView;

    /**
     * These adapters and mergeAdapter are instance fields, so on a recreated view initViews keeps
     * the existing ones and the null checks stop them being added to the merge adapter twice.
     */
    private AppListAdapter myAppsSection;
    private AppListAdapter downloadingSection;
    private AppListAdapter updatesSection;
    private AppListAdapter upToDateSection;
    private AppListAdapter recentlyUpdatedSection;
    private AppListAdapter phoneAppsSection;

    /**
     * The click listener matches item section types against the first and third of these strings
     * to choose which group's download tasks to remove.
     */
    private HomeSection downloadingGroup = new HomeSection("type_downloading");
    private HomeSection upToDateGroup = new HomeSection("type_up_to_date");
    private HomeSection updatesGroup = new HomeSection("type_updates");
    private HomeSection recentlyUpdatedGroup = new HomeSection("type_recent_updated");
    private HomeSection phoneAppsGroup = new HomeSection("type_phone_apps");

    /**
     * An isType9 item removes every download task of its own group, either downloading or updates.
     * An isType10 item starts downloads for all update items and logs the same package names. Any
     * other section-type item opens the app's detail page.
     */
    private AppListAdapter.OnItemClickListener itemClickListener = new AppListAdapter.OnItemClickListener() {
        @Override
        public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem item) {
            if (item.isType9()) {
                if("type_downloading".equals(item.info.getSectionType())) {
                    AppDownloadManager.getInstance().removeTasks(downloadingGroup.getAppItems());
                }else if("type_updates".equals(item.info.getSectionType())) {
                    AppDownloadManager.getInstance().removeTasks(updatesGroup.getAppItems());
                }
            } else if (item.isType10()) {
                // All items in updatesGroup are handed over at once, including any already marked
                // in the downloading group.
                AppUtil.startDownloadList(getActivity(), updatesGroup.getAppItems(), MyAppsFragment.this);
                trackPageEvent("update_all", null, StoreLogTracker.packageNamesParams(updatesGroup.getAppItems()));
            } else if (item.isSectionType()) {
                openAppDetail(item);
            }
        }
    };

    public static MyAppsFragment newInstance() {
        return new MyAppsFragment();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_myapps, container, false);
    }

    /**
     * initViews must run before loadSections, because the load path immediately touches
     * loadingView, emptyTextView and recyclerView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        loadSections();
        // The listener is registered after the load has started and is removed in onDestroyView.
        // Callbacks arriving before the first refreshSections return early because sections is
        // still empty.
        MainController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        MainController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    private void initViews(View view) {
        downloadingGroup.setTitle(getString(R.string.section_downloading));
        updatesGroup.setTitle(getString(R.string.section_updates));
        upToDateGroup.setTitle(getString(R.string.section_up_to_date));
        recentlyUpdatedGroup.setTitle(getString(R.string.section_recently_updated));
        phoneAppsGroup.setTitle(getString(R.string.section_phone_apps));

        emptyTextView = (TextView) view.findViewById(R.id.empty_app_tv);
        loadingView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) view.findViewById(R.id.error_stub);
        errorView = null;
        recyclerView = (MyAppRecycleView) view.findViewById(R.id.recyclerView);
        recyclerView.setOnSlideTouchListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        LineDividerDecoration itemDecoration = new LineDividerDecoration(0, getResources().getColor(R.color.app_divider), 1, 0);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(mergeAdapter);


        // This section holds a single fixed item built with 19 and the drawer_my_apps title.
        if (myAppsSection == null) {
            myAppsSection = new AppListAdapter(getActivity(), this);
            List<ListItem> items = new ArrayList<>();
            items.add(new ListItem(19, getString(R.string.drawer_my_apps)));
            myAppsSection.setItems(items);
            mergeAdapter.addAdapter(myAppsSection);
        }

        if (downloadingSection == null) {
            downloadingSection = new AppListAdapter(getActivity(), this);
            mergeAdapter.addAdapter(downloadingSection);
        }
        if (updatesSection == null) {
            updatesSection = new AppListAdapter(getActivity(), this);
            mergeAdapter.addAdapter(updatesSection);
        }
        if (upToDateSection == null) {
            upToDateSection = new AppListAdapter(getActivity(), this);
            mergeAdapter.addAdapter(upToDateSection);
        }
        if (recentlyUpdatedSection == null) {
            recentlyUpdatedSection = new AppListAdapter(getActivity(), this);
            mergeAdapter.addAdapter(recentlyUpdatedSection);
        }
        if (phoneAppsSection == null) {
            phoneAppsSection = new AppListAdapter(getActivity(), this);
            mergeAdapter.addAdapter(phoneAppsSection);
        }
    }

    /**
     * A non-empty sections list means an earlier view already completed a load. The kept adapters
     * are then shown as they are, with no new requests.
     */
    private void loadSections() {
        if (!CollectionUtil.isEmpty(sections)) {
            hideLoading();
        } else {
            loadData();
        }
    }

    /**
     * The setLoadingVisible override shows the loading placeholder whatever flag is passed, so
     * false here still shows it.
     */
    private void loadData() {
        setLoadingVisible(false, -1);
        // The groups outlive a view whose load did not finish, so these two are filled afresh.
        downloadingGroup.getContentList().clear();
        List<AppItem> downloadingApps = AppDownloadManager.getInstance().getInnerAppList();
        if (!CollectionUtil.isEmpty(downloadingApps)) {
            downloadingGroup.addAll(downloadingApps);
        }

        // Recently updated is rebuilt in the order AppStateManager returns its apps.
        recentlyUpdatedGroup.getContentList().clear();
        for(AppItem item : AppStateManager.getInstance().getApps()) {
            recentlyUpdatedGroup.add(item);
        }

        // The chain falls through by what is available. Installed packages go to the server check,
        // which chains on to phone apps. Otherwise companion packages go straight to the phone
        // check. With neither, the list is drawn only from the two locally filled groups, and if
        // those are empty too the empty state appears.
        List<String> pkgList = ApkUtil.getInstalledPackageNames(getActivity());
        if (!CollectionUtil.isEmpty(pkgList)) {
            checkLocalApps(pkgList);
        } else {
            List<CompanionPackage> companionList = getCompanionPackages();
            if (!CollectionUtil.isEmpty(companionList)) {
                List<String> packageNames = new ArrayList<>();
                for (CompanionPackage companion : companionList) {
                    // The field a of each companion package forms the list sent to the server.
                    packageNames.add(companion.a);
                }
                checkPhoneApps(packageNames);
            } else {
                refreshSections();
            }
        }
    }

    /**
     * Posts the package names as JSON to the version-check URL. A success sorts the answer into
     * groups and chains to the phone-app check. Both a failure reply and a transport error show
     * the error view, whose retry re-sends the same list, but only when the network is available;
     * otherwise the tap does nothing.
     */
    private void checkLocalApps(final List<String> packageNames) {
        String params = JsonUtil.toJson(packageNames);
        Logger.log("MyAppsFragment", "checkLocalApp params = " + params);

        ApiManager.sendJsonRequest(Request.Method.POST, AppUtil.getCheckAppsVersionUrl(getActivity()), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The reply can arrive after the fragment is detached, when getActivity would be
                // null, so late replies are dropped.
                if (!isAdded()) {
                    return;
                }
                Logger.log("MyAppsFragment", "checkLocalApp response = " + response);
                AppListResponse appListResponse = JsonUtil.parseJson(response, AppListResponse.class);
                if (appListResponse == null || !appListResponse.isSuccess()) {
                    showErrorView(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                setLoadingVisible(false, -1);
                                checkLocalApps(packageNames);
                            }
                        }
                    });
                    return;
                }

                // An empty data list skips grouping and leaves the saved updates untouched, but
                // the phone-app check still runs.
                if (!CollectionUtil.isEmpty(appListResponse.data)) {

                    List<AppItem> appItems = AppStateConverter.getInstance().convertAll(appListResponse.data);

                    List<AppInfo2> updateApps = new ArrayList<AppInfo2>();

                    // These groups are not cleared before loading, so the contains checks keep a
                    // retry or reload from adding duplicates. Items with other statuses are
                    // ignored.
                    for(AppItem app : appItems) {
                        if(app.mAppStatus == AppItem.APP_STATUS_INSTALLED) {
                            if(!upToDateGroup.contains(app))
                                upToDateGroup.add(app);
                        } else if(app.mAppStatus == AppItem.APP_STATUS_UPDATE) {
                            // An app that needs an update but is already in the downloading group
                            // stays out of updatesGroup, yet it is still counted in updateApps
                            // below.
                            if(!downloadingGroup.contains(app)) {
                                if(!updatesGroup.contains(app)) {
                                    updatesGroup.add(app);
                                }
                            }
                            updateApps.add(app.app);
                        }
                    }

                    // For example, with two apps needing updates and auto-update off, both of
                    // their AppInfo2 objects are saved. With auto-update on, or with no updates,
                    // the saved list is cleared instead.
                    if(SettingsPrefs.isAutoUpdate() || CollectionUtil.isEmpty(updateApps)) {
                        AppUpdateHelper.clearUpdates(getActivity());
                    } else {
                        AppUpdateHelper.saveUpdates(getActivity(), updateApps);
                    }
                }

                List<CompanionPackage> companionList = getCompanionPackages();
                if (!CollectionUtil.isEmpty(companionList)) {
                    // This local list exists only inside the if block. The retry listeners above
                    // still capture the method's packageNames parameter.
                    List<String> packageNames = new ArrayList<>();
                    for (CompanionPackage companion : companionList) {
                        packageNames.add(companion.a);
                    }
                    checkPhoneApps(packageNames);
                } else {
                    refreshSections();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                showErrorView(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            setLoadingVisible(false, -1);
                            checkLocalApps(packageNames);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the same version-check request for phone-side packages, with the same error view and
     * retry behaviour as checkLocalApps. Every successful reply ends in refreshSections.
     */
    private void checkPhoneApps(final List<String> packageNames) {
        String params = JsonUtil.toJson(packageNames);
        Logger.log("MyAppsFragment", "checkPhoneApps params = " + params);
        ApiManager.sendJsonRequest(Request.Method.POST, AppUtil.getCheckAppsVersionUrl(getActivity()), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log("MyAppsFragment", "checkPhoneApps onResponse = " + response);
                if (!isAdded()) {
                    return;
                }
                AppListResponse appListResponse = JsonUtil.parseJson(response, AppListResponse.class);
                if (appListResponse == null || !appListResponse.isSuccess()) {
                    showErrorView(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                setLoadingVisible(false, -1);
                                checkPhoneApps(packageNames);
                            }
                        }
                    });
                    return;
                }

                if (!CollectionUtil.isEmpty(appListResponse.data)) {
                    List<AppItem> appItems = AppStateConverter.getInstance().convertAll(appListResponse.data);
                    for (AppItem appItem : appItems) {
                        // An app already in any of the five groups is skipped. A package found
                        // both on the watch and on the phone therefore appears once, under its
                        // watch group.
                        if (!downloadingGroup.contains(appItem)
                                && !updatesGroup.contains(appItem)
                                && !upToDateGroup.contains(appItem)
                                && !recentlyUpdatedGroup.contains(appItem)
                                && !phoneAppsGroup.contains(appItem)) {
                            phoneAppsGroup.add(appItem);
                        }
                    }
                }

                refreshSections();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }

                showErrorView(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            setLoadingVisible(false, -1);
                            checkPhoneApps(packageNames);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks MainController to refresh the companion packages, then reads the list that
     * AppStateManager holds.
     */
    private List<CompanionPackage> getCompanionPackages() {
        MainController.getInstance().refreshCompanionPackages();
        return AppStateManager.getInstance().getCompanionPackages();
    }

    /**
     * Rebuilds every section adapter from its group. A group with items becomes a header built
     * with 11, then one row per app, built with 20 for watch faces and 3 otherwise. An empty group
     * has its adapter cleared and left out of sections.
     */
    private void refreshSections() {
        sections.clear();

        if (!CollectionUtil.isEmpty(downloadingGroup.getAppItems())) {
            List<ListItem> items = new ArrayList<>();
            List<ContentItem> apps = downloadingGroup.getContentList();
            for (int i = 0; i < apps.size(); i++) {
                // The downloading section also gets an entry built with 9 right after its header.
                if (i == 0) {
                    items.add(new ListItem(11, null, downloadingGroup));
                    items.add(new ListItem(9,null,downloadingGroup));
                }
                // The cast assumes every group's content list holds only AppItem objects.
                AppItem appItem = (AppItem) apps.get(i);
                items.add(new ListItem((AppUtil.isWatchfaceCategory(appItem.app) ? 20 : 3), appItem, downloadingGroup));
            }
            downloadingSection.setItems(items);
            downloadingSection.setOnItemClickListener(itemClickListener);
            sections.add(downloadingSection);
        } else {
            downloadingSection.clearItems();
        }

        if (!CollectionUtil.isEmpty(updatesGroup.getAppItems())) {
            List<ListItem> items = new ArrayList<>();
            boolean hasTask = false;
            List<ContentItem> apps = updatesGroup.getContentList();
            for (int i = 0; i < apps.size(); i++) {
                if (i == 0) {
                    items.add(new ListItem(11, null, updatesGroup));
                }
                AppItem appItem = (AppItem) apps.get(i);
                items.add(new ListItem((AppUtil.isWatchfaceCategory(appItem.app) ? 20 : 3), appItem, updatesGroup));
                // One app with a queued download task is enough to switch the updates section's
                // action entry.
                if(AppDownloadManager.getInstance().findTaskByPackage(appItem.getPackageName()) != null) {
                    hasTask = true;
                }
            }
            if (hasTask) {
                // Index 1 places the entry right after the header added on the first pass. For
                // example, apps A and B with a task for B give header, 9, A, B; with no task the
                // entry is built with 10 instead.
                items.add(1, new ListItem(9, null, updatesGroup));
            } else {
                items.add(1, new ListItem(10, null, updatesGroup));
            }
            updatesSection.setItems(items);
            updatesSection.setOnItemClickListener(itemClickListener);
            sections.add(updatesSection);
        } else {
            updatesSection.clearItems();
        }

        if (!CollectionUtil.isEmpty(upToDateGroup.getAppItems())) {
            List<ListItem> items = new ArrayList<>();
            List<ContentItem> apps = upToDateGroup.getContentList();
            for (int i = 0; i < apps.size(); i++) {
                if (i == 0) {
                    items.add(new ListItem(11, null, upToDateGroup));
                }
                AppItem appItem = (AppItem) apps.get(i);
                items.add(new ListItem((AppUtil.isWatchfaceCategory(appItem.app) ? 20 : 3), appItem, upToDateGroup));
            }
            upToDateSection.setItems(items);
            upToDateSection.setOnItemClickListener(itemClickListener);
            sections.add(upToDateSection);
        } else {
            upToDateSection.clearItems();
        }

        if (!CollectionUtil.isEmpty(recentlyUpdatedGroup.getAppItems())) {
            List<ListItem> items = new ArrayList<>();
            List<ContentItem> apps = recentlyUpdatedGroup.getContentList();
            for (int i = 0; i < apps.size(); i++) {
                if (i == 0) {
                    items.add(new ListItem(11, null, recentlyUpdatedGroup));
                }
                AppItem appItem = (AppItem) apps.get(i);
                items.add(new ListItem((AppUtil.isWatchfaceCategory(appItem.app) ? 20 : 3), appItem, recentlyUpdatedGroup));
            }
            recentlyUpdatedSection.setItems(items);
            recentlyUpdatedSection.setOnItemClickListener(itemClickListener);
            sections.add(recentlyUpdatedSection);
        } else {
            recentlyUpdatedSection.clearItems();
        }

        if (!CollectionUtil.isEmpty(phoneAppsGroup.getAppItems())) {
            List<ListItem> items = new ArrayList<>();
            List<ContentItem> apps = phoneAppsGroup.getContentList();
            for (int i = 0; i < apps.size(); i++) {
                if (i == 0) {
                    items.add(new ListItem(11, null, phoneAppsGroup));
                }
                AppItem appItem = (AppItem) apps.get(i);
                items.add(new ListItem((AppUtil.isWatchfaceCategory(appItem.app) ? 20 : 3), appItem, phoneAppsGroup));
            }
            phoneAppsSection.setItems(items);
            phoneAppsSection.setOnItemClickListener(itemClickListener);
            sections.add(phoneAppsSection);
        } else {
            phoneAppsSection.clearItems();
        }

        // The my-apps header is added only when some other section has content, so sections stays
        // empty exactly when all five groups are empty.
        if(!CollectionUtil.isEmpty(sections)) {
            sections.add(myAppsSection);
        }

        if (!CollectionUtil.isEmpty(sections)) {
            hideLoading();
        } else {
            showEmptyState();
        }
    }

    private void showEmptyState() {
        hideErrorView();
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Whatever visible is passed, this override hides the error, empty and list views and shows
     * the loading placeholder.
     */
    @Override
    protected void setLoadingVisible(boolean visible, int messageId) {
        super.setLoadingVisible(visible, messageId);
        hideErrorView();
        emptyTextView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        setView(recyclerView);
        hideErrorView();
        emptyTextView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // Sections were replaced in place, so the merge adapter is told to redraw all its rows.
        mergeAdapter.notifyDataSetChanged();
    }

    /**
     * The stub is inflated only on the first failure and errorView is reused afterwards. Each call
     * replaces the retry listener, so the latest failed request is the one retried.
     */
    private void showErrorView(View.OnClickListener listener) {
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);
        errorView.findViewById(R.id.retry_ll).setOnClickListener(listener);
    }

    private void hideErrorView() {
        // This does nothing until the stub has been inflated, because errorView stays null until
        // then.
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Each shown row refreshes its status first, then the item is moved between groups. For
     * example, an updatable app that gets installed with isUpdate set leaves updates, is appended
     * to up to date, and moves to the front of recently updated.
     */
    @Override
    public void onAppAdded(AppItem item) {
        if (CollectionUtil.isEmpty(sections)) {
            return;
        }
        for (AppListAdapter adapter : sections) {
            adapter.updateAppStatus(item);
        }

        // Once installed, the item leaves downloading and updates, and joins up to date only if it
        // is not already there.
        if(item.mAppStatus == AppItem.APP_STATUS_INSTALLED) {
            if(downloadingGroup.getContentList().contains(item)) {
                downloadingGroup.getContentList().remove(item);
            }
            if(updatesGroup.getContentList().contains(item)) {
                updatesGroup.getContentList().remove(item);
            }
            if(!upToDateGroup.getContentList().contains(item)) {
                upToDateGroup.add(item);
            }

            // The remove before addFirst keeps a reinstalled update from appearing twice in
            // recently updated.
            if(item.isUpdate) {
                if(recentlyUpdatedGroup.getContentList().contains(item)) {
                    recentlyUpdatedGroup.getContentList().remove(item);
                }
                recentlyUpdatedGroup.addFirst(item);
            }
        } else if(item.mAppStatus == AppItem.APP_STATUS_UPDATE) {
            if(downloadingGroup.getContentList().contains(item)) {
                downloadingGroup.getContentList().remove(item);
            }
            if(upToDateGroup.getContentList().contains(item)) {
                upToDateGroup.getContentList().remove(item);
            }

            if(!updatesGroup.getContentList().contains(item)) {
                updatesGroup.add(item);
            }
        } else if(item.mAppStatus == AppItem.APP_STATUS_NON) {
            if (downloadingGroup.getContentList().contains(item)) {
                downloadingGroup.getContentList().remove(item);
            }
        }

        if (!CollectionUtil.isEmpty(sections)) {
            refreshSections();
        }

    }

    /**
     * Progress only redraws rows that show this item; group membership does not change.
     */
    @Override
    public void onAppProgress(AppItem item) {
        if (CollectionUtil.isEmpty(sections)) {
            return;
        }
        for (AppListAdapter adapter : sections) {
            adapter.updateAppStatus(item);
        }
    }

    /**
     * The error message is not used here; rows only refresh the item's status.
     */
    @Override
    public void onAppStatusChanged(AppItem item,String errMsg) {
        if (CollectionUtil.isEmpty(sections)) {
            return;
        }
        for (AppListAdapter adapter : sections) {
            adapter.updateAppStatus(item);
        }
    }

    @Override
    public String getPageName() {
        return "my_apps";
    }
}
