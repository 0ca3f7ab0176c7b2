/*
 * Base for list screens that can start app downloads. When a download is asked for, it shows a
 * loading message and asks the WifiRequestManager for a network. The listener it registers then
 * queues the apps in AppDownloadManager, shows a mobile-data dialog, or shows a toast on failure.
 * The listener is kept in a field so it can be flagged in saved state and detached in onDestroy.
 * List items open either the watch-face or the app detail screen.
 */
package com.torsazo.ticwear.appstore.fragment;

import android.net.Network;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.ui.detail.AppDetailFragment;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.watchface.WatchFaceDetailFragment;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.ConnectionUtil;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.appstore.utils.WifiRequestManager;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.List;

public abstract class AppListFragment extends BaseFragment implements AppUtil.DownloadCallback {

    /**
     * Null until onViewCreated finds loading_tv; setLoadingVisible checks for that.
     */
    public TextView loadingText;
    private WifiRequestManager.NetworkListener wifiCallback;

    private final static String KEY_BIND_WIFI_REQUEST_CALLBACK = "bind_wifi_request_callback";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingText = (TextView) view.findViewById(R.id.loading_tv);
    }


    /**
     * Callbacks may arrive after the fragment has left its activity, so each one returns early
     * unless isAdded. The listener is stored in wifiCallback, replacing any earlier one.
     */
    @Override
    public void onDownload(final List<AppItem> apps, final boolean bluetoothAvailable,
            final boolean hasFourG) {
        setLoadingVisible(true, R.string.try_connect_wifi);
        wifiCallback = new WifiRequestManager.NetworkListener() {

            @Override
            public void onAvailable(Network network) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                // Downloads start at once on wifi, or on any network when the user chose to ignore
                // mobile data; otherwise the user is asked first through a dialog.
                if (ConnectionUtil.isWifiNetwork(network)
                        || SettingsPrefs.isIgnoreMobileData()) {
                    AppDownloadManager.getInstance().addTasks(apps);
                } else {
                    AppUtil.showMobileDataDialog(getActivity(), apps);
                }
            }

            @Override
            public void onFailed() {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                ToastUtils.showShortToast(R.string.network_connect_tip);
            }
        };
        // The two-argument request is used only when the caller reports 4G and the device supports
        // it.
        if (hasFourG && ConnectionUtil.isSupport4G(getActivity())) {
            WifiRequestManager.getInstance().requestWifi(wifiCallback, true);
        } else {
            WifiRequestManager.getInstance().requestWifi(wifiCallback);
        }
    }

    /**
     * Hiding keeps the old text, as the message is set only when showing.
     */
    protected void setLoadingVisible(boolean visible, int messageId) {
        if (loadingText != null) {
            loadingText.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                loadingText.setText(messageId);
            }
        }
    }

    protected abstract void hideLoading();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is set only while this instance holds a network callback. A kept instance
        // goes on listening after the save; the listener is detached when the fragment is
        // destroyed.
        outState.putBoolean(KEY_BIND_WIFI_REQUEST_CALLBACK, wifiCallback != null);
    }

    @Override
    public void onDestroy() {
        WifiRequestManager.getInstance().removeListener(wifiCallback);
        super.onDestroy();
    }

    /**
     * Re-registers wifiCallback with the manager when the saved state says a callback was held.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(KEY_BIND_WIFI_REQUEST_CALLBACK, false)) {
            WifiRequestManager.getInstance().addListener(wifiCallback);
        }
    }

    /**
     * The host must be MainActivity because of the casts. Watch faces open by package name and app
     * id, other apps by package name alone.
     */
    public void openAppDetail(ListItem item) {
        AppItem appItem = item.getAppEntity();
        if (AppUtil.isWatchfaceCategory(appItem.app)) {
            WatchFaceDetailFragment fragment = WatchFaceDetailFragment.newInstance(
                    appItem.app.apkPackageName, appItem.app.id);
            ((MainActivity) getActivity()).showFragmentInternal(fragment, null, true);
        } else {
            AppDetailFragment fragment = AppDetailFragment.newInstance(appItem.app.apkPackageName);
            ((MainActivity) getActivity()).showFragmentInternal(fragment, null, true);
        }
    }
}
