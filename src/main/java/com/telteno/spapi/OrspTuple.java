package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable query tuple holding a type, a length, a key and data.
 */
public class OrspTuple implements Parcelable
{
    @Override
    public int describeContents()
    {
        return 0;
    }

    public OrspTuple() {}

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The length field is written separately from the arrays and is not checked against the
        // key or data size.
        dest.writeInt(type);
        dest.writeInt(length);
        dest.writeByteArray(key);
        dest.writeByteArray(data);
    }

    /**
     * Creator
     */
    public static final Parcelable.Creator<OrspTuple> CREATOR =
            new Parcelable.Creator<OrspTuple>()
            {
                @Override
                public OrspTuple createFromParcel(Parcel p)
                {
                    return new OrspTuple(p);
                }

                @Override
                public OrspTuple[] newArray(int size)
                {
                    return new OrspTuple[size];
                }
            };

    /**
     * Constructor with container
     *
     * @param   in  Container to get data from
     */
    private OrspTuple(Parcel in) {
        // The read order mirrors writeToParcel: type, length, key, data.
        type = in.readInt();
        length = in.readInt();
        key = in.createByteArray();
        data = in.createByteArray();
    }

    /** Type */
    private int type;
    /** Length */
    private int length;
    /** Key */
    private byte[] key;
    /** Data */
    private byte[] data;
}
