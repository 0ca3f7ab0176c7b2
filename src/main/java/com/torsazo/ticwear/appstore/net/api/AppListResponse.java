/*
 * Response shape whose data field holds a list of AppInfo2 records.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

public class AppListResponse extends BaseResponse {
    public List<AppInfo2> data;
}
