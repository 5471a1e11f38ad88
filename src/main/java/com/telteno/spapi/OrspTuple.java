/*
 * Carries two ints and two byte arrays across a Parcel; the fields are private and set only from a
 * parcel, so a no-arg instance writes zeros and null arrays.
 */
package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

public class OrspTuple implements Parcelable {
	
	private int firstInt; 
	private int secondInt; 
	private byte[] firstBytes;
	private byte[] secondBytes;



	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		parcel.writeInt(firstInt);
		parcel.writeInt(secondInt);
		parcel.writeByteArray(firstBytes);
		parcel.writeByteArray(secondBytes);
		
	}
	
	/**
	 * Read order mirrors writeToParcel; a null array written there comes back as null from
	 * createByteArray.
	 */
	private OrspTuple(Parcel parcel) {
		firstInt = parcel.readInt();
		secondInt = parcel.readInt();
		firstBytes = parcel.createByteArray();
		secondBytes = parcel.createByteArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Creator<OrspTuple> CREATOR = new Creator<OrspTuple>() {
		
		@Override
		public OrspTuple[] newArray(int size) {
			return new OrspTuple[size];
		}
		
		@Override
		public OrspTuple createFromParcel(Parcel parcel) {
			return new OrspTuple(parcel);
		}
	};
	
	
	public OrspTuple() {}

	
}
