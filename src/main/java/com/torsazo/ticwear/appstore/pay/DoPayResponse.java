/*
 * Result of the pay request: errCode decides success, and result carries the QR code URL that
 * PaymentActivity shows.
 */
package com.torsazo.ticwear.appstore.pay;

import com.torsazo.android.common.json.JsonBean;

public class DoPayResponse implements JsonBean {
    private static final int SUCCESS = 0;
    private static final int EXPIRED = -1;
    private static final int ERROR = 1;
    public int errCode;
    public CodeResult result;

    /**
     * Looks only at errCode, so result can still be null; showQrCode checks for that.
     */
    public boolean isSuccess() {
        return errCode == SUCCESS;
    }

    public static class CodeResult implements JsonBean {
        @com.alibaba.fastjson.annotation.JSONField(name = "code_url")
        public String codeUrl;
        public String id;
    }
}
