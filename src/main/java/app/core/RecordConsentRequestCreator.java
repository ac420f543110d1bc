/*
 * Rebuilds a RecordConsentRequest from a parcel laid out as a sequence of tagged fields.
 * createFromParcel reads field headers until it reaches the end position taken from the object
 * header. It stores an int, an Account, a Scope array and a String according to field id, then
 * passes them to the constructor. Any field that never appears keeps its 0 or null default.
 */
package app.core;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.RecordConsentRequest;

public final class RecordConsentRequestCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new RecordConsentRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel p) {
        // The returned end position bounds the loop, and ensureAtEnd checks it again afterwards.
        int validate = SafeParcelReader.validateObjectHeader(p);
        int i = 0;
        Account account = null;
        Scope[] scopeArr = null;
        String str = null;
        while (p.dataPosition() < validate) {
            int readInt = p.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & readInt) {
                case 1:
                    SafeParcelReader.ॱ(p, readInt, 4);
                    i = p.readInt();
                    break;
                case 2:
                    account = SafeParcelReader.createParcelable(p, readInt, Account.CREATOR);
                    break;
                case 3:
                    scopeArr = SafeParcelReader.createTypedArray(p, readInt, Scope.CREATOR);
                    break;
                case 4:
                    str = SafeParcelReader.createString(p, readInt);
                    break;
                default:
                    // Unrecognised ids are skipped rather than rejected, so extra fields do not
                    // stop the read.
                    SafeParcelReader.skipUnknownField(p, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, validate);
        return new RecordConsentRequest(i, account, scopeArr, str);
    }
}
