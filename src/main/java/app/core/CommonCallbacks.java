/*
 * Defines a binder callback interface that carries one status int. The proxy sends it as one-way
 * transaction 1, and the stub decodes transaction 1 and calls onStatus. Both sides use the same
 * descriptor string.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CommonCallbacks extends IInterface {
    void onStatus(int status) throws RemoteException;

    public abstract static class CommonCallbacksStub extends BinderStub implements CommonCallbacks {

        public static final class CommonCallbacksProxy extends BinderProxy implements CommonCallbacks {
            CommonCallbacksProxy(IBinder binder) {
                super(binder, "com.google.android.gms.common.internal.service.ICommonCallbacks");
            }

            @Override
            public final void onStatus(int statusCode) throws RemoteException {
                Parcel obtainParcel = obtainParcel();
                obtainParcel.writeInt(statusCode);
                // Because the transaction is one-way, the sender does not wait for the receiver to
                // run onStatus.
                transactOneWay(1, obtainParcel);
            }
        }

        public CommonCallbacksStub() {
            super("com.google.android.gms.common.internal.service.ICommonCallbacks");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Returning false for any other code reports the transaction as not handled.
            if (code != 1) {
                return false;
            }
            onStatus(data.readInt());
            reply.writeNoException();
            return true;
        }
    }
}
