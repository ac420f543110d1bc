/*
 * Binder interface for one-way callbacks. ˏ carries an int, a binder and a Bundle; ॱ carries an
 * int and a Bundle; ˊ carries an int, a binder and a ConnectionInfo. The Stub reads the arguments
 * in write order and calls the matching method for codes 1, 2 and 3, and Proxy2 writes them in
 * that same order. Proxy2 sends through transactNoReply, so callers get no result back.
 */
package app.core;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.ConnectionInfo;

public interface IGmsCallbacks extends IInterface {
    void ˊ(int i, IBinder iBinder, ConnectionInfo connectionInfo) throws RemoteException;

    void ˏ(int i, IBinder iBinder, Bundle bundle) throws RemoteException;

    void ॱ(int i, Bundle bundle) throws RemoteException;

    public static abstract class Stub extends BinderStub implements IGmsCallbacks {
        public Stub() {
            super("com.google.android.gms.common.internal.IGmsCallbacks");
        }

        @Override
        public boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Each case must read fields in exactly the order Proxy2 writes them; for code 1 that
            // is the int, then the binder, then the Bundle.
            switch (i) {
                case 1:
                    ˏ(parcel.readInt(), parcel.readStrongBinder(), ParcelUtil.readParcelable(parcel, Bundle.CREATOR));
                    break;
                case 2:
                    ॱ(parcel.readInt(), ParcelUtil.readParcelable(parcel, Bundle.CREATOR));
                    break;
                case 3:
                    ˊ(parcel.readInt(), parcel.readStrongBinder(), ParcelUtil.readParcelable(parcel, ConnectionInfo.CREATOR));
                    break;
                default:
                    return false;
            }
            // All three handled codes share one success path, so the no-exception marker is
            // written only after the method returns; unknown codes return false before reaching
            // it.
            parcel2.writeNoException();
            return true;
        }

        public static final class Proxy2 extends BinderProxy implements IGmsCallbacks {
            Proxy2(IBinder binder) {
                super(binder, "com.google.android.gms.common.internal.IGmsCallbacks");
            }

            @Override
            public final void ˊ(int i, IBinder iBinder, ConnectionInfo connectionInfo) throws RemoteException {
                Parcel data = obtainParcel();
                data.writeInt(i);
                data.writeStrongBinder(iBinder);
                ParcelUtil.writeParcelable(data, connectionInfo);
                // Code 3 pairs with the ˊ case in dispatchTransaction.
                transactNoReply(3, data);
            }

            @Override
            public final void ˏ(int i, IBinder iBinder, Bundle bundle) throws RemoteException {
                Parcel data = obtainParcel();
                data.writeInt(i);
                data.writeStrongBinder(iBinder);
                ParcelUtil.writeParcelable(data, bundle);
                transactNoReply(1, data);
            }

            @Override
            public final void ॱ(int i, Bundle bundle) throws RemoteException {
                Parcel data = obtainParcel();
                data.writeInt(i);
                ParcelUtil.writeParcelable(data, bundle);
                transactNoReply(2, data);
            }
        }
    }
}
