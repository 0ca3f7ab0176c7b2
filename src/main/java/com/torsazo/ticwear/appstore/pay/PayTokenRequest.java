/*
 * Request for a package's pay token, the first step before PaymentActivity sends a DoPayRequest.
 */
package com.torsazo.ticwear.appstore.pay;

import com.torsazo.ticwear.appstore.network.BaseRequest;

public class PayTokenRequest extends BaseRequest<PayTokenResponse> {
    public String pkgName;

    @Override
    public String getPath() {
        return "/api/get_pay_token/?apk_package_name=" + pkgName;
    }

    @Override
    public int getMethod() {
        return 0;
    }
}
