/*
 * Reply to HomeRequest, in which data lists AppColumn entities rather than individual apps.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.torsazo.ticwear.appstore.entity.AppColumn;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 首页
 */
public class HomeResponse extends BaseResponse {
    public List<AppColumn> data;
}
