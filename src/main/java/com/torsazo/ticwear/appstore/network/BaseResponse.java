/*
 * Carries the status and error fields common to server replies. Status 0 means success and -1
 * expired; any other value, including 1, counts as neither.
 */
package com.torsazo.ticwear.appstore.network;

import com.torsazo.android.common.json.JsonBean;

public class BaseResponse implements JsonBean {

    private static final int ERROR = 1;
    private static final int SUCCESS = 0;
    private static final int EXPIRED = -1;

    public int status;
    public String error;

    public boolean isSuccess() {
        return SUCCESS == status;
    }

    public boolean isExpired() {
        return EXPIRED == status;
    }

}
