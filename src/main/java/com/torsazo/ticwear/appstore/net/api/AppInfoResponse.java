/*
 * Response shape whose data field holds one AppInfo2 record.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

public class AppInfoResponse extends BaseResponse {
    public AppInfo2 data;
}
