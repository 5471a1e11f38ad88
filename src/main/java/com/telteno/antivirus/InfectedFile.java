/*
 * Immutable value for one infection row, parcelable so it can travel in intents and bundles; the
 * file name is derived from the path rather than stored.
 */
package com.telteno.antivirus;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One unresolved infection as the infection list shows it: a row of the scan engine's
 * /infections table (c2 path, c3 package name, c4 detection name, c5 severity, c8 application
 * flag).
 */
public class InfectedFile implements Parcelable {
    public final String path;
    public final String packageName;
    public final String infectionName;
    /**
     * 1 for malware, 2 for a potentially unwanted application.
     */
    public final int severity;
    /**
     * An installed application is removed by uninstalling its package, a plain file by deleting
     * it.
     */
    public final boolean isApplication;
    public final String fileName;

    public InfectedFile(String path, String packageName, String infectionName, int severity, int applicationFlag) {
        this.path = path;
        this.packageName = packageName;
        this.infectionName = infectionName;
        this.severity = severity;
        // Only 1 marks an application; any other flag value, such as 0 or 2, makes a plain file.
        this.isApplication = applicationFlag == 1;
        // A null path gives a null file name; "/sdcard/x/a.apk" gives "a.apk".
        this.fileName = (path != null) ? new File(path).getName() : null;
    }

    private InfectedFile(Parcel in) {
        // Reads in the order writeToParcel writes, and goes through the public constructor so
        // fileName and isApplication are rebuilt the same way.
        this(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt());
    }

    public static final Creator<InfectedFile> CREATOR = new Creator<InfectedFile>() {
        @Override
        public InfectedFile createFromParcel(Parcel source) {
            return new InfectedFile(source);
        }

        @Override
        public InfectedFile[] newArray(int size) {
            return new InfectedFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(packageName);
        dest.writeString(infectionName);
        dest.writeInt(severity);
        // isApplication goes back as 1 or 0, so a round trip through a parcel keeps it.
        dest.writeInt(isApplication ? 1 : 0);
    }
}
