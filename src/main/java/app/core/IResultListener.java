/*
 * Binder interface with two one-way calls: onStarted (code 1, request id) and onResult (code 2,
 * verdict, result code and request id). Proxy writes the descriptor token and then the fields.
 * Stub's onTransact checks the token and reads the fields in the same order before calling the
 * implementation. asInterface returns the local Stub inside the process and a Proxy across
 * processes. The codes, the descriptor and the field order must match on both sides.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written binder interface that reports the start and the verdict of a DNS check.
 */
public interface IResultListener extends IInterface {

    public static abstract class Stub extends Binder implements IResultListener {

        /**
         * Client side: every call is one-way (flag 1) with no reply parcel.
         */
        static final class Proxy implements IResultListener {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onStarted(long requestId) throws RemoteException {
                // The pooled parcel is recycled in finally, also when transact throws
                // RemoteException.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IResultListener");
                    data.writeLong(requestId);
                    // Flag 1 is FLAG_ONEWAY, so the caller does not wait for the listener and
                    // passes no reply parcel.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void onResult(int verdict, int resultCode, long requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IResultListener");
                    // The write order verdict, resultCode, requestId must match the reads in
                    // onTransact. Swapping the two ints would pass silently, since both are read
                    // as int.
                    data.writeInt(verdict);
                    data.writeInt(resultCode);
                    data.writeLong(requestId);
                    this.remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

        }

        public static IResultListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.telteno.ufo.IResultListener");
            // A local Stub is used directly. Any other binder, including one in another process,
            // is wrapped in a Proxy.
            return (iInterface == null || !(iInterface instanceof IResultListener)) ? new Proxy(binder) : (IResultListener) iInterface;
        }

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it.
            attachInterface(this, "com.telteno.ufo.IResultListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Checks the token written by the proxy and throws SecurityException when it
                    // differs.
                    data.enforceInterface("com.telteno.ufo.IResultListener");
                    onStarted(data.readLong());
                    return true;
                case 2:
                    data.enforceInterface("com.telteno.ufo.IResultListener");
                    // Arguments are evaluated left to right, so the reads run int verdict, int
                    // resultCode, long requestId, matching Proxy.onResult.
                    onResult(data.readInt(), data.readInt(), data.readLong());
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query with the descriptor string.
                    reply.writeString("com.telteno.ufo.IResultListener");
                    return true;
                default:
                    // Codes this interface does not define go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onStarted(long requestId) throws RemoteException;

    void onResult(int verdict, int resultCode, long requestId) throws RemoteException;

}
