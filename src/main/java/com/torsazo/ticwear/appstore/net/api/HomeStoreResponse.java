/*
 * Reply to HomeStoreRequest, in which data lists AppColumn entities in the same shape as
 * HomeResponse.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.torsazo.ticwear.appstore.entity.AppColumn;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 首页
 */
public class HomeStoreResponse extends BaseResponse {
    public List<AppColumn> data;
}
