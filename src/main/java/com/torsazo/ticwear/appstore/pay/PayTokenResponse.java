/*
 * Response whose data.token PaymentActivity passes on to DoPayRequest once isSuccess reports
 * success.
 */
package com.torsazo.ticwear.appstore.pay;

import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.network.BaseResponse;

public class PayTokenResponse extends BaseResponse {
    public TokenData data;

    public static class TokenData implements JsonBean {
        public String token;
    }
}
