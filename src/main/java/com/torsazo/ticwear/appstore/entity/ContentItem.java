/*
 * Base type for nodes in the content tree. It holds a type string, a title and a back-reference to
 * its owning ContentGroup, which the group's add methods set.
 */
package com.torsazo.ticwear.appstore.entity;

import com.torsazo.android.common.json.JsonBean;

public class ContentItem implements JsonBean {

    /**
     * Only some of the type values carry a "type_" prefix, so always compare them through these
     * constants.
     */
    public static final String TYPE_APP = "type_app"; // 应用
    public static final String TYPE_RECOMMENT = "type_recomment"; // 推荐
    public static final String TYPE_MORE_REC = "more_rec";
    public static final String TYPE_WEEK_REC = "week_rec";
    public static final String TYPE_BANNER = "type_banner"; //图集
    public static final String TYPE_BANNER_LIST = "banner_list"; //图集
    public static final String TYPE_WATCH_APP = "type_watch_app";
    public static final String TYPE_GATEGORY = "type_category";
    public static final String TYPE_MY_LIKE = "type_my_like";
    public static final String TYPE_BANNER_APP = "banner_app"; // 广告

    public String type;

    public String title;

    /**
     * Null until a ContentGroup adds the item. Adding it to a second group overwrites this with
     * the later group.
     */
    public ContentGroup parent;

    public void setType(String type) {
        this.type = type;
    }

    public void setParent(ContentGroup parent) {
        this.parent = parent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
