/*
 * Binder interface with three one-way calls that report removals: onRemovalFinished (code 1, no
 * fields), onFileRemoved (code 2, path and result) and onRemovalCount (code 3, count). Proxy
 * writes the descriptor token and then the fields. Stub's onTransact checks the token, reads the
 * fields in the same order and calls the implementation. asInterface returns the local Stub in the
 * process and a Proxy across processes. One-way calls through one binder arrive in the order they
 * were sent, so a count sent before the per-file reports is seen before them.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written binder interface that reports the progress of file and package removals.
 */
public interface IScanObserver extends IInterface {

    public static abstract class Stub extends Binder implements IScanObserver {

        /**
         * Client side: every call is one-way (flag 1) with no reply parcel.
         */
        static final class Proxy implements IScanObserver {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onRemovalFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                // The pooled parcel is recycled in finally even if transact throws.
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IScanObserver");
                    // Only the token is sent. FLAG_ONEWAY (1) means the caller gets no reply and
                    // does not wait.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void onFileRemoved(String path, int result) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IScanObserver");
                    // A null path survives the trip, because writeString and readString carry null
                    // through.
                    data.writeString(path);
                    data.writeInt(result);
                    // Code 2 and the order path, then result, must match the reads in onTransact.
                    this.remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void onRemovalCount(int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IScanObserver");
                    data.writeInt(count);
                    // Code 3 with a single int. The code numbers are independent of the method
                    // order in the interface.
                    this.remote.transact(3, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

        }

        public static IScanObserver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.telteno.ufo.IScanObserver");
            // A local Stub is used directly. Any other binder is wrapped in a Proxy.
            return (iInterface == null || !(iInterface instanceof IScanObserver)) ? new Proxy(binder) : (IScanObserver) iInterface;
        }

        public Stub() {
            // Registers this object under the descriptor, so that queryLocalInterface finds it in
            // the same process.
            attachInterface(this, "com.telteno.ufo.IScanObserver");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Checks the proxy's token and throws SecurityException on a mismatch. Every
                    // case repeats this before reading.
                    data.enforceInterface("com.telteno.ufo.IScanObserver");
                    onRemovalFinished();
                    return true;
                case 2:
                    data.enforceInterface("com.telteno.ufo.IScanObserver");
                    // Arguments are evaluated left to right: the string is read before the int, as
                    // the proxy wrote them.
                    onFileRemoved(data.readString(), data.readInt());
                    return true;
                case 3:
                    data.enforceInterface("com.telteno.ufo.IScanObserver");
                    onRemovalCount(data.readInt());
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query with the descriptor string.
                    reply.writeString("com.telteno.ufo.IScanObserver");
                    return true;
                default:
                    // Undefined codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onRemovalFinished() throws RemoteException;

    void onFileRemoved(String path, int result) throws RemoteException;

    void onRemovalCount(int count) throws RemoteException;

}
