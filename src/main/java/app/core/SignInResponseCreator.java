/*
 * Rebuilds a SignInResponse from a tagged-field parcel. Field 1 is an int, field 2 a
 * ConnectionResult and field 3 a ResolveAccountResponse. Each is read when its header appears, in
 * any order, until the end position from the object header is reached.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.ResolveAccountResponse;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.SignInResponse;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }

    @Override
    public final Object createFromParcel(Parcel p) {
        // End position of this object; the loop stops here even if the parcel holds more data
        // after it.
        int validate = SafeParcelReader.validateObjectHeader(p);
        ConnectionResult connectionResult = null;
        ResolveAccountResponse resolveAccountResponse = null;
        int i = 0;
        while (p.dataPosition() < validate) {
            int readInt = p.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & readInt) {
                case 1:
                    SafeParcelReader.ॱ(p, readInt, 4);
                    i = p.readInt();
                    break;
                case 2:
                    connectionResult = SafeParcelReader.createParcelable(p, readInt, ConnectionResult.CREATOR);
                    break;
                case 3:
                    resolveAccountResponse = SafeParcelReader.createParcelable(p, readInt, ResolveAccountResponse.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(p, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, validate);
        // Fields absent from the parcel reach the constructor as 0 or null, so the int ends up 0
        // when field 1 is missing.
        return new SignInResponse(i, connectionResult, resolveAccountResponse);
    }
}
