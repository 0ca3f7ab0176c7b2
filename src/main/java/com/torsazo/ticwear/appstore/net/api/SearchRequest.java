/*
 * Builds a paged search GET from a keyword, a start offset and a page size, held in private fields
 * behind getters and setters. The reply is SearchResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 搜索
 */

public class SearchRequest extends BaseRequest<SearchResponse> {
    @Override
    public String getPath() {
        // The key passes through urlEncode, while start and size are formatted with %s. So key w,
        // start 0 and size 10 give /api/v3/search/ followed by the encoded w and then /0/10/.
        return String.format("/api/v3/search/%s/%s/%s/", urlEncode(getKey()), getStart(),
                getSize());
    }

    private int start;
    private int size;
    private String key;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }


}
