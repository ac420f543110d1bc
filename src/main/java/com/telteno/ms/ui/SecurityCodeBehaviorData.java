/*
 * Parcelable holder of a type, a format version and a code string, which CREATOR rebuilds from a
 * Parcel.
 */
package com.telteno.ms.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class SecurityCodeBehaviorData implements Parcelable {
    final int version;
    final int type;
    private String code;
    public static final Parcelable.Creator<SecurityCodeBehaviorData> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel source) {
            return new SecurityCodeBehaviorData(source);
        }

        @Override
        public final Object[] newArray(int size) {
            return new SecurityCodeBehaviorData[size];
        }
    };

    public SecurityCodeBehaviorData(int type, String code) {
        this.type = type;
        // New objects always get version 2; objects read from a parcel keep whatever version was
        // written.
        this.version = 2;
        this.code = code;
    }

    public SecurityCodeBehaviorData(Parcel source) {
        // Reads type, version and code in the order writeToParcel writes them; changing one order
        // without the other misreads the fields.
        this.type = source.readInt();
        this.version = source.readInt();
        this.code = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.version);
        dest.writeString(this.code);
    }
}
