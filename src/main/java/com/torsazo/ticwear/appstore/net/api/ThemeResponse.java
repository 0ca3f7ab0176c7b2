package com.torsazo.ticwear.appstore.net.api;

import com.a.a.a.b_2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

/**
 * for 基调
 */

public class ThemeResponse extends BaseResponse {
    public ThemeData data;

    /**
     * Both values are kept as strings; nothing here parses the colour or the URL.
     */
    public static class ThemeData {
        @b_2(b = "text_color")
        public String textColor;
        @b_2(b = "image_url")
        public String imageUrl;
    }
}
