/*
 * Bundles byte-array keys, counters, a domain string and an array of OrspNrsCategory entries into
 * a Parcelable; the categories are nested through their own CREATOR, so both classes' parcel
 * layouts must stay in step.
 */
package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

public class OrspNrsTuple implements Parcelable {

	public byte[][] keys;
	public int lookups;
	public String domain;
	public OrspNrsCategory[] cats;
	public int flags;
	public int action;
	public int ttl;
	
	public OrspNrsTuple() {}
	
	private OrspNrsTuple(Parcel parcel) {
		lookups = parcel.readInt();
        // The count written ahead of the arrays sizes the keys array; with 2 keys the parcel holds
        // lookups, 2, key 0, key 1, then ttl.
        int keysNum = parcel.readInt();
        keys = new byte[keysNum][];
        for(int i =0; i < keys.length; i++) {
        	keys[i] = parcel.createByteArray(); 
        }
        ttl = parcel.readInt();
        flags = parcel.readInt();
        action = parcel.readInt();
        cats = parcel.createTypedArray(OrspNrsCategory.CREATOR);
        domain = parcel.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(lookups);
        // keys must be non-null here, since its length is read before any array is written.
        dest.writeInt(keys.length);
        for(int i =0; i < keys.length; i++) {
        	dest.writeByteArray(keys[i]); 
        }
        dest.writeInt(ttl);
        // this.flags is needed because the parameter named flags hides the field.
        dest.writeInt(this.flags);
        dest.writeInt(action);
        dest.writeTypedArray(cats, 0);
        dest.writeString(domain);
	}

	public static final Creator<OrspNrsTuple> CREATOR = new Parcelable.Creator<OrspNrsTuple>() {
		
		@Override
		public OrspNrsTuple createFromParcel(Parcel source) {
			return new OrspNrsTuple(source);
		}
		
		@Override
		public OrspNrsTuple[] newArray(int size) {
			return new OrspNrsTuple[size];
		}
		
	};
	
}
