/*
 * Fetches a download_success history list with GET from a fixed path, with the reply typed as
 * DownloadSuccessResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 下载排行
 */

public class DownloadSuccessRequest extends BaseRequest<DownloadSuccessResponse> {
    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getPath() {
        // The last segment equals Integer.MAX_VALUE.
        return "/api/wearapphistory/download_success/6/1/2147483647/";
    }
}
