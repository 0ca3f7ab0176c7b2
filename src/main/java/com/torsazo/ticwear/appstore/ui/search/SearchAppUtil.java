/*
 * Static helpers for opening the search screen and for getting the hot-search query list. Lookup
 * tries three sources in order: the in-memory list in AppStateManager, then JSON cached in
 * SettingsPrefs, then a network request. A successful request sorts the queries and writes them to
 * both the memory list and the cache, so later lookups stop at the first level.
 */
package com.torsazo.ticwear.appstore.ui.search;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.SearchQuery;
import com.torsazo.ticwear.appstore.net.api.BannerListResponse;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;

import java.util.Collections;
import java.util.List;

public class SearchAppUtil {

    /**
     * 打开搜索面板
     */
    public static void openSearch(Fragment fragment) {
        // Started from the fragment so the result returns to that fragment's onActivityResult,
        // which checks the same request code 1024.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), SearchActivity.class),
            1024);
    }

    /**
     * 获取热门搜索
     */
    public static List<SearchQuery> getHotQueries() {
        List<SearchQuery> queries = AppStateManager.getInstance().getHotQueries();
        // Falls back to the cached JSON only when memory is empty; a null or empty cache leaves
        // the memory value, possibly null, as the result.
        if (CollectionUtil.isEmpty(queries)) {
            String json = SettingsPrefs.getHotSearch();
            if (!TextUtils.isEmpty(json)) {
                queries = JsonUtil.parseJsonArray(json, SearchQuery.class);
            }

            // Parsed cache results are not put back into memory, so memory is still empty here and
            // a network refresh is sent, using the application context.
            SearchAppUtil.refreshHotQueriesIfEmpty(AppStoreApplication.getInstance());
        }
        return queries;
    }

    /**
     * 请求热门查询
     */
    public static void requestHotQueries(Context context) {
        String url = AppUtil.getHotQueryUrl(context);
        ApiManager.sendJsonRequest(Request.Method.GET, url, null,
            new Response.Listener<String>() {
                @Override public void onResponse(String response) {
                    Logger.debug("SearchAppUtil", "initHotQuery response = " + response);
                    BannerListResponse result = JsonUtil
                        .parseJson(response, BannerListResponse.class);
                    // A response that fails to parse or reports failure is dropped, leaving memory
                    // and cache as they were.
                    if (result == null || !result.isSuccess()) {
                        return;
                    }

                    List<SearchQuery> queries = result.data;
                    if (CollectionUtil.isEmpty(queries)) {
                        return;
                    }
                    // Sorts in SearchQuery's natural order, so the stored and shown order follows
                    // compareTo, not server order.
                    Collections.sort(queries);

                    AppStateManager.getInstance().setHotQueries(queries);
                    SettingsPrefs.setHotSearch(JsonUtil.toJson(queries));
                }
            }, new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    // Errors are only logged; memory stays empty, so the next getHotQueries call
                    // tries the network again.
                    Logger.debug("SearchAppUtil", "initHotQuery error");
                }
            });
    }

    /**
     * 如果热门查询为空的话，刷新
     */
    public static void refreshHotQueriesIfEmpty(Context context) {
        List<SearchQuery> queries = AppStateManager.getInstance().getHotQueries();
        if (CollectionUtil.isEmpty(queries)) {
            requestHotQueries(context);
        }
    }
}
