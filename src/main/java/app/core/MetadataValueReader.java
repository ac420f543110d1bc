/*
 * Carries one promotion message as immutable public fields that the constructor sets once. There
 * is no logic here, so any check of the dates, count, type or version happens in the code that
 * reads these fields.
 */
package app.core;

import android.net.Uri;
import android.text.format.Time;

import java.util.Date;

/**
 * One promotion message as FsmsUpdateInformation reads it from the stored promotion messaging
 * data: its text, the address it opens, the days it runs, the time of day it is shown, the count
 * of days between two showings, its type and the version of the messaging data.
 */
public final class MetadataValueReader {
    public final String name;
    public final Uri uri;
    public final Date startDate;
    public final Date endDate;
    public final Time time;
    public final int count;
    public final int type;
    public final int version;

    /**
     * Stores every argument as given, nulls included, with parameters in the same order as the
     * fields.
     */
    public MetadataValueReader(String name, Uri uri, Date startDate, Date endDate, Time time, int count, int type,
            int version) {
        this.name = name;
        this.uri = uri;
        this.startDate = startDate;
        this.endDate = endDate;
        this.time = time;
        this.count = count;
        this.type = type;
        this.version = version;
    }
}
