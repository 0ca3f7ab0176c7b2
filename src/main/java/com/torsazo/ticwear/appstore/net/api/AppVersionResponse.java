/*
 * Maps a version-list reply in which data holds VersionInfo entries. Fastjson JSONField names bind
 * the snake_case JSON keys to camelCase fields.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 版本信息
 */
public class AppVersionResponse extends BaseResponse {
    public List<VersionInfo> data;

    public static class VersionInfo implements JsonBean {

        @JSONField(name = "wear_version_code")
        public int wearVersionCode;

        @JSONField(name = "wear_version_name")
        public String wearVersionName;

        @JSONField(name = "change_log")
        public String changeLog;

        /**
         * Parsed into a long, so values beyond the int range still fit.
         */
        @JSONField(name = "update_time")
        public long updateTime;
    }
}
