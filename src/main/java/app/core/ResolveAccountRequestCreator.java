/*
 * Rebuilds a ResolveAccountRequest from a parcel in the safe-parcel layout. A header read first
 * gives the end position, and each field then starts with an int whose low 16 bits are the field
 * id. Ids 1 and 3 are ints, 2 is an Account and 4 is a GoogleSignInAccount; other ids are skipped.
 * Missing fields keep their defaults of 0 or null.
 */
package app.core;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResolveAccountRequestCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new ResolveAccountRequest[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.ॱ(parcel);
        int i = 0;
        Account account = null;
        int i2 = 0;
        GoogleSignInAccount googleSignInAccount = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 1:
                    SafeParcelReader.ॱ(parcel, readInt, 4);
                    i2 = parcel.readInt();
                    break;
                case 2:
                    account = SafeParcelReader.ˋ(parcel, readInt, Account.CREATOR);
                    break;
                case 3:
                    SafeParcelReader.ॱ(parcel, readInt, 4);
                    i = parcel.readInt();
                    break;
                case 4:
                    googleSignInAccount = SafeParcelReader.ˋ(parcel, readInt, GoogleSignInAccount.CREATOR);
                    break;
                default:
                    // Skip an unknown field: its size is in the header or in the following int.
                    int readInt2;
                    // When the high 16 bits are all ones, the size follows as its own int;
                    // otherwise the high 16 bits are the size, so a header of 0x00080007 gives
                    // field 7 with 8 bytes to skip.
                    if ((readInt & -65536) != -65536) {
                        readInt2 = (readInt >> 16) & 65535;
                    } else {
                        readInt2 = parcel.readInt();
                    }
                    parcel.setDataPosition(readInt2 + parcel.dataPosition());
                    break;
            }
        }
        SafeParcelReader.ˋॱ(parcel, end);
        // Field 1 becomes the first constructor argument and field 3 the third, so i2 and i are
        // not in id order.
        return new ResolveAccountRequest(i2, account, i, googleSignInAccount);
    }
}
