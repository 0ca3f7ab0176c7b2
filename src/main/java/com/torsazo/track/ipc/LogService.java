/*
 * Binder interface, written by hand, with one call that carries an event name and a JSON string.
 * `asInterface` returns the local object when the binder lives in this process and otherwise wraps
 * the binder in a Proxy. The Proxy writes an interface token and two strings into a parcel, and
 * `onTransact` on the service side checks that token and reads the strings back in the same order.
 * Both sides must agree on the descriptor and the transaction code.
 */
package com.torsazo.track.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LogService extends IInterface {

    void track(String event, String json) throws RemoteException;

    abstract class Stub extends Binder implements LogService {

        private static final String DESCRIPTOR = "com.torsazo.log.ipc.ILogService";
        /**
         * First code available for user calls; the proxy and the stub must use the same value.
         */
        private static final int TRANSACTION_TRACK = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * A null binder gives null instead of a proxy.
         */
        public static LogService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof LogService) {
                return (LogService) iInterface;
            }
            return new Proxy(binder);
        }

        /**
         * INTERFACE_TRANSACTION answers with the descriptor so a caller can check which interface
         * it holds; unknown codes fall through to Binder's default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_TRACK:
                    // Rejects a parcel written for a different interface. Strings are read in the
                    // order `Proxy.track` writes them: event, then JSON.
                    data.enforceInterface(DESCRIPTOR);
                    track(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements LogService {

            private IBinder remote;
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void track(String event, String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(event);
                    data.writeString(json);
                    remote.transact(TRANSACTION_TRACK, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
