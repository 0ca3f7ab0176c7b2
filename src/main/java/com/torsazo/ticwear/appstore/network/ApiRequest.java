/*
 * Adapts a Volley JsonRequest to carry an explicit byte body and content type and to report
 * through a ResponseListener instead of Volley's listeners. Each callback also says whether the
 * Activity or Fragment that sent the request is still alive. The sender is held through a
 * WeakReference so a queued request does not keep it from being collected. Subclasses supply
 * parseNetworkResponse.
 */
package com.torsazo.ticwear.appstore.network;

import android.app.Activity;
import android.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.aw.appstore.R;

import java.lang.ref.WeakReference;

public abstract class ApiRequest<T> extends JsonRequest<T> {

    private ResponseListener<T> listener;
    private String bodyContentType;
    private byte[] body;
    private WeakReference<Activity> activityRef;
    private WeakReference<Fragment> fragmentRef;

    /**
     * The third argument reaches JsonRequest as its request body string. The other constructors
     * pass null here and supply the body through getBody instead.
     */
    public ApiRequest(int method, String url, String bodyContentType, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, bodyContentType, listener, errorListener);
    }

    public ApiRequest(Activity activity, int method, String url, String bodyContentType,
                      byte[] body, ResponseListener<T> listener) {
        // Volley's own listeners are null, so results only reach the caller through the
        // deliverResponse and deliverError overrides.
        this(method, url, null, null, null);
        this.bodyContentType = bodyContentType;
        this.body = body;
        // With no listener, both deliver methods do nothing.
        if (listener != null) {
            this.listener = listener;
        }
        if (activity != null) {
            activityRef = new WeakReference<Activity>(activity);
        }
    }

    public ApiRequest(Fragment fragment, int method, String url, String bodyContentType,
                      byte[] body, ResponseListener<T> listener) {
        this(method, url, null, null, null);
        this.bodyContentType = bodyContentType;
        this.body = body;
        if (listener != null) {
            this.listener = listener;
        }
        if (fragment != null) {
            fragmentRef = new WeakReference<Fragment>(fragment);
        }
    }

    /**
     * A null parsed result is reported as the generic server error, not as a success.
     */
    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            if(response != null){
                listener.onSuccess(response, isAttached());
            }else{
                listener.onError(buildServerError(),  isAttached());
            }
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (listener != null) {
            // Only the message is kept: the new VolleyError drops the original subclass and its
            // network response. A null error or null message becomes the generic server error.
            if(error != null && error.getMessage() != null){
                listener.onError(new VolleyError(error.getMessage()), isAttached());
            }else {
                listener.onError(buildServerError(),  isAttached());
            }
        }
    }

    private VolleyError buildServerError(){
        return new VolleyError(AppStoreApplication.getInstance().getString(R.string.tips_server_error));
    }

    public interface ResponseListener<T> {
        void onSuccess(T response, boolean isAttached);
        void onError(VolleyError error, boolean isAttached);
    }

    /**
     * && binds tighter than ||, so either a live activity reference, or a live fragment reference
     * whose fragment isAdded, counts. A request built with neither returns false.
     */
    private boolean isAttached(){
        return activityRef != null && activityRef.get() != null
                || fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isAdded();
    }

    /**
     * A null content type falls back to JsonRequest's JSON content type.
     */
    @Override
    public String getBodyContentType() {
        if (bodyContentType != null) {
            return bodyContentType;
        }
        return super.getBodyContentType();
    }

    /**
     * Returns the stored bytes as given. Null means no body is sent.
     */
    @Override
    public byte[] getBody() {
        return body;
    }
}
