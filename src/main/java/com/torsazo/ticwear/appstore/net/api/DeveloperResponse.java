/*
 * Reply to DeveloperRequest whose developer details sit at the top level beside data, the AppInfo2
 * list. Snake_case keys map to fields through JSONField, while wwid and data bind by their own
 * names.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

public class DeveloperResponse extends BaseResponse {
    @JSONField(name = "developer_id")
    public int developerId;
    @JSONField(name = "developer_name")
    public String developerName;
    @JSONField(name = "developer_image")
    public String developerImage;
    @JSONField(name = "developer_email")
    public String developerEmail;
    public String wwid;
    public List<AppInfo2> data;
}
