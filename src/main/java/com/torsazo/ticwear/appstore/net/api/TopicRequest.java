/*
 * Fetches one topic with GET, passing topicId as a query parameter. The reply, TopicResponse,
 * holds a single AppInfo2.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 专题详情
 */

public class TopicRequest extends BaseRequest<TopicResponse> {
    public int topicId;

    @Override
    public String getPath() {
        return "/api/special_topic/?topic_id=" + topicId;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
