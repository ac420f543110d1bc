/*
 * Rebuilds a ResolveAccountResponse from a safe parcel. It walks field headers up to the end
 * position and fills locals for field ids 1 to 5 in whatever order they appear. Any other id is
 * skipped, and the locals go to the constructor. Absent fields keep their defaults of 0, null or
 * false.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.ResolveAccountResponse;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResolveAccountResponseCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int n) {
        return new ResolveAccountResponse[n];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        IBinder iBinder = null;
        ConnectionResult connectionResult = null;
        boolean boolField4 = false;
        boolean boolField5 = false;
        int end = SafeParcelReader.ॱ(parcel);
        int intField1 = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The field id is the low 16 bits of the header, so 0x00040004 selects field 4. Id 1
            // is an int, 2 a binder, 3 a ConnectionResult built with its CREATOR, and 4 and 5 are
            // booleans stored as ints where any nonzero value means true.
            switch (0xFFFF & header) {
                case 1:
                    SafeParcelReader.ॱ(parcel, header, 4);
                    intField1 = parcel.readInt();
                    // Each known case ends with continue, so the skip step below the switch runs
                    // only for unmatched ids.
                    continue;
                case 2:
                    iBinder = SafeParcelReader.ʽ(parcel, header);
                    continue;
                case 3:
                    connectionResult = SafeParcelReader.ˋ(parcel, header, ConnectionResult.CREATOR);
                    continue;
                case 4:
                    SafeParcelReader.ॱ(parcel, header, 4);
                    boolField4 = (parcel.readInt() != 0);
                    continue;
                case 5:
                    SafeParcelReader.ॱ(parcel, header, 4);
                    boolField5 = (parcel.readInt() != 0);
                    continue;
            }
            // Unknown field: its size is packed in the header or, if marked, follows it as an int.
            parcel.setDataPosition((((0xFFFF0000 & header) != -65536) ? (65535 & header >> 16) : parcel
                    .readInt()) + parcel.dataPosition());
        }
        SafeParcelReader.ˋॱ(parcel, end);
        return new ResolveAccountResponse(intField1, iBinder, connectionResult, boolField4, boolField5);
    }
}
