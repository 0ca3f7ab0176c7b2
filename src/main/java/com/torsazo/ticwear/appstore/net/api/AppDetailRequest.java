/*
 * Chooses one of three detail endpoints from the public fields and fetches it with GET. The reply
 * is typed as AppDetailResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import android.text.TextUtils;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 应用详情
 */

public class AppDetailRequest extends BaseRequest<AppDetailResponse> {
    public int id;
    public String packageName;
    public boolean isWatchFace;

    @Override
    public String getPath() {
        // isWatchFace wins over packageName, and a non-empty packageName wins over id. For
        // example, id 42 with no package and isWatchFace false gives /api/detail/42/.
        String path;
        if (isWatchFace) {
            path = "/api/wearappdetail/" + id + "/";
        } else if (!TextUtils.isEmpty(packageName)) {
            path = "/api/detail_package/" + packageName + "/";
        } else {
            path = "/api/detail/" + id + "/";
        }
        return path;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
