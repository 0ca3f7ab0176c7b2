/*
 * Fetches the wearstorehome columns with GET from a fixed path that takes no parameters. The reply
 * is a HomeStoreResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 首页
 */

public class HomeStoreRequest extends BaseRequest<HomeStoreResponse> {

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getPath() {
        return "/api/v3/wearstorehome/";
    }

}
