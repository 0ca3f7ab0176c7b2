/*
 * Response shape whose data field is a list of SearchQuery entities rather than apps.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.torsazo.ticwear.appstore.entity.SearchQuery;
import com.torsazo.ticwear.appstore.network.BaseResponse;

import java.util.List;

/**
 * for 首页轮播
 */
public class BannerListResponse extends BaseResponse {
    public List<SearchQuery> data;
}
