// Stand-in for the maker SDK's Wearable entry point; the phone link it gives is in-process state a test or the start sets.
package com.torsazo.android.wearable;

import com.torsazo.android.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();
}
