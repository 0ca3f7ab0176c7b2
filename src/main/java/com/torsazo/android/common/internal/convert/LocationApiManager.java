/*
 * Picks a location backend, MMS or GMS, according to the group reported by the TorsazoApiManager
 * singleton, and registers itself with that manager as a ClientMarker.
 */
package com.torsazo.android.common.internal.convert;

import com.torsazo.android.common.TorsazoApiManager;
import com.torsazo.android.common.internal.adapter.gms.GmsLocationApi;
import com.torsazo.android.location.LocationApi;
import com.torsazo.android.location.internal.MmsLocationApi;
import com.torsazo.log.LogUtil;

public class LocationApiManager implements ClientMarker, LocationApi {
    private LocationApi locationApi;

    public LocationApiManager() {
        // Registration happens before the backend is chosen, so the manager already holds this
        // instance while locationApi is still null.
        TorsazoApiManager.getInstance().register(this);
        selectLocationApi();
    }

    /**
     * Public so that the backend can be chosen again; if the group is neither MMS nor GMS, the
     * field keeps its previous value, which is null on the first call.
     */
    public void selectLocationApi() {
        if (TorsazoApiManager.getInstance().getGroup() == TorsazoApiManager.ApiGroup.MMS)
            locationApi = new MmsLocationApi();
        else if (TorsazoApiManager.getInstance().getGroup() == TorsazoApiManager.ApiGroup.GMS)
            locationApi=new GmsLocationApi();
        LogUtil.log("TorsazoApiManager", "load location api success.");
    }
}
