package com.torsazo.ticwear.appstore.net.api;

import com.a.a.a.b_2;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 专题详情
 */
public class TopicV3Response extends BaseResponse {
    public TopicData data;

    /**
     * These colour and image fields sit at the top level beside data. TopicData has its own,
     * separate colour fields, so the top-level backgroundColor and TopicData.backgroundColor are
     * independent values.
     */
    @b_2(b = "background_img")
    public String backgroundImg;

    @b_2(b = "background")
    public String backgroundColor;

    @b_2(b = "title_color")
    public String titleColor;

    @b_2(b = "description_color")
    public String descriptionColor;

    @b_2(b = "subtitle_color")
    public String subtitleColor;

    @b_2(b = "download_color")
    public String downloadColor;

    /**
     * Holds the topic's app list together with its banner images, texts and colours; order is a
     * plain int.
     */
    public static class TopicData implements JsonBean {

        @b_2(b = "app_list_items")
        public List<AppInfo2> appListItems;

        @b_2(b = "banner_style")
        public String bannerStyle;

        public int order;

        @b_2(b = "banner_detail_image")
        public String bannerDetailImage;

        @b_2(b = "banner_history_image")
        public String bannerHistoryImage;

        public String title;

        @b_2(b = "title_color")
        public String titleColor;

        public String subtitle;

        @b_2(b = "subtitle_color")
        public String subtitleColor;

        public String description;

        @b_2(b = "description_text_color")
        public String descriptionTextColor;

        @b_2(b = "download_button_color")
        public String downloadButtonColor;

        @b_2(b = "background_color")
        public String backgroundColor;

        @b_2(b = "banner_id")
        public String bannerId;

        @b_2(b = "homepage_image")
        public String homepageImage;
    }
}
