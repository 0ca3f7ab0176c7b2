/*
 * Fetches one topic from the v3 endpoint with GET, passing topicId as a query parameter. The reply
 * is a TopicV3Response.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 专题详情
 */

public class TopicV3Request extends BaseRequest<TopicV3Response> {
    public int topicId;

    @Override
    public String getPath() {
        return "/api/v3/special_topic/?topic_id=" + topicId;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
