/*
 * JSON bean for a typed section whose "app_list" holds compact per-app summaries.
 */
package com.torsazo.ticwear.appstore.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

import java.util.List;

public class AppSection implements JsonBean {
    public String type;

    @JSONField(name = "app_list")
    public List<AppSummary> appList;

    /**
     * Carries only the package name, collect count, update time, download count, price and score.
     * Keys missing from the JSON leave the defaults "" and 0.
     */
    public static class AppSummary implements JsonBean {
        @JSONField(name = "apk_package_name")
        public String apkPackageName = "";

        @JSONField(name = "num_collected")
        public int collectedNum;

        @JSONField(name = "update_time")
        public long updateTime;

        @JSONField(name = "download_count")
        public int downloadCount = 0;

        public String price;

        public float score = 0;
    }
}
