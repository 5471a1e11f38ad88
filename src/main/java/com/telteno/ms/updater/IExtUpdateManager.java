/*
 * Binder interface, written like AIDL-generated code, that lets an external process hand its
 * callback binder to the service. Stub's onTransact reads the caller's binder and turns it into an
 * IExtUpdateCallback before calling registerCallback. Proxy packs the callback's binder with the
 * interface token and sends it one-way. The callback then travels back through IExtUpdateCallback
 * when a result is ready.
 */
package com.telteno.ms.updater;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This interface will be implemented by internal/callee side providing registerCallback() service
 * (called by the external side).
 *
 * <p>Note: this is not a Messenger technique but custom one.
 */
public interface IExtUpdateManager extends IInterface {

  abstract class Stub extends Binder implements IExtUpdateManager {

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          {
            reply.writeString(DESCRIPTOR);
            return true;
          }
        case TRANSACTION_registerCallback:
          {
            // Rejects transactions whose token does not match DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);

            IExtUpdateCallback _arg0;
            // asInterface yields null for a null binder, a Proxy for a remote one, or the local
            // object when the callback lives in this process.
            _arg0 = IExtUpdateCallback.Stub.asInterface(data.readStrongBinder());

            this.registerCallback(_arg0);
            return true;
          }
      }
      return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
      // The stub is its own binder, which is what a service returns from onBind.
      return this;
    }

    static class Proxy implements IExtUpdateManager {
      private IBinder remote;

      @Override
      public IBinder asBinder() {
        return remote;
      }

      /** Registers a callback with the remote side as a one-way call. */
      @Override
      public final void registerCallback(IExtUpdateCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          // A null callback is sent as a null binder and arrives as null at registerCallback.
          data.writeStrongBinder((callback != null ? callback.asBinder() : null));

          // The call is one-way: the caller does not wait, and no result or exception comes back.
          remote.transact(TRANSACTION_registerCallback, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }

    /**
     * This code equals the one in IExtUpdateCallback; they do not clash because each interface
     * dispatches on its own binder.
     */
    static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
  }

  String DESCRIPTOR = "com.telteno.ms.updater.IExtUpdateManager";

  void registerCallback(IExtUpdateCallback cb) throws RemoteException;
}
