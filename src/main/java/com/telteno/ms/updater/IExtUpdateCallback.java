/*
 * Binder interface, written in the same layout as AIDL-generated code, through which the service
 * side reports an int result to an external caller. Stub is the receiving side: it unpacks
 * incoming onResult transactions and calls the implementation. Proxy is the sending side: it
 * writes the interface token and the int and sends them as a one-way transaction. asInterface
 * decides which of the two a caller gets for a given binder.
 */
package com.telteno.ms.updater;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This interface will be implemented by external/caller side providing onResult() callback service
 * (which is called by internal/callee side).
 *
 * <p>Note: this is not a Messenger technique but custom one.
 */
public interface IExtUpdateCallback extends IInterface {

  abstract class Stub extends Binder implements IExtUpdateCallback {

    public Stub() {
      // Attaching the interface lets queryLocalInterface return this object when the caller is in
      // the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IExtUpdateCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // A binder from the same process yields the local object, so calls stay direct; a remote
      // binder is wrapped in a Proxy, so calls become transactions.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IExtUpdateCallback) {
        return (IExtUpdateCallback) iin;
      }
      return new IExtUpdateCallback.Stub.Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          {
            // Answers the standard descriptor query with this interface's name.
            reply.writeString(DESCRIPTOR);
            return true;
          }
        case TRANSACTION_onResult:
          {
            // Checks the token written by Proxy; a mismatched descriptor makes enforceInterface
            // throw before any argument is read.
            data.enforceInterface(DESCRIPTOR);

            int _arg0 = data.readInt();

            // No reply is written, because the Proxy sends this call one-way and passes no reply
            // parcel.
            this.onResult(_arg0);
            return true;
          }
      }
      return super.onTransact(code, data, reply, flags);
    }

    static class Proxy implements IExtUpdateCallback {
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      /** Sends the result to the remote callback as a one-way call. */
      @Override
      public final void onResult(int result) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          data.writeInt(result);

          // With FLAG_ONEWAY the call returns without waiting for the receiver, and exceptions
          // thrown there are not reported back.
          remote.transact(TRANSACTION_onResult, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          // The parcel goes back to the pool even when transact throws.
          data.recycle();
        }
      }
    }

    /**
     * Sender and receiver must use the same code; a mismatch falls through to the Binder default
     * in onTransact.
     */
    static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;
  }

  String DESCRIPTOR = "com.telteno.ms.updater.IExtUpdateCallback";

  void onResult(int result) throws RemoteException;
}
