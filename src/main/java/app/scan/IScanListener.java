/*
 * Binder interface that streams the events of a scan job: progress, the number of files found,
 * each file's start, result and finish, infections found, and verdict counts. Each event has a
 * fixed transaction code from 1 to 7. Proxy writes the arguments into a parcel and sends a one-way
 * transaction. Stub.onTransact reads them back in the same order and calls the matching abstract
 * method. Infection is the only non-primitive argument. It travels as a parcelable behind a
 * presence flag so that null can be sent.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telteno.ufo.Infection;

/**
 * Binder callback for scan progress and results. Every call carries the scan job's id as its last
 * argument.
 */
public interface IScanListener extends IInterface {
    void onCounts(int jobType, int verdict, long jobId) throws RemoteException;

    void onFileDone(String filePath, int infectionStatus, long jobId) throws RemoteException;

    void onFileResult(String filePath, int scanResult, long jobId) throws RemoteException;

    void onFileStarted(String filePath, long jobId) throws RemoteException;

    void onInfectionFound(Infection infection, long jobId) throws RemoteException;

    void onProgress(int jobType, long jobId) throws RemoteException;

    void onFilesEnumerated(int totalFiles, long jobId) throws RemoteException;

    public abstract class Stub extends Binder implements IScanListener {
        /**
         * Written by every Proxy method as the interface token and checked by every case in
         * onTransact. Both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.telteno.ufo.IScanStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            // Returns the local Stub when the binder belongs to this process, so calls run
            // directly without parcelling. Remote binders are wrapped in a new Proxy on each call.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IScanListener)) ? new Proxy(obj) : (IScanListener) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Infection infection = null;
            String readString;
            long readLong;
            // Codes 1 to 7 match the codes used in Proxy: 1 progress, 2 files enumerated, 3 file
            // done, 4 file started, 5 infection, 6 file result, 7 counts. Unknown codes go to the
            // Binder superclass.
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // The job type int is read before the job id long, the order Proxy.onProgress
                    // writes them.
                    onProgress(data.readInt(), data.readLong());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onFilesEnumerated(data.readInt(), data.readLong());
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    onFileDone(data.readString(), data.readInt(), data.readLong());
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    onFileStarted(data.readString(), data.readLong());
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is a presence flag. 0 means the sender passed a null
                    // infection. Any other value means a parcelled Infection follows before the
                    // job id.
                    if (data.readInt() != 0) {
                        infection = Infection.CREATOR.createFromParcel(data);
                    }
                    onInfectionFound(infection, data.readLong());
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    // The string, int and long are read into locals in the order
                    // Proxy.onFileResult wrote them. Reading in any other order would misread the
                    // parcel.
                    readString = data.readString();
                    int readInt = data.readInt();
                    readLong = data.readLong();
                    onFileResult(readString, readInt, readLong);
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    // The two ints are read first as job type and then as verdict, matching
                    // Proxy.onCounts. Swapping the reads would silently swap the values.
                    onCounts(data.readInt(), data.readInt(), data.readLong());
                    return true;
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Redeclared without throws RemoteException, so implementations of the Stub cannot throw
         * it from these callbacks.
         */
        @Override
        public abstract void onProgress(int jobType, long jobId);

        @Override
        public abstract void onFileStarted(String filePath, long jobId);

        @Override
        public abstract void onFilesEnumerated(int totalFiles, long jobId);

        @Override
        public abstract void onFileResult(String filePath, int scanResult, long jobId);

        @Override
        public abstract void onCounts(int jobType, int verdict, long jobId);

        @Override
        public abstract void onInfectionFound(Infection infection, long jobId);

        @Override
        public abstract void onFileDone(String filePath, int infectionStatus, long jobId);

        static final class Proxy implements IScanListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            /**
             * Every method in this Proxy follows the same pattern. It obtains a pooled parcel,
             * writes the token and then the arguments in declaration order, and sends a one-way
             * transaction. It recycles the parcel in finally so the parcel goes back to the pool
             * even when transact throws.
             */
            public final void onProgress(int jobType, long jobId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeInt(jobType);
                    obtain.writeLong(jobId);
                    // Flag 1 marks the call one-way: reply is null and the caller does not block
                    // until the listener has handled the event.
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public final void onFilesEnumerated(int totalFiles, long jobId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeInt(totalFiles);
                    obtain.writeLong(jobId);
                    this.remote.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public final void onFileDone(String filePath, int infectionStatus, long jobId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    // filePath may be null; writeString encodes null, and the receiving readString
                    // returns it as null.
                    obtain.writeString(filePath);
                    obtain.writeInt(infectionStatus);
                    obtain.writeLong(jobId);
                    this.remote.transact(3, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public final void onFileStarted(String filePath, long jobId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(filePath);
                    obtain.writeLong(jobId);
                    this.remote.transact(4, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public final void onInfectionFound(Infection infection, long jobId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes 1 and then the parcelled Infection, or just 0 for null. This is the
                    // flag that case 5 in onTransact checks before it calls Infection.CREATOR.
                    if (infection != null) {
                        obtain.writeInt(1);
                        infection.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // The job id follows the optional Infection, so the receiver can reach it only
                    // after reading or skipping the infection fields.
                    obtain.writeLong(jobId);
                    this.remote.transact(5, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public final void onFileResult(String filePath, int scanResult, long jobId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(filePath);
                    obtain.writeInt(scanResult);
                    obtain.writeLong(jobId);
                    this.remote.transact(6, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public final void onCounts(int jobType, int verdict, long jobId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeInt(jobType);
                    obtain.writeInt(verdict);
                    obtain.writeLong(jobId);
                    // Code 7 must match case 7 in onTransact. If the codes differ, the wrong
                    // callback runs on the same bytes.
                    this.remote.transact(7, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
