/*
 * Reply to TopicRequest, in which data is a single AppInfo2 rather than a list.
 */
package com.torsazo.ticwear.appstore.net.api;

import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.BaseResponse;

/**
 * for 专题详情
 */
public class TopicResponse extends BaseResponse {
    public AppInfo2 data;
}
