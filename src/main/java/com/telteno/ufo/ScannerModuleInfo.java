/*
 * Wraps a single module name in a Parcelable so it can be sent through a Parcel.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

public class ScannerModuleInfo implements Parcelable {
    public String moduleName;

    /**
     * Protected so only subclasses and this package can create an instance with a null name.
     */
    protected ScannerModuleInfo() {
    }

    public ScannerModuleInfo(String moduleName) {
        super();
        this.moduleName = moduleName;
    }

    private ScannerModuleInfo(Parcel parcel) {
        moduleName = parcel.readString();
    }

    public static final Creator<ScannerModuleInfo> CREATOR = new Creator<ScannerModuleInfo>() {

        @Override
        public ScannerModuleInfo[] newArray(int size) {
            return new ScannerModuleInfo[size];
        }

        @Override
        public ScannerModuleInfo createFromParcel(Parcel parcel) {
            // Always builds the base class, so a subclass comes back from a parcel as a plain
            // ScannerModuleInfo with just its name.
            return new ScannerModuleInfo(parcel);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(moduleName);

    }
}
