/*
 * Maps a theme reply whose data carries a text color string and an image URL, bound from the
 * text_color and image_url keys.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.ticwear.appstore.network.BaseResponse;

/**
 * for 基调
 */

public class ThemeResponse extends BaseResponse {
    public ThemeData data;

    public static class ThemeData {
        @JSONField(name = "text_color")
        public String textColor;
        @JSONField(name = "image_url")
        public String imageUrl;
    }
}
