/*
 * Binder interface in AIDL style. Callers get an instance through Stub.asInterface, which returns
 * the local object when the service is in the same process. Otherwise it returns a Proxy that
 * marshals each call into a Parcel and sends it with transact. Stub.onTransact is the receiving
 * side: it reads the arguments in the order Proxy writes them, calls the abstract method and
 * writes the result. Both sides put the interface descriptor first so the receiver can check it,
 * and any change to argument order or types has to be made on both sides together.
 */
package app.scan;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the store's in-app billing service (version 3), bound through the action
 * com.android.vending.billing.InAppBillingService.BIND. Stub is the service side and Proxy the
 * caller side; the transaction codes and the parcel layout are those of the store's service.
 */
public interface IInAppBillingService extends IInterface {
    static abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * Registers this object under the descriptor, so queryLocalInterface on it returns this
         * object within the same process.
         */
        public Stub() {
            attachInterface(this, "com.android.vending.billing.IInAppBillingService");
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // A null binder gives a null interface instead of a Proxy.
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
            // A same-process binder is used directly with no parceling; a remote one is wrapped in
            // a new Proxy on every call to asInterface.
            if (localInterface != null && (localInterface instanceof IInAppBillingService)) {
                return (IInAppBillingService)localInterface;
            } else {
                return new Proxy(binder);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Set only by the Bundle-returning codes 2, 3 and 4, which break out of the switch
            // into the shared reply code below it.
            Bundle result = null;
            switch (code) {
                case 1598968902:
                    // This code answers with the descriptor alone, without enforceInterface or an
                    // exception header.
                    reply.writeString("com.android.vending.billing.IInAppBillingService");
                    return true;

                case 1:
                    // Throws SecurityException when the leading descriptor is not this
                    // interface's, so data meant for another interface is never read as arguments.
                    data.enforceInterface("com.android.vending.billing.IInAppBillingService");
                    // Java evaluates arguments left to right, so apiVersion, packageName and type
                    // are read in the order Proxy.isBillingSupported wrote them.
                    int supported = isBillingSupported(data.readInt(), data.readString(), data.readString());
                    // The no-exception header goes before the value, because Proxy's readException
                    // reads it first.
                    reply.writeNoException();
                    reply.writeInt(supported);
                    return true;

                case 2:
                    data.enforceInterface("com.android.vending.billing.IInAppBillingService");
                    int apiVersion = data.readInt();
                    String packageName = data.readString();
                    String type = data.readString();
                    Bundle skusBundle = null;
                    // Presence flag of the Bundle: 0 means null
                    if (data.readInt() != 0) {
                        skusBundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    result = getSkuDetails(apiVersion, packageName, type, skusBundle);
                    break;

                case 3:
                    data.enforceInterface("com.android.vending.billing.IInAppBillingService");
                    // Reads apiVersion, packageName, sku, type and developerPayload, left to
                    // right, as Proxy.getBuyIntent writes them.
                    result = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                    break;

                case 4:
                    data.enforceInterface("com.android.vending.billing.IInAppBillingService");
                    // Reads apiVersion, packageName, type and continuationToken in Proxy's write
                    // order.
                    result = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
                    break;

                case 5:
                    data.enforceInterface("com.android.vending.billing.IInAppBillingService");
                    // Same reply shape as case 1: the header, then the int answer.
                    int consumed = consumePurchase(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(consumed);
                    return true;

                default:
                    // Any other code goes to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
            // The Bundle answers of 2, 3 and 4: presence flag, then the Bundle itself
            reply.writeNoException();
            // A null result becomes flag 0, for which Proxy.readBundle returns null.
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, 1);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        static final class Proxy implements IInAppBillingService {
            /**
             * The service's binder; every call transacts on it.
             */
            private IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                // Both parcels come from the pool and go back in finally, whether transact returns
                // or throws.
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    parcel.writeInt(apiVersion);
                    parcel.writeString(packageName);
                    parcel.writeString(type);
                    // Flags 0 makes the call synchronous: transact blocks until the reply has been
                    // filled.
                    remote.transact(1, parcel, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply, instead of
                    // reading it as the result.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    parcel.writeInt(apiVersion);
                    parcel.writeString(packageName);
                    parcel.writeString(type);
                    // Uses the same presence flag the Stub reads in case 2: 1 followed by the
                    // Bundle, or 0 for null.
                    if (skusBundle != null) {
                        parcel.writeInt(1);
                        skusBundle.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    remote.transact(2, parcel, reply, 0);
                    reply.readException();
                    // readBundle mirrors the Stub's reply layout for codes 2 to 4.
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    parcel.writeInt(apiVersion);
                    parcel.writeString(packageName);
                    parcel.writeString(sku);
                    parcel.writeString(type);
                    // developerPayload goes last, after type, to match the Stub's read order.
                    parcel.writeString(developerPayload);
                    remote.transact(3, parcel, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    parcel.writeInt(apiVersion);
                    parcel.writeString(packageName);
                    parcel.writeString(type);
                    // writeString carries null through, so a null token arrives as null on the
                    // service side.
                    parcel.writeString(continuationToken);
                    remote.transact(4, parcel, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    parcel.writeInt(apiVersion);
                    parcel.writeString(packageName);
                    parcel.writeString(purchaseToken);
                    remote.transact(5, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            private static Bundle readBundle(Parcel reply) {
                // A 0 flag means the service returned no Bundle, so null is answered without
                // reading further.
                if (reply.readInt() != 0) {
                    return Bundle.CREATOR.createFromParcel(reply);
                }
                return null;
            }
        }
    }

    /** 0 when the store supports billing of this item type ("inapp" or "subs") for the API version. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** RESPONSE_CODE and DETAILS_LIST (JSON of each product) for the ITEM_ID_LIST of skusBundle. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** RESPONSE_CODE and, when 0, BUY_INTENT: the store's purchase screen as a PendingIntent. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST of the owned items. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Consumes an owned in-app item; the answer is the response code. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
