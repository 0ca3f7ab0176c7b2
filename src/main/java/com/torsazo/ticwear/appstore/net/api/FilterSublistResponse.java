package com.torsazo.ticwear.appstore.net.api;

import com.a.a.a.b_2;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 筛选sublist
 */

public class FilterSublistResponse extends BaseResponse {
    public FilterSublistData data;

    /**
     * Same two lists as SearchResponse.SearchData: appListItems and recommendAppList, both of
     * AppInfo2.
     */
    public static class FilterSublistData implements JsonBean {
        @b_2(b = "app_list_items")
        public List<AppInfo2> appListItems;

        @b_2(b = "recommend_app_list")
        public List<AppInfo2> recommendAppList;
    }
}
