package com.torsazo.ticwear.appstore.net.api;

import com.a.a.a.b_2;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 版本信息
 */
public class AppVersionResponse extends BaseResponse {
    /**
     * One VersionInfo per version, each with its own code, name, change log and an update time
     * held as a long.
     */
    public List<VersionInfo> data;

    public static class VersionInfo implements JsonBean {

        @b_2(b = "wear_version_code")
        public int wearVersionCode;

        @b_2(b = "wear_version_name")
        public String wearVersionName;

        @b_2(b = "change_log")
        public String changeLog;

        @b_2(b = "update_time")
        public long updateTime;
    }
}
