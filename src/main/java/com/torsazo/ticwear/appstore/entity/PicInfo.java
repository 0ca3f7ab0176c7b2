package com.torsazo.ticwear.appstore.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

/**
 * 图片信息
 */
public class PicInfo implements JsonBean {
    /**
     * 图片Id
     */
    public int id;
    /**
     * 图片URL
     */
    @JSONField(name = "pic_url")
    public String picUrl;

}
