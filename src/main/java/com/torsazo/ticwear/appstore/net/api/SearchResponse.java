package com.torsazo.ticwear.appstore.net.api;

import com.a.a.a.b_2;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 搜索
 */
public class SearchResponse extends BaseResponse {
    public SearchData data;

    /**
     * Holds two AppInfo2 lists, appListItems and recommendAppList; FilterSublistResponse uses the
     * same shape.
     */
    public static class SearchData implements JsonBean {

        @b_2(b = "app_list_items")
        public List<AppInfo2> appListItems;

        @b_2(b = "recommend_app_list")
        public List<AppInfo2> recommendAppList;
    }
}
