/*
 * Carries one name-resolution result between processes as a Parcelable. writeToParcel flattens the
 * fields in a fixed order, and the private Parcel constructor, reached through CREATOR, reads them
 * back in that same order. The key array goes out as a count followed by one byte array per key,
 * so the reader can rebuild it.
 */
package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Name resolution query result tuple.
 *
 */

public class OrspNrsTuple implements Parcelable
{
    public OrspNrsTuple() {}

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(lookups);
        // keys must be non-null here. The count written first lets the reader size the outer array
        // before it reads any inner one.
        dest.writeInt(keys.length);

        for(int i = 0; i < keys.length; i++)
        {
            dest.writeByteArray(keys[i]);
        }
        dest.writeInt(ttl);
        // this.flags is needed because the method parameter named flags shadows the field.
        dest.writeInt(this.flags);
        dest.writeInt(action);
        dest.writeTypedArray(cats, 0);
        dest.writeString(domain);
    }

    /**
     * Creator
     */
    public static final Parcelable.Creator<OrspNrsTuple> CREATOR =
            new Parcelable.Creator<OrspNrsTuple>()
            {
                @Override
                public OrspNrsTuple createFromParcel(Parcel p)
                {
                    return new OrspNrsTuple(p);
                }

                @Override
                public OrspNrsTuple[] newArray(int size)
                {
                    return new OrspNrsTuple[size];
                }
            };

    /**
     * Constructor with container
     *
     * @param   in  Container to get data from
     */
    private OrspNrsTuple(Parcel in)
    {
        // Reads must follow the exact order of writeToParcel, since a Parcel holds no field names;
        // swapping any two lines misreads every field after them.
        lookups = in.readInt();
        int length;

        length = in.readInt();
        // Each inner array is filled separately by createByteArray with its own length, so keys
        // may differ in size.
        keys = new byte[length][];

        for(int i = 0; i < length; i++)
        {
            keys[i] = in.createByteArray();
        }
        ttl = in.readInt();
        flags = in.readInt();
        action = in.readInt();
        cats = in.createTypedArray(OrspNrsCategory.CREATOR);
        domain = in.readString();
    }

    public int lookups;

    /** List of keys */
    public byte[][] keys;

    public int ttl;

    /** Flags for name resolution. */
    public int flags;

    public int action;

    public OrspNrsCategory[] cats;

    public String domain;
}
