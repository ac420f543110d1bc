package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class to read and store scanner module information.
 */
public class ScannerModuleInfo implements Parcelable
{
    /**
     * This no-argument constructor leaves moduleName null. It is kept protected for subclasses.
     */
    protected ScannerModuleInfo()
    {
    }

    /**
     * Constructor
     *
     * @param modulename Name of module
     */
    public ScannerModuleInfo(String modulename)
    {
        this.moduleName = modulename;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the module name crosses the parcel, and the Parcel constructor reads it back.
        dest.writeString(this.moduleName);
    }

    /**
     * Creator
     */
    public static final Parcelable.Creator<ScannerModuleInfo> CREATOR =
            new Parcelable.Creator<ScannerModuleInfo>()
            {
                @Override
                public ScannerModuleInfo createFromParcel(Parcel p)
                {
                    return new ScannerModuleInfo(p);
                }

                @Override
                public ScannerModuleInfo[] newArray(int size)
                {
                    return new ScannerModuleInfo[size];
                }
            };

    /**
     * Constructor with a container
     *
     * @param in    Get values from the given container
     */
    private ScannerModuleInfo(Parcel in)
    {
        this.moduleName = in.readString();
    }

    /**
     * Module name
     */
    public String moduleName;

}
