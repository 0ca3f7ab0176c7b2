/*
 * Shows the list of earlier versions of one app, whose id comes from the fragment arguments. When
 * the view is created, the history is taken from the AppStateManager cache if present, or else
 * fetched with an AppVersionRequest. A successful answer is both shown and stored in that cache,
 * so a later visit skips the network. While fetching, the loading placeholder replaces the list.
 * On failure, a retry panel inflated lazily from a ViewStub takes the list's place, and its button
 * repeats the request.
 */
package com.torsazo.ticwear.appstore.ui.detail;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.VolleyError;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.net.api.AppVersionRequest;
import com.torsazo.ticwear.appstore.net.api.AppVersionResponse;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.MyAppRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class VersionHistoryFragment extends AppListFragment {

    private MyAppRecycleView recyclerView;
    private AppListAdapter adapter;
    private View placeholderView;
    private View retryView;
    private ViewStub errorStub;
    private int appId;

    /**
     * Builds the fragment with the app id stored under "app_id" in its arguments, which the
     * framework keeps when it recreates the fragment.
     */
    public static VersionHistoryFragment newInstance(int appId) {
        VersionHistoryFragment fragment = new VersionHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("app_id", appId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments, appId keeps its default of 0, and that value is then used for
            // both the cache lookup and the request.
            appId = arguments.getInt("app_id");
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_app_version_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // The views must be bound first, because both paths of loadHistory write to the adapter or
        // the placeholder.
        loadHistory();
    }

    private void initViews(View view) {
        placeholderView = view.findViewById(R.id.placeholder_loading);
        errorStub = (ViewStub) view.findViewById(R.id.error_stub);

        recyclerView = (MyAppRecycleView) view.findViewById(R.id.recyclerView);
        recyclerView.setOnSlideTouchListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()
                , LinearLayoutManager.VERTICAL, false));
        LineDividerDecoration decoration = new LineDividerDecoration(0, getResources().getColor(R.color.app_divider_light), 1, 0);
        recyclerView.addItemDecoration(decoration);
        adapter = new AppListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    private void loadHistory() {
        List<AppVersionResponse.VersionInfo> history = AppStateManager.getInstance().getVersionHistory(appId);
        // Null means nothing is cached for this id. An empty cached list is shown as is, giving
        // only the header row, and is not fetched again.
        if (history != null) {
            showHistory(history);
        } else {
            requestHistory();
        }
    }

    private void requestHistory() {
        // The override below passes the flag to super but always shows the placeholder and hides
        // the list and any retry panel. This is also what clears the retry panel when the request
        // is repeated from it.
        setLoadingVisible(false, -1);

        AppVersionRequest request = new AppVersionRequest();
        request.appId = appId;
        ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<AppVersionResponse>() {
            @Override
            public void onSuccess(AppVersionResponse response, boolean isAttached) {
                // An answer for a fragment no longer added has no views to show it in.
                if (!isAttached) {
                    return;
                }
                showHistory(response.data);
                // Storing the list lets later openings of this page for the same app go straight
                // to showHistory in loadHistory.
                AppStateManager.getInstance().putVersionHistory(appId, response.data);
                hideLoading();
            }

            @Override
            public void onError(VolleyError error, boolean isAttached) {
                if (!isAttached) {
                    return;
                }
                showRetry(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retrying runs the whole request path again, and its setLoadingVisible
                        // call hides this panel.
                        requestHistory();
                    }
                });
            }
        });
    }

    private void showHistory(List<AppVersionResponse.VersionInfo> history) {
        List<ListItem> items = new ArrayList<>();
        // One header row comes first, then one row per version in list order; for three versions
        // the adapter gets four items.
        items.add(new ListItem(19, getString(R.string.version_history)));
        for (int i = 0; i < history.size(); i++) {
            items.add(new ListItem(44, history.get(i)));
        }
        adapter.setItems(items);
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
        setView(recyclerView);
        hideRetry();
        placeholderView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showRetry(View.OnClickListener clickListener) {
        // A ViewStub can be inflated only once, so the inflated panel is kept and reused on later
        // failures.
        if (retryView == null) {
            retryView = errorStub.inflate();
        }

        setView(retryView);
        retryView.setVisibility(View.VISIBLE);

        View retry = retryView.findViewById(R.id.retry_ll);
        // The listener is replaced on each failure, so the button runs the retry action of the
        // latest failure.
        retry.setOnClickListener(clickListener);
    }

    private void hideRetry() {
        if (retryView != null && retryView.getVisibility() == View.VISIBLE) {
            retryView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return "version_history";
    }
}
