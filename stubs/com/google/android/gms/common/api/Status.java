/*
 * Stand-in for Google Play services' Status (play-services-basement needs AndroidX and the Play
 * services app, neither of which this app has): the outcome that Play services put in their
 * broadcasts, such as the SMS retriever's EXTRA_STATUS. Only the members the app and the
 * retriever stand-in use.
 */
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class Status implements Parcelable {
    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in.readInt());
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the code is parcelled, whereas Play services' Status also carries a status message
        // and a resolution PendingIntent.
        out.writeInt(statusCode);
    }
}
