/*
 * Carries the result of one reputation lookup (status, reason, the echoed URL and an extra string)
 * across a binder boundary as a Parcelable.
 */
package com.telteno.ms.reputation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Opaque, parceled, response for a web reputation request.
 *
 * @see IRequestCallback#deliverResponse(RequestResponse)
 */
public class RequestResponse implements Parcelable {
    
    /**
     * Android uses this creator to rebuild responses on the receiving side of the binder.
     */
    public static final Parcelable.Creator<RequestResponse> CREATOR = new Parcelable.Creator<RequestResponse>() {
        @Override
        public RequestResponse createFromParcel(Parcel source) {
            return  new RequestResponse(source);
        }

        @Override
        public RequestResponse[] newArray(int size) {
            return new RequestResponse[size];
        }
    };
    
    public int status;
    public int reason;
    public String url; // echo value from input
    public String extra;
    
    /**
     * Package-private, so only this package produces responses; the manager's early rejections use
     * status 5 with an error code as the reason.
     */
    RequestResponse(int aStatus, int aReason, String aUrl, String aExtra) {
        status = aStatus;
        reason = aReason;
        url = aUrl;
        extra = aExtra;
    }
    
    /**
     * The fields must be read in the same order writeToParcel writes them, two ints and then two
     * strings, because a parcel is read by position.
     */
    private RequestResponse(Parcel parcel) {
        status = parcel.readInt();
        reason = parcel.readInt();
        url = parcel.readString();
        extra = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(reason);
        dest.writeString(url);
        dest.writeString(extra);
    }
}
