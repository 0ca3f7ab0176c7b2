/*
 * Lists the apps of the "all apps" screen from one HomeSection, which is filled from one of three
 * sources. refreshView first reuses rows the adapter already has, then apps already in the
 * section. If the account is not supported, it posts the device's installed package names to a
 * version-check URL. Otherwise it uses the installed apps cached in AppRestoreMgr, or requests
 * them from the server and caches them. showItems turns the section into adapter rows, and the
 * visibility helpers switch between the loading, empty, list and retry views. Between
 * onViewCreated and onDestroyView the fragment is registered with MainController, so app events
 * update rows through the adapter.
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
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.net.api.AppListResponse;
import com.torsazo.ticwear.appstore.net.api.InstallSuccessRequest;
import com.torsazo.ticwear.appstore.net.api.InstallSuccessResponse;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.AppRestoreMgr;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.MyAppRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class AllAppsFragment extends AppListFragment implements MainController.AppListener{

    /**
     * Outlives the view: initViews only creates it when null, so a recreated view gets the old
     * rows back and refreshView skips loading.
     */
    private AppListAdapter adapter;
    /**
     * Created once in the constructor and only ever appended to with addAll, so its size tells
     * refreshView whether apps were already loaded.
     */
    private HomeSection section;
    private View loadingView;
    private TextView emptyView;
    private MyAppRecycleView listView;
    /**
     * The error layout is inflated from this stub the first time showRetry runs, and errorView
     * then holds the inflated view.
     */
    private ViewStub errorStub;
    private View errorView;

    public static AllAppsFragment newInstance() {
        return new AllAppsFragment();
    }

    public AllAppsFragment() {
        section = new HomeSection();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_all_apps, container, false);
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
        // Reset for every new view so that showRetry inflates the stub of the current layout
        // instead of touching a view from a destroyed one.
        errorView = null;

        listView = (MyAppRecycleView) view.findViewById(R.id.recyclerView);
        listView.setOnSlideTouchListener(this);
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        LineDividerDecoration divider = new LineDividerDecoration(0, getResources().getColor(R.color.app_divider), 1, 0);
        listView.addItemDecoration(divider);
        if (adapter == null) {
            adapter = new AppListAdapter(getActivity(), this);
        }
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClick);

        // Marking the section completed is what makes showItems append the footer row of type 6.
        section.setTitle(getString(R.string.section_all_apps));
        section.state = HomeSection.STATE_COMPLETED;
    }

    /**
     * Only rows of the section type open the app detail page; header and footer rows ignore
     * clicks.
     */
    private void onItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem listItem) {
        if (listItem.isSectionType()) {
            openAppDetail(listItem);
        }
    }

    /**
     * Tries sources from cheapest to costliest. For example, on a second view with an empty
     * adapter but 5 apps in the section, the second branch shows them without any request.
     */
    private void refreshView() {
        if (adapter != null && adapter.getItemCount() > 0) {
            hideLoading();
        } else if (section != null && section.size() > 0) {
            showItems();
            hideLoading();
        }else if (!AppUtil.isAccountSupported(getActivity())){
            fetchFromNetwork();
        } else {
            // This is the list that fetchFromServer cached, so only the first view in this state
            // needs a request.
            List<AppItem> appItems = AppRestoreMgr.getInstance().getInstalledApps();
            if (!CollectionUtil.isEmpty(appItems)) {
                section.addAll(appItems);
                showItems();
                hideLoading();
            } else {
                fetchFromServer();
            }
        }
    }

    /**
     * Sends the installed package names as a JSON array in a POST body. With no packages it shows
     * the empty view and sends nothing.
     */
    private void fetchFromNetwork() {
        final List<String> packages = ApkUtil.getInstalledPackageNames(getActivity());
        if(CollectionUtil.isEmpty(packages)){
            showEmpty();
            return ;
        }
        // Shows the loading placeholder and hides the list, empty and retry views while the
        // request is in flight.
        setLoadingVisible(false, -1);
        String packageJson = JsonUtil.toJson(packages);

        ApiManager.sendJsonRequest(Request.Method.POST, AppUtil.getCheckAppsVersionUrl(getActivity()), packageJson,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // This listener has no isAttached flag like sendFragmentRequest's, so a
                        // response arriving after the fragment is detached is ignored here.
                        if (!isAdded()) {
                            return;
                        }
                        AppListResponse apiResponse = JsonUtil.parseJson(response,
                                AppListResponse.class);
                        if (apiResponse != null && apiResponse.isSuccess()) {
                            if (CollectionUtil.isEmpty(apiResponse.data)) {
                                showEmpty();
                            } else {

                                // Converted items are appended to the section, so a later
                                // refreshView finds them through section.size().
                                section.addAll(AppStateConverter.getInstance().convertAll(apiResponse.data));
                                if(CollectionUtil.isEmpty(apiResponse.data)) {
                                    showEmpty();
                                } else {

                                    showItems();
                                    hideLoading();
                                }
                            }
                        } else {
                            // The retry tap only refetches when a network is available; otherwise
                            // nothing happens and the retry view stays shown.
                            showRetry(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                        fetchFromNetwork();
                                    }

                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) {
                            return;
                        }
                        showRetry(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                    fetchFromNetwork();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Asks the server for the account's installed apps. sendFragmentRequest reports through
     * isAttached whether the fragment can still take the result.
     */
    private void fetchFromServer() {
        setLoadingVisible(false, -1);

        ApiManager.sendFragmentRequest(this, new InstallSuccessRequest(), new ApiRequest.ResponseListener<InstallSuccessResponse>() {
            @Override
            public void onSuccess(InstallSuccessResponse response, boolean isAttached) {
                if (!isAttached) {
                    return;
                }

                if (response != null && response.isSuccess()) {
                    List<AppItem> items = AppStateConverter.getInstance().convertAll(response.data);
                    // Cached before the empty check, so an empty result is stored as well, but
                    // refreshView treats an empty cache as missing and requests again.
                    AppRestoreMgr.getInstance().setInstalledApps(items);
                    section.addAll(items);
                    if(CollectionUtil.isEmpty(response.data)) {
                        showEmpty();
                    } else {

                        showItems();
                        hideLoading();
                    }
                } else {
                    // A failed response and a network error both offer the same retry, which
                    // repeats this request.
                    showRetry(view -> {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            fetchFromServer();
                        }
                    });
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                if (!isAttached) {
                    return;
                }
                showRetry(view -> {
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        fetchFromServer();
                    }
                });
            }
        });
    }

    /**
     * Rebuilds all adapter rows from the section. For example, 2 apps where the first is a watch
     * face give rows of types 19, 20, 3, and then 6 because the section is completed.
     */
    private void showItems() {
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(19, null, section));
        // add section items
        for (AppItem appItem : section.getAppItems()) {
            // Watch-face category apps use row type 20 and all other apps use type 3.
            int type = AppUtil.isWatchfaceCategory(appItem.app) ? 20 : 3;
            items.add(new ListItem(type, appItem, section));

        }
        if (HomeSection.STATE_COMPLETED == section.state) {
            items.add(new ListItem(6, null, section));
        }
        adapter.setItems(items);
    }


    private void showEmpty() {
        hideRetry();
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Whatever busy and resId are, after the base call this always shows the loading placeholder
     * and hides the other three views.
     */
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
        // The list is passed to the base class through setView before it is made visible, so the
        // base class tracks the view that is currently shown.
        setView(listView);
        hideRetry();
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the error stub only once, since a ViewStub can be inflated a single time. Each call
     * replaces the click listener, so the latest retry action wins.
     */
    private void showRetry(View.OnClickListener retryListener) {
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        setView(errorView);
        errorView.setVisibility(View.VISIBLE);
        errorView.findViewById(R.id.retry_ll).setOnClickListener(retryListener);
    }

    private void hideRetry() {
        // Only hides the error view once it exists, so this is safe to call before showRetry ever
        // ran.
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return null;
    }

    /**
     * Each AppListener callback hands the item to the adapter, which updates the row showing that
     * app.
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
