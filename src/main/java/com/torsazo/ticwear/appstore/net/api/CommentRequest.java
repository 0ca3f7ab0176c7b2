/*
 * Fetches one comment entry with GET, identified by app id, uid and wwid passed as query
 * parameters. The reply type is CommentResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;

/**
 * for 评论
 */

public class CommentRequest extends BaseRequest<CommentResponse> {
    public int appId;
    public String wwid;
    public String uid;

    @Override
    public String getPath() {
        return "/api/get_comment/?appid=" + appId + "&uid=" + uid + "&wwid=" + wwid;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
