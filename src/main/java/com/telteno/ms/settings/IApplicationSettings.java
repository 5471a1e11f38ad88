/*
 * Declares a Binder interface with one call, isActive, and its two sides. Stub runs on the serving
 * side and answers transaction code 1, while Proxy wraps a remote IBinder and sends that
 * transaction. asInterface returns the local object when the binder lives in the same process and
 * a Proxy otherwise. Both sides write or check DESCRIPTOR as the interface token, so it must match
 * across processes.
 */
package com.telteno.ms.settings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface
IApplicationSettings extends IInterface {
    abstract class Stub extends Binder implements IApplicationSettings {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a local object implementing this interface is returned
         * directly without parceling.
         */
        public static IApplicationSettings asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IApplicationSettings))) {
                return ((IApplicationSettings) iin);
            }
            return new IApplicationSettings.Stub.Proxy(obj);
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // INTERFACE_TRANSACTION replies with the descriptor. Code 1 checks the token, then
                // writes a no-exception marker and the boolean as 1 or 0, the layout the Proxy
                // reads back.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case 1: {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isActive();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override public IBinder asBinder() {
            return this;
        }

        static class Proxy implements IApplicationSettings {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }

            @Override public final boolean isActive() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a synchronous call that waits for the reply; readException
                    // rethrows a remote failure before the int is read.
                    mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    java.lang.String DESCRIPTOR = "com.telteno.ms.settings.IApplicationSettings";

    boolean isActive() throws RemoteException;
}
