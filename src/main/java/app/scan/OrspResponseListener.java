/*
 * Binder plumbing for a one-way callback. A service holding a Proxy calls
 * QueryNrsResponseReceived, which writes the tuple and the strings into a parcel. The Stub on the
 * listening side reads them back in the same order and calls its own implementation. asInterface
 * returns the object itself when caller and listener share a process, so nothing is parceled then.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telteno.spapi.OrspNrsTuple;

/**
 * One-way callback of OrspService.enqueueLookup: the reputation tuple of one URL, with the raw
 * answer (or the reason of a failure) as strings.
 */
public interface OrspResponseListener extends IInterface {
    void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] clients) throws RemoteException;

    abstract class Stub extends Binder implements OrspResponseListener {
        /**
         * The descriptor must be identical on both sides; enforceInterface on the receiving side
         * rejects a parcel whose token differs.
         */
        private static final String DESCRIPTOR = "com.telteno.spapi.OrspResponseListener";
        /**
         * FIRST_CALL_TRANSACTION is 1, so the single method travels as code 1.
         */
        static final int TRANSACTION_QueryNrsResponseReceived = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a Proxy. A null binder
         * gives null.
         */
        public static OrspResponseListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OrspResponseListener) {
                return (OrspResponseListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's query for the descriptor, answered without
            // calling the implementation.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_QueryNrsResponseReceived) {
                data.enforceInterface(DESCRIPTOR);
                // A leading int says whether a tuple follows: nonzero means one was written, 0
                // means null. This must mirror the Proxy's writes exactly.
                OrspNrsTuple tuple = data.readInt() != 0 ? OrspNrsTuple.CREATOR.createFromParcel(data) : null;
                QueryNrsResponseReceived(tuple, data.createStringArray());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements OrspResponseListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] clients) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The presence int lets a null tuple cross the boundary, since writeToParcel
                    // cannot be called on null.
                    if (tuple != null) {
                        data.writeInt(1);
                        tuple.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStringArray(clients);
                    // FLAG_ONEWAY returns at once without a reply parcel, so no result and no
                    // exception from the listener come back to the caller.
                    remote.transact(TRANSACTION_QueryNrsResponseReceived, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
