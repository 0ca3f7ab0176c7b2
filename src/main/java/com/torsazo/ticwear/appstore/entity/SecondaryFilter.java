package com.torsazo.ticwear.appstore.entity;

import com.a.a.a.b_2;
import com.torsazo.android.common.json.JsonBean;

public class SecondaryFilter implements JsonBean {

    @b_2(b = "secondary_show_order")
    public int secondaryShowOrder;

    @b_2(b = "feature_color")
    public String featureColor;

    @b_2(b = "filtration_name")
    public String filtrationName;

    @b_2(b = "filtration_id")
    public String filtrationId;

    /**
     * Unlike the other fields, this one carries no annotation.
     */
    public int filtrationIconResId;
}
