package com.torsazo.ticwear.appstore.entity;

import com.a.a.a.b_2;
import com.torsazo.android.common.json.JsonBean;

import java.util.List;

/**
 * A typed section whose list holds only AppSummary entries rather than full AppInfo2 objects.
 */
public class AppSection implements JsonBean {
    public String type;

    @b_2(b = "app_list")
    public List<AppSummary> appList;

    /**
     * Reduced app view: package name, counts, time, price and score.
     */
    public static class AppSummary implements JsonBean {
        @b_2(b = "apk_package_name")
        public String apkPackageName = "";

        @b_2(b = "num_collected")
        public int collectedNum;

        @b_2(b = "update_time")
        public long updateTime;

        @b_2(b = "download_count")
        public int downloadCount = 0;

        public String price;

        public float score = 0;
    }
}
