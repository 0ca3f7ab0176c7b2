/*
 * Requests a full collect history list with GET, with the reply typed as CollectResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 最佳收藏
 */

public class CollectRequest extends BaseRequest<CollectResponse> {
    @Override
    public String getPath() {
        // With the constant at 0 the path is /api/wearapphistory/collect/0/1/2147483647/, where
        // the last segment is Integer.MAX_VALUE.
        return "/api/wearapphistory/collect/"+ALL_APP_CATEGORY_ID+"/1/" + String.valueOf(Integer.MAX_VALUE) + "/";
    }

    private static final int ALL_APP_CATEGORY_ID = 0;

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
