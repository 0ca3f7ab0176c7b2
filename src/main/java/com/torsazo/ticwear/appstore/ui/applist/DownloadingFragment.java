/*
 * Lists the apps held in AppDownloadManager's inner list, with no network request. refreshView
 * copies that list into the section, or shows the empty view when it is empty. buildItems adds a
 * header and then one row per app, and inserts an action row at index 1. That row is type 9
 * (remove all tasks) while any app still has a download task, and type 42 (download all)
 * otherwise. onAppAdded rebuilds the rows whenever the event concerns an app in the section, so
 * the action row follows the task state.
 */
package com.torsazo.ticwear.appstore.ui.applist;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.ContentItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.MyAppRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadingFragment extends AppListFragment implements MainController.AppListener{

    private AppListAdapter adapter;
    private HomeSection section;

    private View loadingView;
    private TextView emptyView;
    private MyAppRecycleView listView;
    private ViewStub errorStub;
    private View errorView;

    /**
     * Handles both action rows and app rows. Type 9 removes the download tasks of every app in the
     * section. Type 42 starts downloading them all and logs an install_all event with their
     * package names.
     */
    private AppListAdapter.OnItemClickListener itemClickListener = new AppListAdapter.OnItemClickListener() {
        @Override
        public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem entity) {
            if (entity.isType9()) {
                AppDownloadManager.getInstance().removeTasks(section.getAppItems());
            } else if (entity.isType42()) {
                AppUtil.startDownloadList(getActivity(), section.getAppItems(), DownloadingFragment.this);
                trackPageEvent("install_all", null,
                        StoreLogTracker.packageNamesParams(section.getAppItems()));
            }else if (entity.isSectionType()) {
                openAppDetail(entity);
            }
        }
    };

    public static DownloadingFragment newInstance() {
        return new DownloadingFragment();
    }

    public DownloadingFragment() {
        // The section keeps the type_downloading type for the whole life of the fragment.
        section = new HomeSection("type_downloading");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_downloading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
        loadingView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub)view.findViewById(R.id.error_stub);
        emptyView = (TextView) view.findViewById(R.id.empty_app_tv);

        listView = (MyAppRecycleView) view.findViewById(R.id.recyclerView);
        listView.setOnSlideTouchListener(this);
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        LineDividerDecoration divider = new LineDividerDecoration(0, getResources().getColor(R.color.app_divider), 1, 0);
        listView.addItemDecoration(divider);
        // A new adapter is made for every view, so the rows always come from a fresh buildItems
        // for that view.
        adapter = new AppListAdapter(getActivity());
        listView.setAdapter(adapter);

        section.setTitle(getString(R.string.section_downloading));
        section.state = HomeSection.STATE_COMPLETED;
    }

    private void refreshView() {
        if (adapter != null && adapter.getItemCount() > 0) {
            hideLoading();
        } else {
            // The section lives as long as the fragment, so it is emptied before the apps from the
            // download manager are added again for a new view.
            List<AppItem> apps = AppDownloadManager.getInstance().getInnerAppList();
            if (!CollectionUtil.isEmpty(apps)) {
                section.getContentList().clear();
                section.addAll(apps);
                buildItems();
                hideLoading();
            } else {
                showEmpty();
            }
        }
    }

    /**
     * Needs a non-empty section: the header added at index 0 is what makes index 1 valid for the
     * action row. For example, apps A and B where only B has a task give [11, A, B], and after the
     * insert [11, 9, A, B].
     */
    private void buildItems() {
        List<ListItem> items = new ArrayList<>();
        boolean downloading = false;
        List<ContentItem> contentItems = section.getContentList();
        for (int i = 0, size = contentItems.size(); i < size; i++) {
            if (i == 0) {
                items.add(new ListItem(11, null, section));
            }
            // Every content item of this section came from the download manager's AppItem list, so
            // the cast holds.
            AppItem appItem = (AppItem) contentItems.get(i);
            int type = AppUtil.isWatchfaceCategory(appItem.app) ? 20 : 3;
            items.add(new ListItem(type, appItem, section));
            // A task found for the package means that app is still downloading, which picks type 9
            // over 42 for the action row.
            if (AppDownloadManager.getInstance().findTaskByPackage(appItem.getPackageName()) != null) {
                downloading = true;
            }
        }
        // the action entry depends on whether any app still has a download task
        items.add(1, new ListItem(downloading ? 9 : 42, null, section));
        adapter.setItems(items);
        // Set after the items, since the click listener works on the section that the new rows
        // were built from.
        adapter.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void hideLoading() {
        setView(listView);
        hideRetry();
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        hideRetry();
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideRetry() {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return "downloading_apps";
    }


    @Override
    public void onAppAdded(AppItem item) {
        if(adapter != null) {
            adapter.updateAppStatus(item);
        }
        // Rows are rebuilt only for apps in the section. This also runs contains on the section
        // when the view is gone and the adapter is null.
        if(section.contains(item)) {
            buildItems();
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
