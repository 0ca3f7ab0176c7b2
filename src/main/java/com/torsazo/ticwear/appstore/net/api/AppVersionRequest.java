/*
 * Fetches the version records for one app with GET, with the reply typed as AppVersionResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 版本信息
 */

public class AppVersionRequest extends BaseRequest<AppVersionResponse> {
    public int appId;

    @Override
    public String getPath() {
        // appId goes into the path as a plain number, so appId 7 gives /api/v3/wearappversion/7/.
        return "/api/v3/wearappversion/" + appId + "/";
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
