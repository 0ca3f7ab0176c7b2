/*
 * JSON bean for a primary filter with its show order and its list of secondary filters.
 */
package com.torsazo.ticwear.appstore.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterGroup implements JsonBean {

    @JSONField(name = "primary_show_order")
    public String primaryShowOrder;

    @JSONField(name = "primary_filtration")
    public String primaryFiltration;

    @JSONField(name = "secondary_filtration_list")
    public List<SecondaryFilter> secondaryFiltrationList;

    /**
     * Starts as an empty HashSet, so duplicate ids collapse and iteration order is not fixed.
     */
    public Set<String> selectedIdSet = new HashSet<>();
}
