/*
 * Pages through a watchface history-topic list with GET, with the reply typed as
 * HistoryTopicResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 历史表盘列表
 */

public class HistoryTopicRequest extends BaseRequest<HistoryTopicResponse> {
    public int start;
    public int size;

    @Override
    public String getPath() {
        // start 0 and size 10 give /api/v3/watchface/history-topic/0/10/.
        return "/api/v3/watchface/history-topic/" + start + "/" + size + "/";
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
