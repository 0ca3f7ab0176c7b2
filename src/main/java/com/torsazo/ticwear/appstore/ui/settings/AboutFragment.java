/*
 * Drives the store's About screen: a version label, a version history link, the user agreement, a
 * hidden developer-mode switch and a self-update row. onViewCreated wires the controls. The
 * agreement opens through WearMessenger when WearStateUtils reports a connection, and otherwise
 * through a RemoteIntent. Tap-count fields persist across clicks on the version row to detect the
 * unlock gesture. The update row first shows AppStateManager's current status for this package,
 * then follows AppUpdateManager's static progress listener, which onDestroyView clears.
 */
package com.torsazo.ticwear.appstore.ui.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.wearable.intent.RemoteIntent;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.WearMessenger;
import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.appstore.task.AppUpdateManager;
import com.torsazo.ticwear.appstore.ui.detail.AppDetailFragment;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.WearStateUtils;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.aw.appstore.R;

public class AboutFragment extends BaseFragment {

    /**
     * Tap-unlock state: the count of consecutive quick taps, the time of the previous tap, and the
     * largest gap in milliseconds that still counts as consecutive.
     */
    private int devTapCount = 0;
    private long lastTapTimeMillis = 0L;
    private long tapWindowMillis = 500L;

    /**
     * Builds the label from the about_version_prefix string plus the package's versionName. Any
     * exception during lookup, and a null versionName, both yield the prefix alone.
     */
    private String getVersionLabel() {
        PackageInfo packageInfo;
        String name = "";
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            name = packageInfo.versionName;
        } catch (Exception e) {
            // Fall back to an empty version name.
        }
        return getString(R.string.about_version_prefix) + (name != null ? name : "");
    }

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public String getPageName() {
        return "about";
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.layout_settings_about,
                container, false);
    }

    @Override
    public void onDestroyView() {
        // Drops the listener registered at the end of onViewCreated, whose callbacks write into
        // this view's TextView and ProgressBar, before the view is torn down.
        AppUpdateManager.clearProgressListener();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setView(view.findViewById(R.id.root_view));
        TextView version = (TextView) view.findViewById(R.id.app_version_tv);
        version.setText(getVersionLabel());

        view.findViewById(R.id.app_version_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackPageEvent("version", "settings", null);
            }
        });

        view.findViewById(R.id.version_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showFragment(AppDetailFragment.newInstance(getActivity().getPackageName()));
                trackPageEvent("version_history", "settings", null);
            }
        });

        view.findViewById(R.id.app_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a connection, the URL is sent as text on the open_url path, choosing the
                // English or default agreement by AppUtil.isEnglish. Success is shown right after
                // sending, not after any reply.
                if (WearStateUtils.isWearConnected()) {
                    if (WearMessenger.getInstance().isConnected() || WearMessenger.getInstance().isCloudConnected()) {
                        WearMessenger.getInstance().sendText("/tic_app_store/open_url", AppUtil.isEnglish() ? "http://developer.appstore.example/en/agreement" : "http://developer.appstore.example/agreement");
                        AppUtil.showConfirmation(2, getString(R.string.open_success), getActivity());
                    } else {
                        AppUtil.showConfirmation(1, getString(R.string.open_fail), getActivity());
                    }

                } else {

                    // Without that connection, a browsable VIEW intent for the agreement URL is
                    // started remotely, and the outcome arrives asynchronously in the receiver
                    // below.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(AppUtil.getAgreementUrl()));
                    // The main-looper Handler makes onReceiveResult run on the UI thread, where
                    // showing a confirmation is allowed.
                    RemoteIntent.startRemoteActivity(getActivity(), intent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            Logger.debug("AboutFragment", "onReceiveResult " + resultCode + " " + resultData);
                            // The result may arrive after the fragment is detached; getString and
                            // getActivity need it attached, so the callback stops there.
                            if(!isAdded()) {
                                return;
                            }

                            // Only result code 0 is shown as success; any other code shows the
                            // failure confirmation.
                            if(resultCode == 0) {
                                AppUtil.showConfirmation(2, getString(R.string.open_success), getActivity());
                            } else {
                                AppUtil.showConfirmation(1, getString(R.string.open_fail), getActivity());
                            }

                        }
                    });
                }
                trackPageEvent("agreement", "settings", null);
            }
        });
        final View switchView = view.findViewById(R.id.switch_view);
        final Switch devSwitch = (Switch) view.findViewById(R.id.dev_switch);
        // Sets the initial checked state before the change listener is attached below, so
        // restoring the saved value does not write it back or touch the logger.
        if (SettingsPrefs.isShowDevMode()) {
            switchView.setVisibility(View.VISIBLE);
            devSwitch.setChecked(SettingsPrefs.isDevModeOn());
        }
        // Clicks on the whole row toggle the switch, which then fires the change listener.
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                devSwitch.setChecked(!devSwitch.isChecked());

            }
        });
        devSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag and the debug logging switch always follow the switch together.
                SettingsPrefs.setDevModeOn(isChecked);
                Logger.setDebug(isChecked);
            }
        });
        View versionView = view.findViewById(R.id.version_view);
        // Seven quick taps unlock developer mode.
        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once unlocked, in this view or earlier, further taps only repeat the toast and
                // leave the counter alone.
                if (devTapCount == 7 || SettingsPrefs.isShowDevMode()) {
                    ToastUtils.showShortToast(R.string.dev_mode_on);
                    return;
                }
                final long now = System.currentTimeMillis();
                // Example: taps at 0, 400 and 800 ms give counts 1, 2 and 3; a next tap at 1400 ms
                // is 600 ms after the last, so the count restarts at 1.
                if (now - lastTapTimeMillis <= tapWindowMillis) {
                    devTapCount++;
                } else {
                    devTapCount = 1;
                }
                lastTapTimeMillis = now;
                // The seventh consecutive tap reveals the switch row, and the check at the top
                // then blocks further counting.
                if (devTapCount == 7) {
                    switchView.setVisibility(View.VISIBLE);
                    // This fires the switch listener, which also turns on debug logging; the
                    // SettingsPrefs calls below then store the unlocked and enabled flags.
                    devSwitch.setChecked(true);
                    SettingsPrefs.setShowDevMode(true);
                    SettingsPrefs.setDevModeOn(true);
                    ToastUtils.showShortToast(R.string.dev_mode_on);
                }
            }
        });
        final TextView updateTv = (TextView) view.findViewById(R.id.update_tv);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        // Restores the update row for a download or install already in progress when the view is
        // created; other statuses and an unknown package leave the layout defaults.
        AppItem storeApp = AppStateManager.getInstance().getApp(getActivity().getPackageName());
        if (storeApp != null) {
            if (AppItem.APP_STATUS_INSTALLING == storeApp.mAppStatus) {
                updateTv.setText(R.string.appstore_installing);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
            } else if (AppItem.APP_STATUS_DOWNLOADING == storeApp.mAppStatus) {
                updateTv.setText(R.string.appstore_updating);
                progressBar.setVisibility(View.VISIBLE);
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }
                // mProgress is scaled by 100 for the bar, so 0.42 shows as 42.
                progressBar.setProgress((int) (storeApp.mProgress * 100.0F));
            }
        }

        final View updateView = view.findViewById(R.id.update_view);
        updateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppItem storeApp = AppStateManager.getInstance().getApp(getActivity().getPackageName());
                if (storeApp != null) {
                    // Ignores taps while an update is downloading or installing, so a second check
                    // cannot start over it.
                    if (AppItem.APP_STATUS_INSTALLING == storeApp.mAppStatus
                            || AppItem.APP_STATUS_DOWNLOADING == storeApp.mAppStatus) {
                        return;
                    }
                }
                // Stays disabled until one of the three callbacks below re-enables it, which
                // blocks repeated taps during a check.
                updateView.setEnabled(false);
                AppUpdateManager.checkSelfUpdate(getActivity(), new AppUpdateManager.SelfUpdateListener() {
                    @Override
                    public void onCheckFailed() {
                        ToastUtils.showShortToast(R.string.net_not_work);
                        updateView.setEnabled(true);
                    }

                    @Override
                    public void onUpToDate() {
                        ToastUtils.showShortToast(R.string.appstore_updated);
                        updateView.setEnabled(true);
                    }

                    @Override
                    public void onUpdateStarted() {
                        updateView.setEnabled(true);
                    }
                });
            }
        });

        AppUpdateManager.UpdateProgressListener listener = new AppUpdateManager.UpdateProgressListener() {
            @Override
            public void onProgress(final int progress) {
                // Switches the bar to determinate mode and passes the reported value through
                // unscaled.
                updateTv.setText(R.string.appstore_updating);
                progressBar.setVisibility(View.VISIBLE);
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }
                progressBar.setProgress(progress);

            }

            @Override
            public void onUpdateReady() {
                // Downloading is finished at this point, so the bar becomes indeterminate while
                // installing.
                updateTv.setText(R.string.appstore_installing);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
            }

            @Override
            public void onUpdateFailed() {
                // Restores the check-update label and hides the bar, and the row's click handler
                // can start a new check.
                updateTv.setText(R.string.appstore_check_update);
                ToastUtils.showShortToast(R.string.appstore_update_fail);
                progressBar.setVisibility(View.GONE);
            }
        };
        // Registered after the initial status is shown, so later callbacks overwrite it.
        AppUpdateManager.setProgressListener(listener);

    }

}
