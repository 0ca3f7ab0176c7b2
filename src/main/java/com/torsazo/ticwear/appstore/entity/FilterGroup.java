package com.torsazo.ticwear.appstore.entity;

import com.a.a.a.b_2;
import com.torsazo.android.common.json.JsonBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * selectedIdSet starts empty, not null. primaryShowOrder is a String, so ordering by it is
 * textual.
 */
public class FilterGroup implements JsonBean {

    @b_2(b = "primary_show_order")
    public String primaryShowOrder;

    @b_2(b = "primary_filtration")
    public String primaryFiltration;

    @b_2(b = "secondary_filtration_list")
    public List<SecondaryFilter> secondaryFiltrationList;

    public Set<String> selectedIdSet = new HashSet<>();
}
