/*
 * Reads the data items synced to the watch on a background thread, turns those from the connected
 * phone node into CompanionPackage entries, and on the main thread stores them. A non-empty list
 * goes to AppStateManager and SettingsPrefs, and AppStateManager is then marked ready. An empty
 * list instead sends a message to "/tic_app_store/sync_phone_app", and nothing is stored.
 */
package com.torsazo.ticwear.appstore.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.clockwork.home.localedition.packages.client.CompanionPackage;
import com.google.android.clockwork.home.localedition.packages.client.WearablePackage;
import com.torsazo.android.common.api.ApiClient;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.wearable.DataItem;
import com.torsazo.android.wearable.DataItemBuffer;
import com.torsazo.android.wearable.Wearable;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.WearMessenger;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.wear.companion.CompanionData;
import com.torsazo.wear.companion.CompanionDataParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Load installed phone packages and save them to {@link AppStateManager}
 */
public class CompanionPackageTask extends AsyncTask<Void, Void, List<CompanionPackage>> {

    private ApiClient client;
    /**
     * Node id whose data items are accepted; it is looked up on the first load and reused if the
     * same instance loads again.
     */
    private String authority;

    public CompanionPackageTask(ApiClient client) {
        this.client = client;
    }

    @Override
    protected List<CompanionPackage> doInBackground(Void... params) {
        return loadCompanionPackages(params);
    }

    @Override
    protected void onPostExecute(List<CompanionPackage> companionPackages) {
        saveCompanionPackages(companionPackages);
    }

    /**
     * Load phone installed packageName and its versionCode
     */
    protected List<CompanionPackage> loadCompanionPackages(Void... params) {
        if (isCancelled()) {
            return null;
        }

        List<CompanionPackage> companionPackageList = new ArrayList<>();
        // The blocking await is acceptable only because this runs in doInBackground.
        DataItemBuffer nodeData = (DataItemBuffer) Wearable.DataApi.getDataItems(client).await();
        if (!nodeData.getStatus().isSuccess()) {
            // The buffer is released on both the failure and the success path.
            nodeData.release();
            return null;
        }

        if (authority == null) {
            authority = WearMessenger.getInstance().getConnectedNodeId();
        }

        for (DataItem event : nodeData) {
            // Items from nodes other than the connected one are skipped.
            if (event == null || !event.getUri().getAuthority().equals(authority)) {
                continue;
            }

            CompanionData companionData = CompanionDataParser.parse(event);
            if (companionData == null || TextUtils.isEmpty(companionData.packageName)) {
                continue;
            }

            // Only the version code and name of the wearable part are copied; a phone package
            // without one is stored with a null WearablePackage.
            WearablePackage wearablePackage = companionData.wearablePackage != null ? new WearablePackage(
                    companionData.wearablePackage.versionCode,
                    companionData.wearablePackage.versionName) : null;
            companionPackageList.add(new CompanionPackage(companionData.packageName, wearablePackage));
        }
        nodeData.release();

        return companionPackageList;
    }

    /**
     * Save the phone companion packages to {@link AppStateManager}
     */
    protected void saveCompanionPackages(List<CompanionPackage> companionPackageList) {
        Logger.log("CompanionPkgTask", "load companionPackageList = " + JsonUtil.toJson(companionPackageList));
        // Readiness is marked only after the packages and their JSON copy are both saved.
        if (!CollectionUtil.isEmpty(companionPackageList)) {
            AppStateManager.getInstance().setCompanionPackages(companionPackageList);
            SettingsPrefs.setCompanionPkg(JsonUtil.toJson(companionPackageList));
            AppStateManager.getInstance().markReady();
        } else {
            Wearable.MessageApi.sendMessage(client, "default_node",
                    "/tic_app_store/sync_phone_app", new byte[1]);
        }
    }
}
