/*
 * Reply to CommentRequest, in which data is a single CommentData with a score, its text content
 * and a long time value.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.network.BaseResponse;

/**
 * for 评论
 */
public class CommentResponse extends BaseResponse {
    public CommentData data;

    public static class CommentData implements JsonBean {
        public int score;
        public String content;
        public long time;
    }
}
