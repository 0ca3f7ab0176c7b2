/*
 * Request asking the server whether the user identified by wwid has paid for pkgName.
 */
package com.torsazo.ticwear.appstore.pay;

import com.torsazo.ticwear.appstore.network.BaseRequest;
import com.torsazo.ticwear.appstore.network.BaseResponse;

public class CheckPaidRequest extends BaseRequest<BaseResponse> {
    public String pkgName;
    public String wwid;

    @Override
    public String getPath() {
        // Both fields are inserted as given, so a null one appears as the text null.
        return "/api/check_app_paid/?apk_package_name=" + pkgName + "&user_wwid=" + wwid;
    }

    @Override
    public int getMethod() {
        return 0;
    }
}
