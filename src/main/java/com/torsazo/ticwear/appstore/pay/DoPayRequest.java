/*
 * Request that sends a pay token and pay type, answered by a DoPayResponse that carries the QR
 * code URL.
 */
package com.torsazo.ticwear.appstore.pay;

import com.torsazo.ticwear.appstore.network.BaseRequest;

public class DoPayRequest extends BaseRequest<DoPayResponse> {
    public String token;
    public String payType;
    @com.alibaba.fastjson.annotation.JSONField(name = "msg_id")
    public String msgId;

    @Override
    public String getFullUrl() {
        // Builds an absolute URL from the appstore.server system property, or its default, instead
        // of a relative path.
        return System.getProperty("appstore.server", "https://pay.appstore.example") + "/mammon/doPay/?token=" + token + "&payType=" + payType
                + "&msg_id=" + msgId;
    }

    @Override
    public int getMethod() {
        return 1;
    }
}
