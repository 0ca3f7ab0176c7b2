/*
 * Fetches the filter groups with GET from a fixed path. The reply, FiltrationResponse, lists
 * FilterGroup entities.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 筛选
 */

public class FiltrationRequest extends BaseRequest<FiltrationResponse> {
    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getPath() {
        // This path takes no parameters.
        return "/api/v3/filtration";
    }
}
