/*
 * Static helpers that translate between Torsazo API types and Google Play services types in both
 * directions, with no shared state. Torsazo listeners and callbacks going out are wrapped in
 * adapter objects, and Torsazo requests and assets are rebuilt as GMS objects. GMS results coming
 * in are turned into Torsazo results in one of two ways: anonymous wrappers that convert again on
 * each getter call, or parcelable copies made at conversion time. convertResult picks the right
 * incoming converter by the runtime type of a GMS result. Nearly every converter returns null for
 * null input so that callers can pass optional values straight through.
 */
package com.torsazo.android.common.internal.convert;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.i;
import com.google.android.gms.common.api.j;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.h;
import com.google.android.gms.wearable.l;
import com.google.android.gms.wearable.m;
import com.torsazo.android.common.UnsupportedApiException;
import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.internal.MmsApiClient;
import com.torsazo.android.common.internal.adapter.ConnectionCallbacksAdapter;
import com.torsazo.android.common.internal.adapter.ConnectionFailedListenerAdapter;
import com.torsazo.android.common.internal.adapter.DataListenerAdapter;
import com.torsazo.android.common.internal.adapter.MessageListenerAdapter;
import com.torsazo.android.common.internal.adapter.ResultCallbackAdapter;
import com.torsazo.android.common.internal.adapter.gms.GmsApiClientImpl;
import com.torsazo.android.common.internal.adapter.gms.GmsPendingResult;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.DataApi;
import com.torsazo.android.wearable.DataEventBuffer;
import com.torsazo.android.wearable.DataItemBuffer;
import com.torsazo.android.wearable.MessageApi;
import com.torsazo.android.wearable.MessageEvent;
import com.torsazo.android.wearable.Node;
import com.torsazo.android.wearable.NodeApi;
import com.torsazo.android.wearable.Wearable;
import com.torsazo.android.wearable.impl.data.DataApiImpl;
import com.torsazo.android.wearable.internal.DataEventParcelable;
import com.torsazo.android.wearable.internal.DataHolder;
import com.torsazo.android.wearable.internal.DataItemAssetParcelable;
import com.torsazo.android.wearable.internal.DataItemParcelable;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.android.wearable.internal.NodeHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApiConverter {
    /**
     * Matches by reference identity against the two known Torsazo API constants; any other Api,
     * null included, yields null.
     */
    public static com.google.android.gms.common.api.a_2<? extends com.google.android.gms.common.api.a_2.a_3.d_2> toGmsApi(Api api) {
        if (Wearable.API == api) {
            return com.google.android.gms.wearable.n.f;
        } else if (com.torsazo.android.location.LocationServices.API == api) {
            return LocationServices.API;
        }
        return null;
    }

    /**
     * Wraps the Torsazo callbacks so that connection events raised on the GMS side reach them; a
     * null argument gives null instead of an adapter.
     */
    public static com.google.android.gms.common.api.f.b_2 toGmsConnectionCallbacks(TorsazoApiClient.ConnectionCallbacks callbacks){
        if(callbacks==null){
            return null;
        }
        return new ConnectionCallbacksAdapter(callbacks);
    }

    public static com.google.android.gms.common.api.f.c_2 toGmsConnectionFailedListener(TorsazoApiClient.OnConnectionFailedListener listener){
        if(listener==null){
            return null;
        }
        return new ConnectionFailedListenerAdapter(listener);
    }

    /**
     * The argument is a Torsazo ResultCallback, and the return is its adapter typed as the GMS
     * callback; R1 and R2 are fixed only by the caller's assignment.
     */
    public static <R1 extends Result, R2 extends i> j<R2> toGmsPendingResult(final ResultCallback<R1> pendingResult) {
        if (pendingResult == null) {
            return null;
        }
        return new ResultCallbackAdapter<>(pendingResult);
    }

    public static j.a_2 toGmsResultCallback(MessageApi.MessageListener callback) {
        if (callback == null) {
            return null;
        }
        return new MessageListenerAdapter(callback);
    }

    public static com.google.android.gms.wearable.d_2.b_2 toGmsChannelListener(DataApi.DataListener listener) {
        if (listener == null) {
            return null;
        }
        return new DataListenerAdapter(listener);
    }

    /**
     * A request without a URI yields null, because the GMS request can only be created from that
     * URI's path.
     */
    public static PutDataRequest toGmsPutDataRequest(com.torsazo.android.wearable.PutDataRequest request) {
        if (request == null || request.getUri() == null) {
            return null;
        }
        PutDataRequest putDataRequest = PutDataRequest.a(request.getUri().getPath());
        putDataRequest.a(request.getData());
        // Called only when the Torsazo request is urgent; otherwise the request keeps its default.
        if (request.isUrgent())
            putDataRequest.e();
        // Assets are copied one by one under their original keys; an asset that toGmsAsset cannot
        // convert is dropped, so the GMS request may carry fewer assets than the source.
        for (Map.Entry<String, Asset> entry : request.getAssets().entrySet()) {
            com.google.android.gms.wearable.Asset gmsAsset = toGmsAsset(entry.getValue());
            if (gmsAsset != null){
                putDataRequest.a(entry.getKey(), gmsAsset);
            }
        }
        return putDataRequest;
    }

    /**
     * Sources are tried in a fixed order: URI, then digest, then file descriptor, then raw bytes.
     * The first non-null one wins, so an asset holding both a digest and data is converted from
     * the digest alone, and one holding none of them gives null.
     */
    public static com.google.android.gms.wearable.Asset toGmsAsset(Asset asset) {
        if (asset.getUri() != null){
            return com.google.android.gms.wearable.Asset.a(asset.getUri());
        }
        if (asset.getDigest() != null){
            return com.google.android.gms.wearable.Asset.a(asset.getDigest());
        }
        if (asset.getFd() != null){
            return com.google.android.gms.wearable.Asset.a(asset.getFd());
        }
        if (asset.getData() != null){
            return com.google.android.gms.wearable.Asset.a(asset.getData());
        }
        return null;
    }

    /**
     * Only a TorsazoApiClientProxy whose delegate is not an MmsApiClient is accepted. Any other
     * delegate is cast to GmsApiClientImpl and fails with ClassCastException if it is not one.
     */
    public static com.google.android.gms.common.api.f toGmsApiClient(TorsazoApiClient client){
        if(client==null){
            throw new NullPointerException("Input parameter TorsazoApiClient is null, please check it.");
        }
        if(!(client instanceof TorsazoApiClientProxy)){
            throw new UnsupportedApiException("Api google implements must use GoogleApiClient. But receive the " + client.getClass());
        }
        // The proxy hides the real backend client; only its delegate tells MMS and GMS apart.
        TorsazoApiClient adapterClient = ((TorsazoApiClientProxy)client).getDelegate();
        if(adapterClient instanceof MmsApiClient){
            throw new IllegalStateException("Can not use MMS to call GMS function. Please use loadService or adaptService before initialize a TorsazoApiClient.");
        }
        return ((GmsApiClientImpl)adapterClient).getGoogleApiClient();
    }

    public static com.torsazo.android.common.ConnectionResult toTorsazoConnectionResult(ConnectionResult result){
        if(result==null){
            return null;
        }
        return new com.torsazo.android.common.ConnectionResult(result.c(),result.d());
    }

    public static Status toTorsazoStatus(com.google.android.gms.common.api.Status status){
        if(status==null){
            return null;
        }
        // Copies the values into a new Torsazo Status, so the result holds no reference to the GMS
        // status.
        return new Status(status.d(),status.a(),status.e());
    }

    public static Node toNodeHolder(final l node){
        if(node==null){
            return null;
        }
        return new NodeHolder(node.a(),node.b(),node.c());
    }

    public static MessageEvent toMessageEventHolder(final com.google.android.gms.wearable.k event){
        if(event==null){
            return null;
        }
        return new MessageEventHolder(event.a(),event.d(),event.b(),event.c());
    }

    /**
     * The returned object keeps the GMS result and converts on every call, so two calls to
     * getNodes build two separate lists of new NodeHolder objects.
     */
    public static NodeApi.GetConnectedNodesResult toNodesResult(final m.a_2 result){
        if(result==null){
            return null;
        }
        return new NodeApi.GetConnectedNodesResult() {
            @Override
            public Status getStatus() {
                return ApiConverter.toTorsazoStatus(result.b());
            }

            @Override
            public List<Node> getNodes() {
                // A null list is passed on as null, not as an empty list; every element, null
                // included, goes through toNodeHolder, so null elements stay null entries.
                if(result.a()==null){
                    return null;
                }
                List<Node> nodes = new ArrayList<Node>();
                for(l item1:result.a()){
                    nodes.add(ApiConverter.toNodeHolder(item1));
                }
                return nodes;
            }
        };
    }

    public static NodeApi.GetLocalNodeResult toNodeResult(final m.b_2 result){
        if(result==null){
            return null;
        }
        // Like toNodesResult, this converts lazily, so each getNode call builds a new NodeHolder
        // from the kept GMS result.
        return new NodeApi.GetLocalNodeResult() {

            @Override
            public Status getStatus() {
                return ApiConverter.toTorsazoStatus(result.b());
            }

            @Override
            public Node getNode() {
                return ApiConverter.toNodeHolder(result.a());
            }
        };
    }

    public static MessageApi.SendMessageResult toStatusResult(final com.google.android.gms.wearable.j.b_2 result){
        if(result==null){
            return null;
        }
        return new MessageApi.SendMessageResult(){

            @Override
            public Status getStatus() {
                return ApiConverter.toTorsazoStatus(result.b());
            }
        };
    }

    public static DataItemAssetParcelable toDataItemAssetParcelable(h item){
        if(item==null){
            return null;
        }
        return new DataItemAssetParcelable(item.a(),item.b());
    }

    public static DataItemParcelable toDataItemParcelable(final com.google.android.gms.wearable.g item){
        if(item==null){
            return null;
        }
        final Bundle assets = new Bundle();
        // A null or empty asset map leaves the Bundle empty rather than null, so
        // DataItemParcelable always receives a Bundle.
        if(item.c()!=null&&item.c().size()>0){
            for(Map.Entry<String,h> entry:item.c().entrySet()){
                DataItemAssetParcelable value = toDataItemAssetParcelable(entry.getValue());
                if(value!=null){
                    // Entries whose GMS asset is null give null from toDataItemAssetParcelable and
                    // are left out of the Bundle.
                    assets.putParcelable(entry.getKey(),value);
                }
            }
        }
        return new DataItemParcelable(item.a(),assets,item.b());
    }

    public static DataEventParcelable toDataEventParcelable(final com.google.android.gms.wearable.e_2 event){
        if(event==null){
            return null;
        }
        // A null item inside the event is passed through as a null DataItemParcelable; the event
        // itself is still created.
        return new DataEventParcelable(event.b(),toDataItemParcelable(event.a()));
    }

    public static DataEventBuffer toDataEventBuffer(final com.google.android.gms.wearable.f buffer){
        if(buffer==null){
            return null;
        }
        // Events are converted eagerly into a list, so the returned buffer no longer depends on
        // the GMS buffer's iterator. Only null events are skipped, because toDataEventParcelable
        // returns null for nothing else.
        List<DataEventParcelable> results = new ArrayList<DataEventParcelable>();
        for(Iterator iterator = buffer.iterator(); iterator.hasNext();){
            com.google.android.gms.wearable.e_2 event = (com.google.android.gms.wearable.e_2) iterator.next();
            DataEventParcelable eventParcelable = toDataEventParcelable(event);
            if(eventParcelable!=null){
                results.add(eventParcelable);
            }
        }
        // The event list goes in the third argument with null in the second, the reverse of
        // toDataItemBuffer, which puts items second and null third.
        return new DataEventBuffer(new DataHolder(buffer.b().d(),null,results));
    }

    public static DataApi.DataItemResult toDataChangeEvent(final com.google.android.gms.wearable.d_2.a_2 event){
        if(event==null){
            return null;
        }
        return new DataApiImpl.DataItemResultImpl(ApiConverter.toTorsazoStatus(event.b()),ApiConverter.toDataItemParcelable(event.a()));
    }

    public static DataApi.DeleteDataItemsResult toChannelClosedEvent(final com.google.android.gms.wearable.d_2.c_2 event){
        if(event==null){
            return null;
        }
        return new DataApiImpl.DeleteDataItemsResultImpl(ApiConverter.toTorsazoStatus(event.b()),event.a());
    }

    public static DataItemBuffer toDataItemBuffer(final com.google.android.gms.wearable.i buffer){
        if(buffer==null){
            return null;
        }
        // Items are copied eagerly in iteration order; only null items are skipped.
        List<DataItemParcelable> results = new ArrayList<DataItemParcelable>();
        for(Iterator iterator = buffer.iterator(); iterator.hasNext();){
            com.google.android.gms.wearable.g item = (com.google.android.gms.wearable.g) iterator.next();
            DataItemParcelable itemParcelable = toDataItemParcelable(item);
            if(itemParcelable!=null){
                results.add(itemParcelable);
            }
        }
        return new DataItemBuffer(new DataHolder(buffer.b().d(),results,null));
    }

    public static DataApi.GetFdForAssetResult toChannelResult(final com.google.android.gms.wearable.d_2.d_3 result) {
        if (result == null) {
            return null;
        }
        // An anonymous subclass is used so that release can reach the wrapped GMS result through
        // the captured final reference.
        return new DataApiImpl.GetFdForAssetResultImpl(ApiConverter.toTorsazoStatus(result.b()), result.c()) {
            @Override
            public void release() {
                // Release is forwarded to the wrapped result instead of being handled by the
                // Torsazo implementation.
                result.a();
            }
        };
    }

    /**
     * Dispatches on the runtime type in a fixed order, and the first matching branch wins. The
     * cast to R1 is unchecked, so a caller whose R1 does not match the converter's return type
     * gets a ClassCastException at its own assignment, not here. For example, a connected-nodes
     * result yields the anonymous GetConnectedNodesResult, while a bare GMS Status yields a
     * Torsazo Status directly.
     */
    public static <R1 extends Result, R2 extends i> R1 convertResult(R2 result) {
        R1 r1 = null;
        if (result instanceof m.a_2) {
            r1 = (R1) toNodesResult((m.a_2) result);
        } else if (result instanceof m.b_2) {
            r1 = (R1) toNodeResult((m.b_2) result);
        } else if (result instanceof com.google.android.gms.common.api.Status) {
            r1 = (R1) toTorsazoStatus((com.google.android.gms.common.api.Status) result);
        } else if (result instanceof com.google.android.gms.wearable.j.b_2) {
            r1 = (R1) toStatusResult((com.google.android.gms.wearable.j.b_2) result);
        } else if (result instanceof com.google.android.gms.wearable.d_2.a_2) {
            r1 = (R1) toDataChangeEvent((com.google.android.gms.wearable.d_2.a_2) result);
        } else if (result instanceof com.google.android.gms.wearable.d_2.c_2) {
            r1 = (R1) toChannelClosedEvent((com.google.android.gms.wearable.d_2.c_2) result);
        } else if (result instanceof com.google.android.gms.wearable.i) {
            r1 = (R1) toDataItemBuffer((com.google.android.gms.wearable.i) result);
        } else if (result instanceof com.google.android.gms.wearable.d_2.d_3) {
            r1 = (R1) toChannelResult((com.google.android.gms.wearable.d_2.d_3) result);
        } else {
            // Any GMS result type not listed above is rejected, so each new result type needs its
            // own branch.
            throw new UnsupportedApiException("not implement the convert to torsazo for class : " + result.getClass().getName());
        }
        return r1;
    }

    /**
     * No null check is done here; whatever is passed, null included, goes to GmsPendingResult.
     */
    public static <R1 extends Result, R2 extends i> PendingResult<R1> toTorsazoPendingResult(com.google.android.gms.common.api.g<R2> pendingResult) {
        return new GmsPendingResult<>(pendingResult);
    }
}
