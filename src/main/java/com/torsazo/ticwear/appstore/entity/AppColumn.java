package com.torsazo.ticwear.appstore.entity;

import com.a.a.a.b_2;
import com.torsazo.android.common.json.JsonBean;

import java.util.List;

/**
 * A titled column holding its own app list; priority is an int.
 */
public class AppColumn implements JsonBean {
    @b_2(b = "column_type")
    public String columnType;

    public String title;
    public String type;
    public int priority;

    @b_2(b = "app_list")
    public List<AppInfo2> appList;
}
