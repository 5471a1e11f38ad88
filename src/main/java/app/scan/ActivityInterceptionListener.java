package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telteno.activitymonitor.TaskInfo;

/**
 * Binder interface for task events; the descriptor string and codes 1 (start), 2 (package launch)
 * and 3 (stop) must match on both sides.
 */
public interface ActivityInterceptionListener extends IInterface {
    void onTaskStarted(TaskInfo taskInfo) throws RemoteException;

    void onPackageLaunched(String str) throws RemoteException;

    void onTaskStopped(TaskInfo taskInfo) throws RemoteException;
    abstract class Stub extends Binder implements ActivityInterceptionListener {
        public Stub() {
            // Registers this object under the descriptor so asInterface in the same process finds
            // it locally.
            attachInterface(this, "com.telteno.activitymonitor.IActivityInterceptionListener");
        }

        public static ActivityInterceptionListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.telteno.activitymonitor.IActivityInterceptionListener");
            // A local implementation is returned directly; anything else, including a remote
            // binder, is wrapped in a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ActivityInterceptionListener)) {
                return new Proxy(iBinder);
            }
            return (ActivityInterceptionListener) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int i = code;
            Parcel parcel = reply;
            if (i != 1) {
                TaskInfo taskInfo = null;
                switch (i) {
                    // IBinder.INTERFACE_TRANSACTION: answers the other side's descriptor query.
                    case 1598968902:
                        parcel.writeString("com.telteno.activitymonitor.IActivityInterceptionListener");
                        return true;
                    case 2:
                        Parcel parcel2 = data;
                        // Rejects a parcel whose interface token does not match this descriptor.
                        parcel2.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionListener");
                        onPackageLaunched(data.readString());
                        reply.writeNoException();
                        return true;
                    case 3:
                        Parcel parcel3 = data;
                        parcel3.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionListener");
                        // A leading 0 marks a null TaskInfo and 1 means a parcelled TaskInfo
                        // follows, matching what the proxy writes.
                        if (parcel3.readInt() != 0) {
                            taskInfo = (TaskInfo) TaskInfo.CREATOR.createFromParcel(parcel3);
                        }
                        onTaskStopped(taskInfo);
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes go to Binder, which handles its own transactions.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            // Code 1 arrives here: onTaskStarted, using the same null-flag layout as code 3.
            Parcel parcel4 = data;
            TaskInfo taskInfo2 = null;
            parcel4.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionListener");
            if (parcel4.readInt() != 0) {
                taskInfo2 = (TaskInfo) TaskInfo.CREATOR.createFromParcel(parcel4);
            }
            onTaskStarted(taskInfo2);
            // Writing no exception lets the caller's readException return normally.
            reply.writeNoException();
            return true;

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static final class Proxy implements ActivityInterceptionListener {
            private IBinder remote;

            Proxy(IBinder binder)
            {
                remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void onTaskStarted(TaskInfo taskInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionListener");
                    // The 1/0 flag before the TaskInfo must stay in step with onTransact's
                    // readInt.
                    if (taskInfo != null) {
                        _data.writeInt(1);
                        taskInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // flags 0 makes the call synchronous: the caller blocks until the reply
                    // arrives, and readException rethrows a remote failure.
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    // Parcels come from a pool and are returned in finally even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onPackageLaunched(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionListener");
                    _data.writeString(packageName);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onTaskStopped(TaskInfo taskInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionListener");
                    if (taskInfo != null) {
                        _data.writeInt(1);
                        taskInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    
    };

}
