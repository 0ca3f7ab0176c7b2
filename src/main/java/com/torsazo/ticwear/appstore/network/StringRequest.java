package com.torsazo.ticwear.appstore.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

public class StringRequest extends JsonRequest<String> {

    public StringRequest(int method, String url, String body,
                         Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }


    /**
     * A missing or empty body yields a success with a null result rather than an empty string. The
     * text is decoded with the platform default charset, and no cache entry is set.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        if (response.data == null || response.data.length <= 0) {
            return Response.success(null, null);
        }
        String parsed = new String(response.data);

        return Response.success(parsed, null);
    }
}
