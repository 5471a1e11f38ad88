/*
 * Carries one log line (priority, tag, message) between processes over Binder. Stub is the
 * receiving side: onTransact unpacks transaction 1 and hands the fields to the abstract log. Proxy
 * is the sending side and packs the same fields in the same order. Both sides must use the same
 * descriptor and field order, or enforceInterface rejects the call or fields land in the wrong
 * arguments.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILogger extends IInterface {
    void log(int priority, String tag, String message) throws RemoteException;

    public abstract class Stub extends Binder implements ILogger {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface.
         * It is also the reply when a caller asks this binder for its descriptor.
         */
        private static final String DESCRIPTOR = "com.telteno.ufo.ILogger";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int first, then the tag string, then the message string, matching
                    // the order Proxy.log writes them.
                    log(data.readInt(), data.readString(), data.readString());
                    return true;
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public abstract void log(int priority, String tag, String message);

        static final class Proxy implements ILogger {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void log(int priority, String tag, String message) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeInt(priority);
                    obtain.writeString(tag);
                    obtain.writeString(message);
                    // Flag 1 makes this a one-way transaction, so no reply parcel is passed and
                    // the sender returns without waiting for log to run.
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
