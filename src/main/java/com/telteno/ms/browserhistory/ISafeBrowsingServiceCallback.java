/*
 * Binder interface for a one-way callback that carries two ints. Stub checks the interface token
 * on incoming transactions and dispatches them to onStateChanged. Proxy marshals the same call
 * into a Parcel and sends it without waiting for a reply. asInterface picks the local object when
 * caller and implementation share a process, and otherwise wraps the binder in a Proxy.
 */
package com.telteno.ms.browserhistory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISafeBrowsingServiceCallback extends IInterface {
    void onStateChanged(int state, int detail) throws RemoteException;

    abstract class Stub extends Binder implements ISafeBrowsingServiceCallback {
        private static final String DESCRIPTOR = "com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback";

        /**
         * The single transaction code, which Proxy writes and onTransact matches.
         */
        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISafeBrowsingServiceCallback asInterface(IBinder obj) {
            // A null binder yields null instead of a proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISafeBrowsingServiceCallback) {
                return (ISafeBrowsingServiceCallback) iin;
            } else {
                return new ISafeBrowsingServiceCallback.Stub.Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query so the remote side can verify the
                // interface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStateChanged:
                    // Rejects parcels whose token does not match the one Proxy writes.
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy writes them.
                    this.onStateChanged(data.readInt(), data.readInt());
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static class Proxy implements ISafeBrowsingServiceCallback {

            private IBinder remote;

            /*package*/ Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public final void onStateChanged(int first, int second) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(first);
                    data.writeInt(second);
                    // FLAG_ONEWAY with a null reply means the caller never blocks, and exceptions
                    // thrown by the remote implementation are not returned.
                    remote.transact(TRANSACTION_onStateChanged, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
