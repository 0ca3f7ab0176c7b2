package com.torsazo.ticwear.appstore.net.api;

import com.a.a.a.b_2;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * Developer details sit at the top level beside data, the AppInfo2 list, not inside it.
 */
public class DeveloperResponse extends BaseResponse {
    @b_2(b = "developer_id")
    public int developerId;
    @b_2(b = "developer_name")
    public String developerName;
    @b_2(b = "developer_image")
    public String developerImage;
    @b_2(b = "developer_email")
    public String developerEmail;
    public String wwid;
    public List<AppInfo2> data;
}
