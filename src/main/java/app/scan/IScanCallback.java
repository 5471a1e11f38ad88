/*
 * Binder interface that reports the course of a delete operation: one call per deleted item, a
 * call per failed path with an error code, and a final completion call. Proxy turns each method
 * into a one-way transaction with its own code (1 item deleted, 2 error, 3 complete).
 * Stub.onTransact maps those codes back onto the abstract methods. A holder of a raw IBinder gets
 * a usable object through asInterface, which returns the local Stub when it lives in this process
 * and a Proxy otherwise.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScanCallback extends IInterface {
    void onDeleteComplete() throws RemoteException;

    void onDeleteError(String filePath, int errorCode) throws RemoteException;

    void onItemDeleted(int count) throws RemoteException;

    public abstract class Stub extends Binder implements IScanCallback {
        private static final String DESCRIPTOR = "com.telteno.ufo.IDeleteStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A local object implementing this interface is returned directly, so same-process
            // calls skip parcelling. Any other binder is wrapped in a Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IScanCallback)) ? new Proxy(obj) : (IScanCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each handled code first checks the interface token, so a parcel built for another
            // interface fails here before any field is read.
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onItemDeleted(data.readInt());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // The path string comes before the error code, the same order
                    // Proxy.onDeleteError writes them.
                    onDeleteError(data.readString(), data.readInt());
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    onDeleteComplete();
                    return true;
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public abstract void onItemDeleted(int count);

        @Override
        public abstract void onDeleteComplete();

        @Override
        public abstract void onDeleteError(String filePath, int errorCode);

        static final class Proxy implements IScanCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void onItemDeleted(int count) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeInt(count);
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            /**
             * Carries only the interface token and no arguments. Transaction code 3 alone tells
             * the receiver which method to call.
             */
            public final void onDeleteComplete() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(3, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public final void onDeleteError(String filePath, int errorCode) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(filePath);
                    obtain.writeInt(errorCode);
                    // Sent one-way with flag 1 and no reply parcel, like the other two methods, so
                    // a failure in the receiver's handler does not come back to this caller.
                    this.remote.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
