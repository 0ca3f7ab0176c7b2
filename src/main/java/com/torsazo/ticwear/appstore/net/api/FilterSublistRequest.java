/*
 * Builds a GET for a paged, filtered app list. start and size become path segments, and either the
 * filter names or the filter ids become repeated query parameters.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.network.BaseRequest;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;

import java.util.List;

/**
 * for 筛选sublist
 */

public class FilterSublistRequest extends BaseRequest<FilterSublistResponse> {
    @Override
    public String getPath() {
        // The query always follows a ?, so with no filters the path ends in ?, as in
        // /api/v3/filtration/sublist/0/20/?.
        return "/api/v3/filtration/sublist/" + start + "/" + size + "/?" + buildFilterQuery();
    }

    public List<String> filterIdList;
    public List<String> filterNameList;
    public int start;
    public int size;

    /**
     * Names take priority, so if filterNameList has entries, filterIdList is ignored. Names pass
     * through urlEncode, while ids are appended as given; for example, ids 3 and 7 give
     * filtration_id=3&filtration_id=7.
     */
    private String buildFilterQuery() {
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtil.isEmpty(filterNameList)) {
            for (int i = 0; i < filterNameList.size(); i++) {
                if (i > 0) {
                    sb.append("&");
                }
                sb.append("filtration_name=");
                sb.append(urlEncode(filterNameList.get(i)));
            }
        } else if (!CollectionUtil.isEmpty(filterIdList)) {
            for (int i = 0; i < filterIdList.size(); i++) {
                if (i > 0) {
                    sb.append("&");
                }
                sb.append("filtration_id=");
                sb.append(filterIdList.get(i));
            }
        }
        return sb.toString();

    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
}
