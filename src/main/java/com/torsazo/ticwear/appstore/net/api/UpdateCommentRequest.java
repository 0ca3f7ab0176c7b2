/*
 * Submits a rating and comment text for an app, putting every value into the query string of the
 * path. The reply is read as a plain BaseResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;
import com.torsazo.ticwear.appstore.network.BaseResponse;

/**
 * for 更新评论
 */

public class UpdateCommentRequest extends BaseRequest<BaseResponse> {
    public int appid;
    public int rating;
    public String text;
    public String sessionid;
    public String app;

    @Override
    public String getPath() {
        // Only text passes through urlEncode, while appid, rating, sessionid and app are joined as
        // they are.
        return "/api/update_comment/?appid=" + appid + "&rating=" + rating + "&text=" + urlEncode(text)
                + "&sessionid=" + sessionid + "&app=" + app;
    }

    @Override
    public int getMethod() {
        // This is the only request here that is sent as a POST.
        return Request.Method.POST;
    }
}
