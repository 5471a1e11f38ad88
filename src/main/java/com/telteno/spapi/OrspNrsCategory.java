/*
 * Holds a named int value together with a min and a max, and flattens them into an Android Parcel
 * so instances can cross process boundaries.
 */
package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

public class OrspNrsCategory implements Parcelable {

	public String name;
	public int value;
	public int min;
	public int max;
	
	public OrspNrsCategory() {}
	
	/**
	 * Reads fields in the same order writeToParcel writes them; reordering either side alone would
	 * shift every later value.
	 */
	private OrspNrsCategory(Parcel parcel) {
		name = parcel.readString();
		value = parcel.readInt();
		min = parcel.readInt();
		max = parcel.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(value);
		dest.writeInt(min);
		dest.writeInt(max);
	}
	
	public static final Creator<OrspNrsCategory> CREATOR = new Parcelable.Creator<OrspNrsCategory>() {
	@Override
	public OrspNrsCategory createFromParcel(Parcel source) {
		return new OrspNrsCategory(source);
	}
	@Override
	public OrspNrsCategory[] newArray(int size) {
		return new OrspNrsCategory[size];
	}
	
	};

	
}
