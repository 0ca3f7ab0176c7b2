/*
 * Fetches an install_success history list with GET from a fixed path, with the reply typed as
 * InstallSuccessResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 安装排行
 */

public class InstallSuccessRequest extends BaseRequest<InstallSuccessResponse> {
    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getPath() {
        // The final segment equals Integer.MAX_VALUE.
        return "/api/wearapphistory/install_success/0/1/2147483647/";
    }
}
