/*
 * JSON bean for one column of apps: its column type, title, type and priority, plus the "app_list"
 * array parsed into AppInfo2 entries.
 */
package com.torsazo.ticwear.appstore.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

import java.util.List;

public class AppColumn implements JsonBean {
    @JSONField(name = "column_type")
    public String columnType;

    public String title;
    public String type;
    public int priority;

    @JSONField(name = "app_list")
    public List<AppInfo2> appList;
}
