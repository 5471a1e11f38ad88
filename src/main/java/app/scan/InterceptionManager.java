package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for controlling interception across processes. Codes: 1 registerListener, 2
 * unregisterListener, 3 setMode, 4 setDebug, 5 setEnforced, 6 startInterception, 7
 * stopInterception, 8 isEnabled. Stub and Proxy must agree on these codes and on the descriptor.
 */
public interface InterceptionManager extends IInterface {
    boolean isEnabled() throws RemoteException;

    boolean registerListener(ActivityInterceptionListener taskListener) throws RemoteException;

    void setDebug(boolean flag) throws RemoteException;

    void setEnforced(boolean flag) throws RemoteException;

    void setMode(int mode) throws RemoteException;

    void startInterception() throws RemoteException;

    void stopInterception() throws RemoteException;

    boolean unregisterListener(ActivityInterceptionListener listener) throws RemoteException;

    /**
     * Receiving side: decodes each transaction and calls the implementing method.
     */
    abstract class Stub extends Binder implements InterceptionManager {
        public Stub() {
            // The descriptor must equal the token Proxy writes, because enforceInterface rejects a
            // parcel carrying any other token.
            this.attachInterface(this, "com.telteno.activitymonitor.IActivityInterceptionManager");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean value = true;
            switch (code) {
                // Answers the descriptor query without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.telteno.activitymonitor.IActivityInterceptionManager");
                    return value;

                }
                case 1: {
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // The boolean result travels as int 1 or 0.
                    int result = registerListener(ActivityInterceptionListener.Stub.
                            asInterface(data.readStrongBinder())) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);

                    return value;

                }
                case 2: {
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    int result = unregisterListener(ActivityInterceptionListener.Stub.
                            asInterface(data.readStrongBinder())) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);

                    return value;

                }
                case 3: {
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.setMode(data.readInt());
                    reply.writeNoException();

                    return value;
                }
                case 4: {
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // Any nonzero int reads as true.
                    this.setDebug(data.readInt() != 0 ? value : false);
                    reply.writeNoException();
                    return value;
                }
                case 5: {
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.setEnforced(data.readInt() != 0 ? value : false);
                    reply.writeNoException();
                    return value;
                }
                case 6: {
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.startInterception();
                    reply.writeNoException();
                    return value;
                }
                case 7: {
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.stopInterception();
                    reply.writeNoException();
                    return value;
                }
                case 8: {
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    int result = this.isEnabled() ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return value;
                }
                default: {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Calling side. Each call writes the token, writes arguments in the order Stub reads them,
         * and transacts synchronously with flags 0. readException rethrows an exception raised
         * remotely.
         */
        public static final class Proxy implements InterceptionManager {
            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels are recycled on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean registerListener(ActivityInterceptionListener activityListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // A null listener is sent as a null binder.
                    data.writeStrongBinder(activityListener != null ? activityListener.asBinder() : null);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setDebug(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    data.writeInt(enable ? 1 : 0);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setEnforced(boolean enforced) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    data.writeInt(enforced ? 1 : 0);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setMode(int modes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    data.writeInt(modes);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void startInterception() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void stopInterception() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean unregisterListener(ActivityInterceptionListener activityListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    data.writeStrongBinder(activityListener != null ? activityListener.asBinder() : null);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();

                    return reply.readInt() != 0;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
