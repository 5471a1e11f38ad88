/*
 * An empty Parcelable: writeToParcel writes nothing and createFromParcel reads nothing, so every
 * unparcelled Certificate is a fresh empty instance.
 */
package app.scan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The certificate argument of OrspService's validate and verify calls, which LorspClient
 * answers without reading it; it carries nothing over the binder.
 */
public final class Certificate implements Parcelable {
    public static final Creator<Certificate> CREATOR = new Creator<Certificate>() {
        @Override
        public Certificate createFromParcel(Parcel source) {
            return new Certificate();
        }

        @Override
        public Certificate[] newArray(int size) {
            return new Certificate[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
