package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * OrspNrsCategory contains categories and category names
 * used in name resolution server queries.
 *
 */
public class OrspNrsCategory implements Parcelable
{
    public OrspNrsCategory() {}

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The private Parcel constructor reads the fields back in this exact order: name, value,
        // min, max. Both sides must change together.
        dest.writeString(name);
        dest.writeInt(value);
        dest.writeInt(min);
        dest.writeInt(max);
    }

    /**
     * Creator
     */
    public static final Parcelable.Creator<OrspNrsCategory> CREATOR =
            new Parcelable.Creator<OrspNrsCategory>()
            {
                @Override
                public OrspNrsCategory createFromParcel(Parcel p)
                {
                    return new OrspNrsCategory(p);
                }

                @Override
                public OrspNrsCategory[] newArray(int size)
                {
                    return new OrspNrsCategory[size];
                }
            };

    /**
     * Constructor with container
     *
     * @param   in  Container to set the data from
     */
    private OrspNrsCategory(Parcel in)
    {
        name = in.readString();
        value = in.readInt();
        min =   in.readInt();
        max =   in.readInt();
    }

    /** Category name */
    public String name;
    /** Category value */
    public int value;
    public int min;
    public int max;
}
