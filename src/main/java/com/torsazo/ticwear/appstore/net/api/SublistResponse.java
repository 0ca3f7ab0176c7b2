/*
 * Reply to SublistRequest, in which data holds one page of AppInfo2 records as a list.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 分类搜索
 */
public class SublistResponse extends BaseResponse {
    public List<AppInfo2> data;
}
