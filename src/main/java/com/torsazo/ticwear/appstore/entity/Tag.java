package com.torsazo.ticwear.appstore.entity;

import com.torsazo.android.common.json.JsonBean;

/**
 * 标签
 */
public class Tag implements JsonBean {

    /**
     * 标签ID
     */
    public int id;
    /**
     * 标签名称
     */
    public String name;
    /**
     * 标签类型
     */
    public int type;
    /**
     * 标签权重
     */
    public double weight;


}
