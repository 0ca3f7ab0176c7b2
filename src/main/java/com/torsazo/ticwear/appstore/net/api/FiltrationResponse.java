/*
 * Reply to FiltrationRequest, in which data is the list of FilterGroup entities it returns.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.torsazo.ticwear.appstore.entity.FilterGroup;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 筛选
 */
public class FiltrationResponse extends BaseResponse {
    public List<FilterGroup> data;
}
