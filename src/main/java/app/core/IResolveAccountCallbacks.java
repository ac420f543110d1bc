/*
 * Binder interface with a single one-way callback that delivers a ResolveAccountResponse. Proxy2
 * writes the response and sends it with code 2 without waiting for a reply. The Stub accepts only
 * code 2, reads the response with its CREATOR and passes it to ˎ.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.ResolveAccountResponse;

public interface IResolveAccountCallbacks extends IInterface {
    void ˎ(ResolveAccountResponse resolveAccountResponse) throws RemoteException;

    public static abstract class Stub extends BinderStub implements IResolveAccountCallbacks {
        public Stub() {
            super("com.google.android.gms.common.internal.IResolveAccountCallbacks");
        }

        @Override
        public boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Any code other than 2 is rejected before reading, so the parcel is left untouched.
            if (i != 2) {
                return false;
            }
            ˎ(ParcelUtil.readParcelable(parcel, ResolveAccountResponse.CREATOR));
            parcel2.writeNoException();
            return true;
        }

        public static final class Proxy2 extends BinderProxy implements IResolveAccountCallbacks {
            public Proxy2(IBinder binder) {
                super(binder, "com.google.android.gms.common.internal.IResolveAccountCallbacks");
            }

            @Override
            public final void ˎ(ResolveAccountResponse resolveAccountResponse) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelUtil.writeParcelable(data, resolveAccountResponse);
                transactNoReply(2, data);
            }
        }
    }
}
