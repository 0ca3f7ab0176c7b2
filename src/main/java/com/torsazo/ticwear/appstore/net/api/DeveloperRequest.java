/*
 * Requests one page of a developer's listing with GET. The three fields become query parameters,
 * and the reply is a DeveloperResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 开发者
 */

public class DeveloperRequest extends BaseRequest<DeveloperResponse> {
    public int developerId;
    public int pageIndex;
    public int pageSize;

    @Override
    public String getPath() {
        // For example, developerId 5, pageIndex 1 and pageSize 20 give
        // /api/developer/?developer_id=5&page_index=1&page_size=20.
        return "/api/developer/?developer_id=" + developerId + "&page_index="
                + pageIndex + "&page_size=" + pageSize ;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
