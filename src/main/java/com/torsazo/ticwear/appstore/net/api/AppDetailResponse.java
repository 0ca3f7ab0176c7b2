/*
 * Reply to AppDetailRequest, carrying a single AppInfo2 in data.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

public class AppDetailResponse extends BaseResponse {
    public AppInfo2 data;
}
