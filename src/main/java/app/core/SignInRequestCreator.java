/*
 * Rebuilds a SignInRequest from a tagged-field parcel. It loops over field headers up to the end
 * position from the object header, keeps the int in field 1 and the ResolveAccountRequest in field
 * 2, and skips any other id.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.SignInRequest;

public final class SignInRequestCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new SignInRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel p) {
        int validate = SafeParcelReader.validateObjectHeader(p);
        int i = 0;
        ResolveAccountRequest resolveAccountRequest = null;
        while (p.dataPosition() < validate) {
            int readInt = p.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & readInt) {
                case 1:
                    SafeParcelReader.ॱ(p, readInt, 4);
                    i = p.readInt();
                    break;
                case 2:
                    resolveAccountRequest = SafeParcelReader.createParcelable(p, readInt, ResolveAccountRequest.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(p, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, validate);
        // A parcel with neither field yields a request built from 0 and null; ensureAtEnd above
        // has already checked that reading stopped at the object's end.
        return new SignInRequest(i, resolveAccountRequest);
    }
}
