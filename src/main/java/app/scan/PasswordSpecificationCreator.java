/*
 * Rebuilds a PasswordSpecification from a SafeParcel-encoded parcel. It reads field headers up to
 * the object's end offset, then passes the five collected values to the constructor. newArray
 * supplies typed arrays for the Parcelable machinery.
 */
package app.scan;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * PasswordSpecification Creator
 */
public final class PasswordSpecificationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the parcel position where this object's payload ends, and this bounds the read
        // loop.
        int validate = SafeParcelReader.validateObjectHeader(parcel);
        String allowedChars = null;
        ArrayList<String> charStrings = null;
        ArrayList<Integer> arrayList = null;
        int minSiz = 0;
        int maxSiz = 0;
        // Fields may arrive in any order. Any field that is absent keeps its null or 0 default,
        // for example maxSiz stays 0 if id 5 is never seen.
        while (parcel.dataPosition() < validate) {
            int contents = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(contents)) {
                case 1:
                    allowedChars = SafeParcelReader.createString(parcel, contents);
                break;
                case 2:
                    charStrings = SafeParcelReader.createStringList(parcel, contents);
                break;
                case 3:
                    arrayList = SafeParcelReader.createIntegerList(parcel, contents);
                break;
                case 4:
                    minSiz = SafeParcelReader.readInt(parcel, contents);
                break;
                case 5:
                    maxSiz = SafeParcelReader.readInt(parcel, contents);
                break;
                default:
                    // Ids other than 1 to 5 are skipped by their encoded length, so the following
                    // fields are not misread.
                    SafeParcelReader.skipUnknownField(parcel, contents);
            }
        }
        // Throws if reading moved past the recorded end, so the object is not built from a
        // misaligned parcel.
        SafeParcelReader.ensureAtEnd(parcel, validate);
        return new PasswordSpecification(allowedChars, charStrings, arrayList, minSiz, maxSiz);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PasswordSpecification[size];
    }
}
