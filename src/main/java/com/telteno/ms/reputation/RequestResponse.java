/*
 * Carries the outcome of one URL check back to an IRequestCallback as a Parcelable: result is the
 * code from classify or a refusal code, status the request's raw result, url the queried string
 * and details the request's message.
 */
package com.telteno.ms.reputation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for results provided back to caller of checkUrl
 */
public class RequestResponse implements Parcelable {
	
	public int result;
	public int status;
    public String url;
    public String details;
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {    	
    	
    	// Fields are written in the same order the Parcel constructor reads them; changing one
    	// order without the other shifts every value.
    	dest.writeInt(result);
    	dest.writeInt(status);
        dest.writeString(url);
        dest.writeString(details);
    }

    public static final Parcelable.Creator<RequestResponse> CREATOR = new Parcelable.Creator<RequestResponse>() {
        @Override
        public RequestResponse createFromParcel(Parcel in) {
            return new RequestResponse(in);
        }

        @Override
        public RequestResponse[] newArray(int size) {
            return new RequestResponse[size];
        }   
    };
    
    RequestResponse(int sResult, int sStatus, String sUrl, String sDetails) {
    	result = sResult;
    	status = sStatus;
		url = sUrl;
		details = sDetails;
    }
    
    private RequestResponse(Parcel in) {
    	result = in.readInt();
    	status = in.readInt();
		url = in.readString();
		details = in.readString();
    }
}
