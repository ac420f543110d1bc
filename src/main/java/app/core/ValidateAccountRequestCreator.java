/*
 * Rebuilds a ValidateAccountRequest from a safe parcel that holds one int field with id 1. Other
 * field ids are skipped, and if field 1 is missing the value stays 0.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ValidateAccountRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ValidateAccountRequestCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int n) {
        return new ValidateAccountRequest[n];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int header;
        int end = SafeParcelReader.ॱ(parcel);
        int intField1 = 0;
        while (parcel.dataPosition() < end) {
            header = parcel.readInt();
            // The low 16 bits of each header give the field id; for example, header 0x00040001
            // selects field 1, whose int is read next.
            switch (0xFFFF & header) {
                default:
                    // Unknown field: its size is packed in the header or, if marked, follows it as an int.
                    parcel.setDataPosition((((0xFFFF0000 & header) != -65536) ? (65535 & header >> 16) : parcel.readInt()) + parcel.dataPosition());
                    break;
                case 1:
                    SafeParcelReader.ॱ(parcel, header, 4);
                    intField1 = parcel.readInt();
                    break;
            }
        }
        SafeParcelReader.ˋॱ(parcel, end);
        return new ValidateAccountRequest(intField1);
    }
}
