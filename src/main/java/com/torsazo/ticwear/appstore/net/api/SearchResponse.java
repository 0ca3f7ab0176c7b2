/*
 * Reply to SearchRequest, in which data holds two AppInfo2 lists, app_list_items and
 * recommend_app_list. JSONField maps them to camelCase fields, the same layout as the data in
 * FilterSublistResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 搜索
 */
public class SearchResponse extends BaseResponse {
    public SearchData data;

    public static class SearchData implements JsonBean {

        @JSONField(name = "app_list_items")
        public List<AppInfo2> appListItems;

        @JSONField(name = "recommend_app_list")
        public List<AppInfo2> recommendAppList;
    }
}
