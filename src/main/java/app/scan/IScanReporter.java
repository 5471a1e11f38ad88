/*
 * Binder interface that reports a DNS check: one call when the check starts and one with its
 * result and a detail value. Both calls carry a timestamp. Proxy sends one-way transactions with
 * code 1 for started and code 2 for the result. Stub.onTransact decodes these after checking the
 * interface token and calls the abstract methods. asInterface picks the local Stub or a new Proxy
 * for a given IBinder.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScanReporter extends IInterface {
    void onDnsCheckResult(int result, int detail, long timestamp) throws RemoteException;

    void onDnsCheckStarted(long timestamp) throws RemoteException;

    public abstract class Stub extends Binder implements IScanReporter {
        /**
         * Used as the interface token on both sides. A parcel that carries a different token is
         * rejected by enforceInterface.
         */
        private static final String DESCRIPTOR = "com.telteno.ufo.IDNSCheckStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IScanReporter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            // Returns null for a null binder. A binder from this process that already implements
            // the interface is used as is, without parcelling.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IScanReporter)) ? new Proxy(obj) : (IScanReporter) queryLocalInterface;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onDnsCheckStarted(data.readLong());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads result, then detail, then timestamp, the order Proxy.onDnsCheckResult
                    // writes them.
                    onDnsCheckResult(data.readInt(), data.readInt(), data.readLong());
                    return true;
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public abstract void onDnsCheckStarted(long timestamp);

        @Override
        public abstract void onDnsCheckResult(int result, int detail, long timestamp);

        static final class Proxy implements IScanReporter {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void onDnsCheckStarted(long timestamp) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeLong(timestamp);
                    // One-way transaction (flag 1) with no reply parcel. The parcel is recycled in
                    // finally even if transact throws.
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public final void onDnsCheckResult(int result, int detail, long timestamp) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeInt(result);
                    obtain.writeInt(detail);
                    obtain.writeLong(timestamp);
                    // Code 2 pairs with case 2 in onTransact; the two ints must stay ahead of the
                    // long there as well.
                    this.remote.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
