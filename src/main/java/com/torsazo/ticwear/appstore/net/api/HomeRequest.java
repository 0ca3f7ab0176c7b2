/*
 * Fetches the wearapphome columns with GET from a fixed path. The reply is a HomeResponse of
 * AppColumn entries.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 首页
 */

public class HomeRequest extends BaseRequest<HomeResponse> {
    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getPath() {
        return "/api/v3/wearapphome/6/";
    }
}
