/*
 * JSON bean for one secondary filter: show order, feature colour, name, id and an icon resource id
 * that stays 0 until set.
 */
package com.torsazo.ticwear.appstore.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

public class SecondaryFilter implements JsonBean {

    @JSONField(name = "secondary_show_order")
    public int secondaryShowOrder;

    @JSONField(name = "feature_color")
    public String featureColor;

    @JSONField(name = "filtration_name")
    public String filtrationName;

    @JSONField(name = "filtration_id")
    public String filtrationId;

    public int filtrationIconResId;
}
