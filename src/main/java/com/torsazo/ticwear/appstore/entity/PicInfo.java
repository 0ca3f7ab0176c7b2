package com.torsazo.ticwear.appstore.entity;

import com.a.a.a.b_2;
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
    @b_2(b = "pic_url")
    public String picUrl;

}
