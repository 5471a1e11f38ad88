/*
 * Parses one product entry from billing JSON into immutable fields and copies them through a
 * parcel field by field.
 */
package com.telteno.billing.v3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product on offer as the store's billing service describes it (an entry of the
 * DETAILS_LIST answer of getSkuDetails): its id, item type ("inapp" or "subs"), title and
 * description. Parcelable so the product picker can keep the list in its arguments.
 */
public class SkuDetails implements Parcelable {
    public final String productId;
    public final String type;
    public final String title;
    public final String description;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Only productId is required: without it getString throws and construction fails. A
        // missing type falls back to the given item type, so an entry parsed for "subs" gets
        // "subs", and a missing title or description becomes an empty string.
        this.productId = o.getString("productId");
        this.type = o.optString("type", itemType);
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    private SkuDetails(Parcel in) {
        // Reads in exactly the order writeToParcel writes: id, type, title, description.
        this.productId = in.readString();
        this.type = in.readString();
        this.title = in.readString();
        this.description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
    }

    public static final Creator<SkuDetails> CREATOR = new Creator<SkuDetails>() {
        @Override
        public SkuDetails createFromParcel(Parcel in) {
            return new SkuDetails(in);
        }

        @Override
        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };
}
