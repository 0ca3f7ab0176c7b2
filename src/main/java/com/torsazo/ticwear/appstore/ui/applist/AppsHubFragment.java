/*
 * A hub screen of four tappable entries (downloading, updates, all apps and apps not on the
 * watch), each opening its own list screen through MainActivity.showFragment. initViews wires the
 * clicks and sets entry visibility from account support and pending download tasks. onClick gates
 * the two account-related screens behind a login check and shows a short toast instead when it
 * fails.
 */
package com.torsazo.ticwear.appstore.ui.applist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.info.AccountInfo;

public class AppsHubFragment extends BaseFragment implements View.OnClickListener {
    public static AppsHubFragment newInstance() {
        return new AppsHubFragment();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_my_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        view.findViewById(R.id.downloading_view).setOnClickListener(this);
        view.findViewById(R.id.updates_view).setOnClickListener(this);
        view.findViewById(R.id.all_apps_view).setOnClickListener(this);
        view.findViewById(R.id.not_on_watch_apps).setOnClickListener(this);

        // Hiding the entry here is why its click branch below needs no account-support check of
        // its own.
        if (!AppUtil.isAccountSupported(getActivity())) {
            view.findViewById(R.id.not_on_watch_apps).setVisibility(View.GONE);
        }
        // This only forces the entry visible; with no tasks, the layout's own visibility is left
        // as it is.
        if (AppDownloadManager.getInstance().hasTasks()) {
            view.findViewById(R.id.downloading_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every navigation branch casts the host to MainActivity, so this fragment throws
        // ClassCastException under any other activity.
        switch (v.getId()) {
            case R.id.downloading_view:
                ((MainActivity)getActivity()).showFragment(DownloadingFragment.newInstance());
                break;
            case R.id.updates_view:
                ((MainActivity)getActivity()).showFragment(UpdatesFragment.newInstance());
                break;
            case R.id.all_apps_view:
                // Login is required only where accounts are supported; on unsupported devices All
                // apps opens directly.
                if (AppUtil.isAccountSupported(getActivity()) && !AccountInfo.getInstance(getActivity()).isLoggedIn()) {
                    ToastUtils.showShortToast(R.string.please_login);
                } else {
                    ((MainActivity)getActivity()).showFragment(AllAppsFragment.newInstance());
                }
                break;
            case R.id.not_on_watch_apps:
                if (AccountInfo.getInstance(getActivity()).isLoggedIn()) {
                    ((MainActivity)getActivity()).showFragment(NotInstalledAppsFragment.newInstance());
                } else {
                    ToastUtils.showShortToast(R.string.please_login);
                }
            default:
                break;
        }
    }


    @Override
    public String getPageName() {
        // The same page name as MyAppsFragment, so analytics cannot tell the two screens apart by
        // it.
        return "my_apps";
    }
}
