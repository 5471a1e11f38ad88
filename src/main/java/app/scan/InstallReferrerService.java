package app.scan;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Play Store install referrer service.
 */
public interface InstallReferrerService extends IInterface {

    /**
     * The bundle must not be null, since the proxy writes it without a null check.
     */
    public abstract Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

    public static abstract class InstallReferrerStub extends com.google.android.a.b implements InstallReferrerService {
        /**
         * The interface token; the library's BaseStub and BaseProxy attach and write this same one.
         */
        private static final String IGETINSTALLREFERRERSERVICE_INTERFACE = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

        public InstallReferrerStub() {
            super();
        }

        public static final class InstallReferrerProxy extends com.google.android.a.a implements InstallReferrerService {
            public InstallReferrerProxy(IBinder remote) {
                super(remote);
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                Parcel parcel = a();
                // A leading 1 tells the service that a bundle follows.
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
                parcel = b(parcel);
                // A leading 0 marks a null reply bundle
                bundle = parcel.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(parcel);
                // Recycled only after the reply bundle has been fully read.
                parcel.recycle();
                return bundle;
            }
        }
    }
}
