/*
 * Binder interface and both of its ends for the URL reputation service. On the client side,
 * asInterface wraps the service binder in a Proxy. Each Proxy method writes an interface token and
 * its arguments into a parcel, sends it under a fixed transaction code and reads the result after
 * the exception header. On the service side, LookupStub.onTransact checks the token, reads the
 * arguments in the same order and calls the implementation a subclass supplies. Any change to a
 * method's arguments must be made in the Proxy, in onTransact and in the peer process together.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the URL reputation service (SpApiService, whose binder is LorspClient):
 * resetToken(rules) opens a session with an ORSP rule set, resetToken(session) closes it, and
 * enqueueLookup rates one URL, answering through the listener. Clients bind with this interface's
 * class name as the action.
 */
public interface OrspService extends IInterface {
    /**
     * The two resetToken overloads are told apart by argument type: the String one travels as
     * openSession and returns a long, the long one travels as closeSession.
     */
    long resetToken(String token) throws RemoteException;

    long getCacheTtl() throws RemoteException;

    void resetToken(long cacheTtl) throws RemoteException;

    /**
     * The int result comes back synchronously through the reply. The reputation answer goes to
     * callback, which may be null.
     */
    int enqueueLookup(long flags, String url, int timeout, boolean blocking, OrspResponseListener callback) throws RemoteException;

    int clearCache(int domain) throws RemoteException;

    String getSeparator() throws RemoteException;

    String passThrough(String hash) throws RemoteException;

    String getSessionId() throws RemoteException;

    int validate(String resourcePath, Certificate certificate) throws RemoteException;

    /**
     * The verifySignature overloads differ on the wire: the one with offset, length and flags
     * travels as verifyRange, the one with a signature and a certificate as verifySignature.
     */
    int verifySignature(byte[] data, int offset, int length, int flags, ScanOptions options) throws RemoteException;

    int verifySignature(byte[] data, byte[] signature, Certificate certificate) throws RemoteException;

    int verifyDigest(byte[] digest, byte[] encryptedData, String algorithm, String provider, Certificate certificate) throws RemoteException;

    abstract class LookupStub extends Binder implements OrspService {
        private static final String DESCRIPTOR = "com.telteno.spapi.OrspService";
        /**
         * Codes run from FIRST_CALL_TRANSACTION, which is 1, so openSession is 1 and verifyDigest
         * is 12. onTransact relies on them being consecutive, and a peer built with a different
         * order would run the wrong method.
         */
        static final int TRANSACTION_openSession = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getCacheTtl = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_closeSession = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_enqueueLookup = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_clearCache = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getSeparator = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_passThrough = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getSessionId = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_validate = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_verifyRange = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_verifySignature = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_verifyDigest = IBinder.FIRST_CALL_TRANSACTION + 11;

        public LookupStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service runs in this process, else a Proxy. A null binder
         * gives null.
         */
        public static OrspService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the implementation is called directly, with no parceling.
            if (iin instanceof OrspService) {
                return (OrspService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..12 go to Binder's own handling before the token is checked, so only
            // this interface's calls must carry the descriptor.
            if (code < TRANSACTION_openSession || code > TRANSACTION_verifyDigest) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws SecurityException when the caller's token is not this
            // descriptor.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_openSession:
                    // The Proxy reads the exception header before the result, so every case writes
                    // writeNoException ahead of its value.
                    reply.writeNoException();
                    reply.writeLong(resetToken(data.readString()));
                    break;
                case TRANSACTION_getCacheTtl:
                    reply.writeNoException();
                    reply.writeLong(getCacheTtl());
                    break;
                case TRANSACTION_closeSession:
                    // closeSession has no result; its reply carries only the header.
                    resetToken(data.readLong());
                    reply.writeNoException();
                    break;
                case TRANSACTION_enqueueLookup: {
                    long lookupFlags = data.readLong();
                    String url = data.readString();
                    int timeout = data.readInt();
                    // The boolean travels as an int written as 1 for true; any nonzero value reads
                    // as true.
                    boolean blocking = data.readInt() != 0;
                    // The callback arrives as a binder and is wrapped by
                    // OrspResponseListener.Stub.asInterface. That gives the local listener when it
                    // is in the same process, a Proxy otherwise, and null when the client sent
                    // none.
                    OrspResponseListener callback = OrspResponseListener.Stub.asInterface(data.readStrongBinder());
                    int result = enqueueLookup(lookupFlags, url, timeout, blocking, callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_clearCache: {
                    int result = clearCache(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_getSeparator:
                    reply.writeNoException();
                    reply.writeString(getSeparator());
                    break;
                case TRANSACTION_passThrough: {
                    String result = passThrough(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_getSessionId:
                    reply.writeNoException();
                    reply.writeString(getSessionId());
                    break;
                case TRANSACTION_validate: {
                    int result = validate(data.readString(), read(data, Certificate.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_verifyRange: {
                    // Java evaluates arguments left to right, so the three readInt calls take
                    // offset, length and flags in the order the Proxy wrote them.
                    int result = verifySignature(data.createByteArray(), data.readInt(), data.readInt(), data.readInt(), read(data, ScanOptions.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_verifySignature: {
                    int result = verifySignature(data.createByteArray(), data.createByteArray(), read(data, Certificate.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                // The range check above leaves only verifyDigest for this branch.
                default: {
                    int result = verifyDigest(data.createByteArray(), data.createByteArray(), data.readString(), data.readString(), read(data, Certificate.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
            }
            // Returning true tells Binder the code was handled here.
            return true;
        }

        /** A parcelable written after a presence flag, or null. */
        static <T> T read(Parcel data, Parcelable.Creator<T> creator) {
            // Example: a flag of 0 yields null without touching the creator; a 1 means the
            // parcelable's own fields follow.
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }

        /**
         * Counterpart of read: writes 1 and then the value, or 0 for null. It must be used
         * wherever the other side calls read.
         */
        static void write(Parcel data, Parcelable value) {
            if (value != null) {
                data.writeInt(1);
                value.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        static class Proxy implements OrspService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends the call and returns the reply, read past its exception header; a reply left
             * to the garbage collector frees its memory then.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags of 0 make the call synchronous, so transact waits for the service's
                    // reply.
                    remote.transact(code, data, reply, 0);
                    // readException rethrows an exception the service wrote into the reply, so the
                    // caller sees it as thrown here.
                    reply.readException();
                    return reply;
                } finally {
                    // The request parcel is recycled on every path, also when transact or
                    // readException throws.
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                // Every request starts with the descriptor token that enforceInterface checks on
                // the service side.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public long resetToken(String token) throws RemoteException {
                Parcel data = start();
                data.writeString(token);
                return call(TRANSACTION_openSession, data).readLong();
            }

            @Override
            public long getCacheTtl() throws RemoteException {
                return call(TRANSACTION_getCacheTtl, start()).readLong();
            }

            @Override
            public void resetToken(long cacheTtl) throws RemoteException {
                Parcel data = start();
                data.writeLong(cacheTtl);
                call(TRANSACTION_closeSession, data);
            }

            @Override
            public int enqueueLookup(long flags, String url, int timeout, boolean blocking, OrspResponseListener callback) throws RemoteException {
                Parcel data = start();
                data.writeLong(flags);
                data.writeString(url);
                data.writeInt(timeout);
                data.writeInt(blocking ? 1 : 0);
                // A null callback is sent as a null binder, which the service side turns back into
                // null.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return call(TRANSACTION_enqueueLookup, data).readInt();
            }

            @Override
            public int clearCache(int domain) throws RemoteException {
                Parcel data = start();
                data.writeInt(domain);
                return call(TRANSACTION_clearCache, data).readInt();
            }

            @Override
            public String getSeparator() throws RemoteException {
                return call(TRANSACTION_getSeparator, start()).readString();
            }

            @Override
            public String passThrough(String hash) throws RemoteException {
                Parcel data = start();
                data.writeString(hash);
                return call(TRANSACTION_passThrough, data).readString();
            }

            @Override
            public String getSessionId() throws RemoteException {
                return call(TRANSACTION_getSessionId, start()).readString();
            }

            @Override
            public int validate(String resourcePath, Certificate certificate) throws RemoteException {
                Parcel data = start();
                data.writeString(resourcePath);
                write(data, certificate);
                return call(TRANSACTION_validate, data).readInt();
            }

            @Override
            public int verifySignature(byte[] bytes, int offset, int length, int flags, ScanOptions options) throws RemoteException {
                Parcel data = start();
                // The write order must match the read order in onTransact's verifyRange case:
                // bytes, offset, length, flags, then the options with their presence flag.
                data.writeByteArray(bytes);
                data.writeInt(offset);
                data.writeInt(length);
                data.writeInt(flags);
                write(data, options);
                return call(TRANSACTION_verifyRange, data).readInt();
            }

            @Override
            public int verifySignature(byte[] bytes, byte[] signature, Certificate certificate) throws RemoteException {
                Parcel data = start();
                data.writeByteArray(bytes);
                data.writeByteArray(signature);
                write(data, certificate);
                return call(TRANSACTION_verifySignature, data).readInt();
            }

            @Override
            public int verifyDigest(byte[] digest, byte[] encryptedData, String algorithm, String provider, Certificate certificate) throws RemoteException {
                Parcel data = start();
                data.writeByteArray(digest);
                data.writeByteArray(encryptedData);
                data.writeString(algorithm);
                data.writeString(provider);
                write(data, certificate);
                return call(TRANSACTION_verifyDigest, data).readInt();
            }
        }
    }
}
