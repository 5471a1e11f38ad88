/*
 * Defines a Binder interface that other apps use to ask for a URL's web reputation. The result
 * comes back later through an IRequestCallback instead of a return value. Stub is the serving
 * side. Its asInterface returns the local object within one process and otherwise a Proxy.
 * onTransact reads the callback binder and the URL string in that order and calls checkUrl. The
 * Proxy writes them in the same order and sends the call one-way. A caller's thread never blocks
 * on the lookup itself. Both sides must share DESCRIPTOR and the transaction code.
 */
package com.telteno.ms.reputation;

/**
 * External interface to use web reputation from other apps
 */
public interface IWebReputation extends android.os.IInterface {

  /**
   * Ask URL for web reputation in async way.
   *
   * @param callback reputation result will be sent to this callback
   * @param url      url string to check
   */
  void checkUrl(IRequestCallback callback, java.lang.String url) throws android.os.RemoteException;

  abstract class Stub extends android.os.Binder implements IWebReputation {

    private static final java.lang.String DESCRIPTOR = "com.telteno.ms.reputation.IWebReputation";

    public Stub() {
      // attachInterface registers this object so that queryLocalInterface finds it for in-process
      // callers.
      attachInterface(this, DESCRIPTOR);
    }

    public static IWebReputation asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // In the same process the implementation is called directly, with no parceling.
      if (((iin != null) && (iin instanceof IWebReputation))) {
        return ((IWebReputation) iin);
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
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_checkUrl: {
          // enforceInterface throws a SecurityException when the interface token does not match
          // DESCRIPTOR.
          data.enforceInterface(DESCRIPTOR);
          com.telteno.ms.reputation.IRequestCallback _arg0;
          // A null binder gives a null callback. A binder from another process is wrapped in a
          // Proxy, so the implementation can reply across processes.
          _arg0 = com.telteno.ms.reputation.IRequestCallback.Stub.asInterface(data.readStrongBinder());
          java.lang.String _arg1;
          _arg1 = data.readString();
          // Binder replies are not written; results reach the caller only through the callback.
          this.checkUrl(_arg0, _arg1);
          return true;
        }
      }
      // Codes other than the two handled ones go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    static class Proxy implements IWebReputation {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      @Override
      public final void checkUrl(com.telteno.ms.reputation.IRequestCallback callback, java.lang.String url) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder and arrives as null on the other side.
          _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
          _data.writeString(url);
          // Being one-way, the call returns before the lookup runs, and the reply parcel is null.
          mRemote.transact(Stub.TRANSACTION_checkUrl, _data, null, android.os.Binder.FLAG_ONEWAY);
        } finally {
          // The parcel is recycled even when transact throws.
          _data.recycle();
        }
      }
    }

    /**
     * checkUrl is the only method, so it uses the first transaction code.
     */
    static final int TRANSACTION_checkUrl = (android.os.IBinder.FIRST_CALL_TRANSACTION);
  }
}
