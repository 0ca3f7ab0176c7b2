/*
 * Reply to FilterSublistRequest, in which data holds two AppInfo2 lists. JSONField binds them from
 * the app_list_items and recommend_app_list keys to camelCase fields.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 筛选sublist
 */

public class FilterSublistResponse extends BaseResponse {
    public FilterSublistData data;

    public static class FilterSublistData implements JsonBean {
        @JSONField(name = "app_list_items")
        public List<AppInfo2> appListItems;

        @JSONField(name = "recommend_app_list")
        public List<AppInfo2> recommendAppList;
    }
}
