/*
 * Defines a Binder callback contract that a remote party uses to deliver the results of wearable
 * operations, with one method for each kind of result. A caller gets an implementation from
 * Stub.asInterface. In the same process this is the Stub itself; otherwise it is a Proxy that
 * marshals each call into a Parcel and sends it under a numeric transaction code. On the receiving
 * side, Stub.onTransact reads that code, checks the interface token, rebuilds the argument and
 * invokes the matching abstract method, which a concrete subclass supplies. The Proxy's codes and
 * the cases in onTransact must stay paired one to one, and both sides put an int presence marker
 * before every object argument.
 */
package com.torsazo.android.wearable.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;

/**
 * Each method throws RemoteException because, behind a Proxy, it is a blocking cross-process call
 * that can fail in transport; behind a local Stub it is an ordinary method call.
 */
public abstract interface WearableCallback
   extends IInterface {
    /**
     * Sent as transaction code 12 with the flag carried as an int; the receiver treats any nonzero
     * int as true.
     */
    public abstract void onBoolean(boolean status)
       throws RemoteException;

    /**
     * Sent as code 2. A null argument is allowed and arrives as null on the other side, because
     * only a zero marker is written for it.
     */
    public abstract void onDataHolder(DataHolder dataholder)
       throws RemoteException;

    public abstract void onDeleteDataItems(DeleteDataItemsResponse deletedataitemsresponse)
       throws RemoteException;

    public abstract void onGetConfig(GetConfigResponse getconfigresponse)
       throws RemoteException;

    public abstract void onGetConnectedNodes(GetConnectedNodesResponse getconnectednodesresponse)
       throws RemoteException;

    public abstract void onGetDataItem(GetDataItemResponse getdataitemresponse)
       throws RemoteException;

    public abstract void onGetFdForAsset(GetFdForAssetResponse getfdforassetresponse)
       throws RemoteException;

    public abstract void onGetLocalNode(GetLocalNodeResponse getlocalnoderesponse)
       throws RemoteException;

    public abstract void onPutData(PutDataResponse putdataresponse)
       throws RemoteException;

    public abstract void onSendMessage(SendMessageResponse sendmessageresponse)
       throws RemoteException;

    /**
     * Declaration order here does not follow the transaction codes: onStatus is code 1 and
     * onBoolean is code 12, so look codes up in Stub and Proxy rather than inferring them from
     * position.
     */
    public abstract void onStatus(Status status)
       throws RemoteException;

    public abstract void onStorageInfo(StorageInfoResponse storageinforesponse)
       throws RemoteException;

    /**
     * Stub is the Binder object that receives transactions and also the base for the real
     * implementation; a subclass supplies the twelve callback methods, and Stub does all of the
     * unmarshalling.
     */
    public abstract static class Stub
       extends Binder
       implements WearableCallback {
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // return it directly within one process. The string must match the token the Proxy
            // writes and the one onTransact enforces, or incoming calls are rejected.
            attachInterface(this, "com.torsazo.android.wearable.internal.IWearableCallback");
        }

        /**
         * Turns a raw binder into the callback type, so callers need not care whether the
         * implementation is local or remote.
         */
        public static WearableCallback asInterface(IBinder paramIBinder) {
            // A null binder yields null rather than a Proxy around null, so callers must check the
            // result.
            if (paramIBinder == null)
                return null;
            IInterface localIInterface = paramIBinder.queryLocalInterface("com.torsazo.android.wearable.internal.IWearableCallback");
            // The instanceof check covers a local object registered under the same descriptor that
            // does not implement this interface; such an object falls through to a Proxy instead
            // of a failing cast.
            if ((localIInterface != null) && ((localIInterface instanceof WearableCallback)))
                return (WearableCallback) localIInterface;
            // Remote binder: every call on the returned Proxy is serialized and dispatched through
            // transact.
            return new Proxy(paramIBinder);
        }

        /**
         * Runs on the receiving side for each incoming transaction. paramParcel1 is the request,
         * paramParcel2 the reply and paramInt2 the call flags. Every code the switch handles ends
         * with true.
         */
        @Override
        public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
           throws RemoteException {
            switch (paramInt1) {
                default:
                    // Codes outside this switch go to Binder's own handling, and its result is
                    // returned instead of true.
                    return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
                // This code asks for the interface descriptor. The reply carries only the
                // descriptor string, with no exception header, and the request is not checked with
                // enforceInterface.
                case 1598968902:
                    paramParcel2.writeString("com.torsazo.android.wearable.internal.IWearableCallback");
                    break;
                case 1:
                    // enforceInterface reads the token written by the Proxy's writeInterfaceToken
                    // and throws if it names another interface. It must be the first read, because
                    // the marker and payload follow the token in the request.
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    Status status;
                    // The int marker says whether a Status follows. For example, a Proxy given
                    // null writes 0, so nothing more is read and onStatus receives null. A nonzero
                    // marker means the Status fields follow and CREATOR reads them.
                    if (paramParcel1.readInt() != 0)
                        status = Status.CREATOR.createFromParcel(paramParcel1);
                    else
                        status = null;
                    // The subclass handler runs here while the calling Proxy waits in transact,
                    // because the Proxy sends without the one-way flag. A slow handler therefore
                    // delays the sender.
                    onStatus(status);
                    // The no-exception header lets the caller's readException return normally. If
                    // the handler throws, this line is not reached and the exception leaves
                    // onTransact.
                    paramParcel2.writeNoException();
                    break;
                case 2:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    DataHolder holder;
                    // Same marker scheme as code 1: zero gives a null DataHolder, and nonzero
                    // means DataHolder.CREATOR reads the payload that follows.
                    if (paramParcel1.readInt() != 0)
                        holder = DataHolder.CREATOR.createFromParcel(paramParcel1);
                    else
                        holder = null;
                    onDataHolder(holder);
                    paramParcel2.writeNoException();
                    break;
                case 3:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    // Codes 3 through 11 repeat the same four steps with a different type: enforce
                    // the token, read the marker, build the object through its CREATOR or use
                    // null, then call the handler and write the no-exception header.
                    DeleteDataItemsResponse deleteDataItemsResponse;
                    if (paramParcel1.readInt() != 0)
                        deleteDataItemsResponse = DeleteDataItemsResponse.CREATOR.createFromParcel(paramParcel1);
                    else
                        deleteDataItemsResponse = null;
                    onDeleteDataItems(deleteDataItemsResponse);
                    paramParcel2.writeNoException();
                    break;
                case 4:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    GetConfigResponse getConfigResponse;
                    if (paramParcel1.readInt() != 0)
                        getConfigResponse = GetConfigResponse.CREATOR.createFromParcel(paramParcel1);
                    else
                        getConfigResponse = null;
                    onGetConfig(getConfigResponse);
                    paramParcel2.writeNoException();
                    break;
                case 5:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    GetConnectedNodesResponse getConnectedNodesResponse;
                    if (paramParcel1.readInt() != 0)
                        getConnectedNodesResponse = GetConnectedNodesResponse.CREATOR.createFromParcel(paramParcel1);
                    else
                        getConnectedNodesResponse = null;
                    onGetConnectedNodes(getConnectedNodesResponse);
                    paramParcel2.writeNoException();
                    break;
                case 6:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    GetDataItemResponse getDataItemResponse;
                    if (paramParcel1.readInt() != 0)
                        getDataItemResponse = GetDataItemResponse.CREATOR.createFromParcel(paramParcel1);
                    else
                        getDataItemResponse = null;
                    onGetDataItem(getDataItemResponse);
                    paramParcel2.writeNoException();
                    break;
                case 7:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    GetFdForAssetResponse getFdForAssetResponse;
                    // As with the other types, all reading of the response payload is left to
                    // GetFdForAssetResponse.CREATOR; this method only consumes the marker.
                    if (paramParcel1.readInt() != 0)
                        getFdForAssetResponse = GetFdForAssetResponse.CREATOR.createFromParcel(paramParcel1);
                    else
                        getFdForAssetResponse = null;
                    onGetFdForAsset(getFdForAssetResponse);
                    paramParcel2.writeNoException();
                    break;
                case 8:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    GetLocalNodeResponse getLocalNodeResponse;
                    if (paramParcel1.readInt() != 0)
                        getLocalNodeResponse = GetLocalNodeResponse.CREATOR.createFromParcel(paramParcel1);
                    else
                        getLocalNodeResponse = null;
                    onGetLocalNode(getLocalNodeResponse);
                    paramParcel2.writeNoException();
                    break;
                case 9:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    PutDataResponse putDataResponse;
                    if (paramParcel1.readInt() != 0)
                        putDataResponse = PutDataResponse.CREATOR.createFromParcel(paramParcel1);
                    else
                        putDataResponse = null;
                    onPutData(putDataResponse);
                    paramParcel2.writeNoException();
                    break;
                case 10:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    SendMessageResponse sendMessageResponse;
                    if (paramParcel1.readInt() != 0)
                        sendMessageResponse = SendMessageResponse.CREATOR.createFromParcel(paramParcel1);
                    else
                        sendMessageResponse = null;
                    onSendMessage(sendMessageResponse);
                    paramParcel2.writeNoException();
                    break;
                case 11:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    StorageInfoResponse storageInfoResponse;
                    if (paramParcel1.readInt() != 0)
                        storageInfoResponse = StorageInfoResponse.CREATOR.createFromParcel(paramParcel1);
                    else
                        storageInfoResponse = null;
                    onStorageInfo(storageInfoResponse);
                    paramParcel2.writeNoException();
                    break;
                case 12:
                    paramParcel1.enforceInterface("com.torsazo.android.wearable.internal.IWearableCallback");
                    // The boolean is sent as a bare int with no presence marker, so it can never
                    // be null. The Proxy's true becomes 1 and reads back as true, and any other
                    // nonzero value would also read as true.
                    boolean bool = paramParcel1.readInt() != 0;
                    onBoolean(bool);
                    paramParcel2.writeNoException();
                    break;
            }
            // Every case that breaks out of the switch ends here; only the default branch returns
            // something else.
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy
           implements WearableCallback {
            /**
             * The target of every transact call; it is set once in the constructor and never
             * reassigned in this class.
             */
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            /**
             * Marshals the flag as 1 or 0 under code 12, matching the int read in onTransact's
             * last case.
             */
            @Override
            public void onBoolean(boolean status)
               throws RemoteException {
                // Parcels come from a shared pool, and both are released in finally so a failed
                // transact does not leak them.
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    // The token must come before any argument, because the receiver's
                    // enforceInterface reads it first.
                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    localParcel1.writeInt(status ? 1 : 0);

                    IBinder iBinder = binder;

                    // Flags 0 makes this a two-way call: transact blocks until the receiver has
                    // run its handler and filled the reply.
                    iBinder.transact(12, localParcel1, localParcel2, 0);
                    // Rethrows an exception that the receiving side recorded in the reply. After a
                    // normal writeNoException it returns without effect, since the reply carries
                    // no result data.
                    localParcel2.readException();
                } finally {
                    // The reply is recycled before the request; the order does not matter, because
                    // neither parcel is used after this point.
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Code 2. The DataHolder is written in full after a marker of 1, or as a lone marker
             * of 0 when null, mirroring the read in onTransact.
             */
            @Override
            public void onDataHolder(DataHolder dataHolder)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (dataHolder != null) {
                        localParcel1.writeInt(1);
                        // A flags value of 0 asks writeToParcel for an ordinary write with no
                        // special Parcelable write flags.
                        dataHolder.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    // The code must equal the onTransact case that reads a DataHolder. With a
                    // mismatched code the receiver would parse these bytes as a different type.
                    iBinder.transact(2, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Code 3, carrying a DeleteDataItemsResponse with the same null marker scheme.
             */
            @Override
            public void onDeleteDataItems(DeleteDataItemsResponse deleteDataItemsResponse)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (deleteDataItemsResponse != null) {
                        localParcel1.writeInt(1);
                        deleteDataItemsResponse.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    // Matches case 3 in onTransact, which reads the object through
                    // DeleteDataItemsResponse.CREATOR.
                    iBinder.transact(3, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Code 4, for a GetConfigResponse; otherwise identical to onDataHolder.
             */
            @Override
            public void onGetConfig(GetConfigResponse getConfigResponse)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (getConfigResponse != null) {
                        localParcel1.writeInt(1);
                        getConfigResponse.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    iBinder.transact(4, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Code 5, for a GetConnectedNodesResponse; the marker is written before the payload so
             * the receiver knows whether to read one.
             */
            @Override
            public void onGetConnectedNodes(GetConnectedNodesResponse getConnectedNodesResponse)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (getConnectedNodesResponse != null) {
                        localParcel1.writeInt(1);
                        getConnectedNodesResponse.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    iBinder.transact(5, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Code 6, for a GetDataItemResponse.
             */
            @Override
            public void onGetDataItem(GetDataItemResponse getDataItemResponse)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (getDataItemResponse != null) {
                        localParcel1.writeInt(1);
                        getDataItemResponse.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    iBinder.transact(6, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Code 7, for a GetFdForAssetResponse; only the marker and the object's own
             * writeToParcel output go into the request.
             */
            @Override
            public void onGetFdForAsset(GetFdForAssetResponse getFdForAssetResponse)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (getFdForAssetResponse != null) {
                        localParcel1.writeInt(1);
                        getFdForAssetResponse.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    iBinder.transact(7, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Code 8, for a GetLocalNodeResponse.
             */
            @Override
            public void onGetLocalNode(GetLocalNodeResponse getLocalNodeResponse)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (getLocalNodeResponse != null) {
                        localParcel1.writeInt(1);
                        getLocalNodeResponse.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    iBinder.transact(8, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Code 9, for a PutDataResponse.
             */
            @Override
            public void onPutData(PutDataResponse putDataResponse)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (putDataResponse != null) {
                        localParcel1.writeInt(1);
                        putDataResponse.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    iBinder.transact(9, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Code 10, for a SendMessageResponse.
             */
            @Override
            public void onSendMessage(SendMessageResponse sendMessageResponse)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (sendMessageResponse != null) {
                        localParcel1.writeInt(1);
                        sendMessageResponse.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    iBinder.transact(10, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Uses code 1, the first case in onTransact, even though it appears late in this
             * class.
             */
            @Override
            public void onStatus(Status status)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (status != null) {
                        localParcel1.writeInt(1);
                        status.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    // A Status sent here reaches the receiver's onStatus, or null there if this
                    // argument was null.
                    iBinder.transact(1, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Code 11, the last object-carrying transaction; only code 12 sends its value without
             * a marker.
             */
            @Override
            public void onStorageInfo(StorageInfoResponse storageInfoResponse)
               throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {

                    localParcel1.writeInterfaceToken("com.torsazo.android.wearable.internal.IWearableCallback");
                    if (storageInfoResponse != null) {
                        localParcel1.writeInt(1);
                        storageInfoResponse.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    IBinder iBinder = binder;
                    iBinder.transact(11, localParcel1, localParcel2, 0);
                    // Like every method here, this returns nothing beyond rethrowing a remote
                    // exception; the callback is one-directional even though the call waits for a
                    // reply.
                    localParcel2.readException();
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
        }
    }
}
