package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Infection object contains information for malware detection and the status
 */
public class Infection implements Parcelable
{
    /**
     * Both final fields must be assigned in every constructor, so this one sets them to null.
     */
    public Infection()
    {
        this.name = null;
        this.path = null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Fields are written in a fixed order that the Parcel constructor reads back the same way.
        // The boolean goes over as an int, 1 or 0.
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeString(this.description);
        dest.writeInt(this.severity);
        dest.writeLong(this.lastSeen);
        dest.writeInt(this.active ? 1 : 0);
    }

    /**
     * Creator
     */
    public static final Parcelable.Creator<Infection> CREATOR =
            new Parcelable.Creator<Infection>()
            {
                @Override
                public Infection createFromParcel(Parcel p)
                {
                    return new Infection(p);
                }

                @Override
                public Infection[] newArray(int size)
                {
                    return new Infection[size];
                }
            };

    /**
     * Constructor with a container
     *
     * @param in    Read values from a given container
     */
    private Infection(Parcel in)
    {
        this.name = in.readString();
        this.path = in.readString();
        this.description = in.readString();
        this.severity = in.readInt();
        this.lastSeen = in.readLong();
        // Only the value 1 reads back as active. Any other integer reads back as inactive.
        this.active = in.readInt() == 1 ? true : false;
    }

    /**
     * Constructor with given parameters
     *
     * @param name      Malware/possibly unwanted application name
     * @param path      Path of the malware
     * @param active    Is the infection active or inactive
     */
    public Infection(String name, String path, boolean active)
    {
        // The description and severity are left at their defaults, which are null and 0. lastSeen
        // keeps -1.
        this.name = name;
        this.path = path;
        this.active = active;
    }

    // Name of malware
    public final String name;
    // Path of malware
    public final String path;
    // Malware description string
    public String description;
    // Malware severity
    public int severity;
    // Date when the infection was last seen
    public long lastSeen = -1;
    // Info if this malware is active
    public boolean active = false;
}
