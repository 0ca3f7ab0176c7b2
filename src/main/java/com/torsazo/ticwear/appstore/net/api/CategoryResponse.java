/*
 * Maps a category reply whose data splits into two lists. OpTag entries name a tag and a topic,
 * and RecTag entries each carry a tag and their own app list.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 分类
 */
public class CategoryResponse extends BaseResponse {

    /**
     * Each OpTag starts with type 1 and each RecTag with type 2, which gives the two kinds
     * distinct type values.
     */
    public static final int TYPE_CATE_BANNER = 1;
    public static final int TYPE_CATE_TAG = 2;

    public CategoryData data;

    public static class CategoryData implements JsonBean {
        @JSONField(name = "op_tags")
        public List<OpTag> opTags;

        @JSONField(name = "rec_tags")
        public List<RecTag> recTags;

        public static class OpTag implements JsonBean {
            public int type = TYPE_CATE_BANNER;
            @JSONField(name = "tag_id")
            public int tagId;
            @JSONField(name = "tag_name")
            public String tagName;
            @JSONField(name = "topic_id")
            public int topicId;
        }

        public static class RecTag implements JsonBean {
            public int type = TYPE_CATE_TAG;
            @JSONField(name = "tag_id")
            public int tagId;
            public String tag;
            /**
             * Has no JSONField annotation, so it binds to a JSON key named applist.
             */
            public List<AppInfo2> applist;
        }
    }

}
