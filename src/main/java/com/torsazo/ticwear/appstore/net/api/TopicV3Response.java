/*
 * Maps a v3 topic reply in which data holds the topic's app list, banner images, texts and style
 * fields. Color and background-image fields also sit at the top level beside data. Keys are bound
 * by JSONField names, so renaming an annotated field keeps its mapping.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 专题详情
 */
public class TopicV3Response extends BaseResponse {
    public TopicData data;

    @JSONField(name = "background_img")
    public String backgroundImg;

    /**
     * Top-level keys differ from the nested ones: background here versus background_color inside
     * TopicData. Likewise description_color pairs with description_text_color, and download_color
     * with download_button_color.
     */
    @JSONField(name = "background")
    public String backgroundColor;

    @JSONField(name = "title_color")
    public String titleColor;

    @JSONField(name = "description_color")
    public String descriptionColor;

    @JSONField(name = "subtitle_color")
    public String subtitleColor;

    @JSONField(name = "download_color")
    public String downloadColor;

    public static class TopicData implements JsonBean {

        @JSONField(name = "app_list_items")
        public List<AppInfo2> appListItems;

        @JSONField(name = "banner_style")
        public String bannerStyle;

        /**
         * order, title, subtitle and description carry no JSONField and bind by their field names.
         */
        public int order;

        @JSONField(name = "banner_detail_image")
        public String bannerDetailImage;

        @JSONField(name = "banner_history_image")
        public String bannerHistoryImage;

        public String title;

        @JSONField(name = "title_color")
        public String titleColor;

        public String subtitle;

        @JSONField(name = "subtitle_color")
        public String subtitleColor;

        public String description;

        @JSONField(name = "description_text_color")
        public String descriptionTextColor;

        @JSONField(name = "download_button_color")
        public String downloadButtonColor;

        @JSONField(name = "background_color")
        public String backgroundColor;

        @JSONField(name = "banner_id")
        public String bannerId;

        @JSONField(name = "homepage_image")
        public String homepageImage;
    }
}
