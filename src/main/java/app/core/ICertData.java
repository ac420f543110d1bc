/*
 * Binder interface with two calls: ॱ() returns a RemoteObjectWrapper and ˎ() returns an int. The
 * Stub maps transaction code 1 to ॱ() and code 2 to ˎ() and writes each result into the reply.
 * Proxy2 sends empty requests with the same codes and reads the result back. Both sides must keep
 * these codes and the reply layout in step.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICertData extends IInterface {
    RemoteObjectWrapper ॱ() throws RemoteException;

    int ˎ() throws RemoteException;

    public static abstract class Stub extends BinderStub implements ICertData {
        public Stub() {
            super("com.google.android.gms.common.internal.ICertData");
        }

        public static ICertData asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
            // Returns the local implementation when the binder lives in this process, which avoids
            // parcel round trips; otherwise wraps the binder in a Proxy2.
            if (queryLocalInterface instanceof ICertData) {
                return (ICertData) queryLocalInterface;
            }
            return new Proxy2(iBinder);
        }

        @Override
        public boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            RemoteObjectWrapper certificate;
            switch (i) {
                case 1:
                    certificate = ॱ();
                    parcel2.writeNoException();
                    // The wrapper travels as a strong binder, which the proxy turns back into a
                    // RemoteObjectWrapper with asInterface.
                    ParcelUtil.writeStrongInterface(parcel2, certificate);
                    return true;
                case 2:
                    int version = ˎ();
                    parcel2.writeNoException();
                    parcel2.writeInt(version);
                    return true;
                // Any other code returns false, leaving the transaction unhandled here.
                default:
                    return false;
            }
        }

        public static final class Proxy2 extends BinderProxy implements ICertData {
            Proxy2(IBinder binder) {
                super(binder, "com.google.android.gms.common.internal.ICertData");
            }

            @Override
            public final int ˎ() throws RemoteException {
                // Code 2 must match the case that calls ˎ() in dispatchTransaction, and the
                // reply's only value is the int written there.
                Parcel reply = transactForReply(2, obtainParcel());
                int readInt = reply.readInt();
                reply.recycle();
                return readInt;
            }

            @Override
            public final RemoteObjectWrapper ॱ() throws RemoteException {
                Parcel reply = transactForReply(1, obtainParcel());
                RemoteObjectWrapper wrapper = RemoteObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                reply.recycle();
                return wrapper;
            }
        }
    }
}
