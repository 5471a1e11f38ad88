package com.telteno.ms.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder of a security code behavior command, its version and a
 * message.
 */
public class SecurityCodeBehaviorData implements Parcelable {
	final int code;
	final int version;
	private String message;

	public SecurityCodeBehaviorData(int command, String message) {
		this.code = command;
		// New instances always get version 2. Instances read from a parcel keep whatever version
		// it carries.
		this.version = 2;
		this.message = message;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int arg1) {
		// Write order must match the Parcel constructor: code, version, message.
		out.writeInt(code);
		out.writeInt(version);
		out.writeString(message);
	}

	public static final Parcelable.Creator<SecurityCodeBehaviorData> CREATOR =
			new Parcelable.Creator<SecurityCodeBehaviorData>() {
		public SecurityCodeBehaviorData createFromParcel(Parcel in) {
			return new SecurityCodeBehaviorData(in);
		}

		public SecurityCodeBehaviorData[] newArray(int size) {
			return new SecurityCodeBehaviorData[size];
		}
	};

	/**
	 * Constructs an instance of this object from a parcel.
	 * @param in Should always be of the format used in {@code writeToParcel}.
	 */
	public SecurityCodeBehaviorData(Parcel in) {
		this.code = in.readInt();
		this.version = in.readInt();
		this.message = in.readString();
	}
}
