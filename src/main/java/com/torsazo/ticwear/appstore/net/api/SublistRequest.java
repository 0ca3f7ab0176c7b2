/*
 * Pages through a category list by type with GET. A watch-face flag, off by default, switches the
 * path prefix, and the reply is SublistResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 分类搜索
 */

public class SublistRequest extends BaseRequest<SublistResponse> {
    @Override
    public String getPath() {
        // The prefix is joined before formatting. So type games, start 0 and size 20 give
        // /api/v3/sublist/games/0/20/, or /api/v3/watchface/sublist/games/0/20/ after
        // setWatchFace(true).
        return String.format("/api" + (isWatchFace ? "/v3/watchface" : "/v3")
                + "/sublist/%s/%s/%s/", getType(), getStart(), getSize());
    }

    private String type;

    private int start;
    private int size;
    private boolean isWatchFace = false;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWatchFace(boolean isWatchFace) {
        this.isWatchFace = isWatchFace;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
