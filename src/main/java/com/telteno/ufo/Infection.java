/*
 * Describes one detected infection by name and path, with description, severity, row id and an
 * active flag, and can be passed between processes as a Parcel.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

public class Infection implements Parcelable{
    public final String name;
    public final String path;
    public String description;
    public int severity;
    /**
     * The infection's row id, which recordInfection returns; stays -1 until it is recorded.
     */
    public long id = -1;
    public boolean active = false;

    public Infection(String name, String path, boolean active) {
        this.name = name;
        this.path = path;
        this.active = active;
    }

    /**
     * Leaves name and path null; since they are final they cannot be filled in later.
     */
    public Infection() {
        this.name = null;
        this.path = null;
    }

    public static final Creator<Infection> CREATOR = new Creator<Infection>() {
        @Override
        public Infection createFromParcel(Parcel source) {
            return new Infection(source);
        }

        @Override
        public Infection[] newArray(int size) {
            return new Infection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(description);
        dest.writeInt(severity);
        dest.writeLong(id);
        // The boolean active is stored as 1 or 0 and read back as true only for 1.
        dest.writeInt(active?1:0);
    }

    private Infection(Parcel parcel) {
        this.name = parcel.readString();
        this.path = parcel.readString();
        this.description = parcel.readString();
        this.severity = parcel.readInt();
        // The id is carried along so an already recorded infection keeps its row id after crossing
        // a parcel.
        this.id = parcel.readLong();
        this.active = parcel.readInt() == 1;
    }

}
