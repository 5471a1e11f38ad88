/*
 * Defines a Binder callback through which a reputation result is delivered, possibly to another
 * process. Stub is the receiving side. Its asInterface hands back the local object when the binder
 * lives in the same process and otherwise wraps the binder in a Proxy. The Proxy writes a 1 or 0
 * presence marker followed by the RequestResponse and sends the call one-way. The caller therefore
 * does not wait and no reply is read. onTransact reverses that layout and calls onResponse. Both
 * sides must agree on DESCRIPTOR and the transaction code.
 */
package com.telteno.ms.reputation;

/**
 * Required callback interface for web reputation
 */
public interface IRequestCallback extends android.os.IInterface {

  /**
   * Called when result's available.
   *
   * @param response reputation result
   */
  void onResponse(RequestResponse response) throws android.os.RemoteException;

  abstract class Stub extends android.os.Binder implements IRequestCallback {

    private static final java.lang.String DESCRIPTOR = "com.telteno.ms.reputation.IRequestCallback";

    public Stub() {
      // Attaching the interface lets queryLocalInterface return this object for callers in the
      // same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IRequestCallback asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // A binder from the same process yields the object itself, so calls skip parceling entirely.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IRequestCallback))) {
        return ((IRequestCallback) iin);
      }
      return new Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          // INTERFACE_TRANSACTION answers with the descriptor so that callers can check which
          // interface they hold.
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onResponse: {
          // enforceInterface throws a SecurityException when the parcel's interface token does not
          // match DESCRIPTOR.
          data.enforceInterface(DESCRIPTOR);
          com.telteno.ms.reputation.RequestResponse _arg0;
          // A 0 marker means the sender passed a null response.
          if ((0 != data.readInt())) {
            _arg0 = com.telteno.ms.reputation.RequestResponse.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          this.onResponse(_arg0);
          return true;
        }
      }
      // Unknown transaction codes are left to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    static class Proxy implements IRequestCallback {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      @Override
      public final void onResponse(com.telteno.ms.reputation.RequestResponse response) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((response != null)) {
            _data.writeInt(1);
            response.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // FLAG_ONEWAY makes transact return at once, which is why the reply parcel is null.
          mRemote.transact(Stub.TRANSACTION_onResponse, _data, null, android.os.Binder.FLAG_ONEWAY);
        } finally {
          // The parcel is recycled even when transact throws.
          _data.recycle();
        }
      }
    }

    /**
     * onResponse is the only method, so it takes the first transaction code.
     */
    static final int TRANSACTION_onResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION);
  }
}
