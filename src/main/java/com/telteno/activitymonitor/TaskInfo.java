/*
 * Holds a snapshot of one task and carries it across process boundaries as a Parcelable. The
 * snapshot is made of its launch intent, base and top components, activity count, id, a behavior
 * code and several boolean flags. writeToParcel and the private Parcel constructor handle the same
 * fields in the same order, and CREATOR joins the two so the framework can rebuild an instance.
 * The public no-argument constructor gives an empty snapshot with null components and an id of -1.
 */
package com.telteno.activitymonitor;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class TaskInfo implements Parcelable {
    /**
     * taskId and runningActivityCount have no accessors here, so outside this class they are seen
     * only through a parcel round trip or toString.
     */
    private int taskId;
    public int behavior;
    public boolean inMultiWindowMode;
    public boolean usedHomeButton;
    public boolean huaweiUltraBatteryExploiter;
    public boolean guestModeExploiter;
    public boolean timeZoneExploiter;
    public boolean screenPinExploiter;

    public Intent intent;
    public ComponentName topActivity;
    public ComponentName baseActivity;
    private int runningActivityCount;

    public TaskInfo() {
        intent = null;
        baseActivity = null;
        topActivity = null;
        runningActivityCount = 0;
        // -1 is the default for a task whose id was never set, since zero could be a real id.
        taskId = -1;
        behavior = 0;
        inMultiWindowMode = false;
        usedHomeButton = false;
        huaweiUltraBatteryExploiter = false;
        guestModeExploiter = false;
        timeZoneExploiter = false;
        screenPinExploiter = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the wire format, and the private constructor reads fields back in
        // exactly this order. A field added or moved in one place but not the other shifts every
        // value after it.
        out.writeParcelable(intent, 0);
        out.writeParcelable(baseActivity, 0);
        out.writeParcelable(topActivity, 0);
        out.writeInt(runningActivityCount);
        out.writeInt(taskId);
        out.writeInt(behavior);
        // Each flag takes one int slot holding 1 or 0, and the reader treats any nonzero value as
        // true.
        out.writeInt(inMultiWindowMode ? 1 : 0);
        out.writeInt(usedHomeButton ? 1 : 0);
        out.writeInt(huaweiUltraBatteryExploiter ? 1 : 0);
        out.writeInt(guestModeExploiter ? 1 : 0);
        out.writeInt(timeZoneExploiter ? 1 : 0);
        out.writeInt(screenPinExploiter? 1 : 0);
    }

    /**
     * The framework finds this field by its name when it rebuilds TaskInfo objects, including
     * arrays of them through newArray.
     */
    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            return new TaskInfo(in);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    private TaskInfo(Parcel in) {
        // Reads the fields in the same sequence writeToParcel wrote them: three parcelables, three
        // ints, then the six flags.
        intent = in.readParcelable(null);
        baseActivity = in.readParcelable(null);
        topActivity = in.readParcelable(null);
        runningActivityCount = in.readInt();
        taskId = in.readInt();
        behavior = in.readInt();
        inMultiWindowMode = in.readInt() != 0;
        usedHomeButton = in.readInt() != 0;
        huaweiUltraBatteryExploiter = in.readInt() != 0;
        guestModeExploiter = in.readInt() != 0;
        timeZoneExploiter = in.readInt() != 0;
        screenPinExploiter = in.readInt() != 0;
    }

    @Override
    public String toString() {
        // Missing components print as "null". The intent is left out of this string.
        return "TaskInfo [top: " + (topActivity != null ? topActivity.toString() : "null")
                + " base: " + (baseActivity != null ? baseActivity.toString() : "null")
                + " id: " + taskId
                + " behavior: " + behavior
                + " runningAct: " + runningActivityCount
                + " isInMultiWindowMode: " + inMultiWindowMode
                + " usedHomeButton: " + usedHomeButton
                + " mIsHuaweiUltraBatteryExploiter: " + huaweiUltraBatteryExploiter
                + " mIsGuestModeExploiter: " + guestModeExploiter
                + " mIsTimeZoneExploiter: " + timeZoneExploiter
                + " mIsScreenPinExploiter: " + screenPinExploiter
                + "]";
    }
}
