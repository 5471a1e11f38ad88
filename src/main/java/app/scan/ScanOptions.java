/*
 * Parcelable with no state: nothing is written and createFromParcel returns a fresh instance, so
 * both sides hold an empty object.
 */
package app.scan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The options argument of OrspService's range signature check, which LorspClient answers
 * without reading it; it carries nothing over the binder.
 */
public final class ScanOptions implements Parcelable {
    public static final Creator<ScanOptions> CREATOR = new Creator<ScanOptions>() {
        @Override
        public ScanOptions createFromParcel(Parcel source) {
            return new ScanOptions();
        }

        @Override
        public ScanOptions[] newArray(int size) {
            return new ScanOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes no bytes, matching createFromParcel, which reads none; a new field has to be added to
     * both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
