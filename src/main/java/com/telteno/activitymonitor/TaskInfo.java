/*
 * A Parcelable record of one task, delivered to ActivityControlService by the interception
 * listener: the intent, the base and top components, counters, several flags and a behavior code.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * because the parcel carries no field names.
 */
package com.telteno.activitymonitor;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class TaskInfo implements Parcelable {
    public Intent intent;
    public boolean usedHomeButton;

    public ComponentName baseActivity, topActivity;

    private int runningActivityCount;
    public boolean inMultiWindowMode;
    private int taskId;
    public boolean huaweiUltraBatteryExploiter;
    public boolean guestModeExploiter;

    /**
     * ActivityControlService reads 0, 1 and 2 here: 1 opens the verification screen directly, and
     * 2 replaces it with a failure broadcast. The field may be overwritten there by the attempt
     * tracker.
     */
    public int behavior;

    /**
     * Android's Parcelable contract requires a public static CREATOR so the framework can rebuild
     * instances and arrays from a Parcel.
     */
    public static final Creator<TaskInfo> CREATOR;



    static {CREATOR = new Creator<TaskInfo>() {
        public TaskInfo createFromParcel(Parcel source) {
            return new TaskInfo( source );
        }

        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };}

    /**
     * All references start null and all flags false; taskId starts at -1 rather than 0.
     */
    public TaskInfo() {
        this.intent = null;
        this.usedHomeButton = false;
        this.baseActivity = null;
        this.topActivity = null;
        this.runningActivityCount = 0;
        this.taskId = -1;
        this.behavior = 0;
        this.inMultiWindowMode = false;
        this.huaweiUltraBatteryExploiter = false;
        this.guestModeExploiter = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is intent, base, top, then seven ints. The four booleans are written as 1 or
        // 0, and the nested parcelables use flags 0.
        dest.writeParcelable(this.intent, 0);
        dest.writeParcelable(this.baseActivity, 0);
        dest.writeParcelable(this.topActivity, 0);
        dest.writeInt(this.runningActivityCount);
        dest.writeInt(this.taskId);
        dest.writeInt(this.behavior);
        dest.writeInt(this.inMultiWindowMode ? 1 : 0);
        dest.writeInt(this.usedHomeButton ? 1 : 0);
        dest.writeInt(this.huaweiUltraBatteryExploiter ? 1 : 0);
        dest.writeInt(this.guestModeExploiter ? 1 : 0);
    }

    private TaskInfo(Parcel source) {
        // A null class loader makes readParcelable use the framework's default loader, which
        // covers framework classes such as Intent and ComponentName.
        this.intent = (Intent)source.readParcelable((ClassLoader)null);
        this.baseActivity = (ComponentName)source.readParcelable((ClassLoader)null);
        this.topActivity = (ComponentName)source.readParcelable((ClassLoader)null);
        this.runningActivityCount = source.readInt();
        this.taskId = source.readInt();
        this.behavior = source.readInt();
        // Any nonzero int reads back as true, matching the 1 or 0 written by writeToParcel.
        this.inMultiWindowMode = source.readInt() != 0;
        this.usedHomeButton = source.readInt() != 0;
        this.huaweiUltraBatteryExploiter = source.readInt() != 0;
        this.guestModeExploiter = source.readInt() != 0;
    }

    /**
     * Prints null components as "null" and leaves out the intent.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("TaskInfo [top: ")
                .append(this.topActivity != null ? this.topActivity.toString() : "null")
                .append(" base: ")
                .append(this.baseActivity != null ? this.baseActivity.toString() : "null")
                .append(" id: ")
                .append(this.taskId)
                .append(" behavior: ")
                .append(this.behavior)

                .append(" runningAct: " )
                .append( this.runningActivityCount)

                .append( " isInMultiWindowMode: " )
                .append( this.inMultiWindowMode)

                .append( " usedHomeButton: " )
                .append( this.usedHomeButton)

                .append( " mIsHuaweiUltraBatteryExploiter: " )
                .append( this.huaweiUltraBatteryExploiter)

                .append( " mIsGuestModeExploiter: " )
                .append( this.guestModeExploiter)

                .append( "]" );
        return sb.toString();
    }
}
