/*
 * Pairs a package name with a status: 0 for not started, 1 for finished, starting at 0.
 */
package com.torsazo.ticwear.appstore.entity;

import com.torsazo.android.common.json.JsonBean;

public class PackageStatus implements JsonBean{
    public static final int STATUS_UNSTARTED = 0;
    public static final int STATUS_FINISHED = 1;

    public String pkgName;
    public int status = 0;
}
