/*
 * Binder interface for one-way log calls. Stub is the service-side base that unpacks transaction 1
 * into log. Proxy packs priority, tag and message into a parcel in the same order. asInterface
 * chooses between the local Stub and a Proxy. Both sides must agree on the descriptor string, the
 * code 1 and the field order.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written binder interface through which the scanner service passes its log lines to a client.
 */
public interface ILogger extends IInterface {

    public static abstract class Stub extends Binder implements ILogger {

        /**
         * Client side: every call is one-way (flag 1) with no reply parcel.
         */
        static final class Proxy implements ILogger {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void log(int priority, String tag, String message) throws RemoteException {
                // The parcel comes from the pool and is recycled in finally, also when transact
                // throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.ILogger");
                    data.writeInt(priority);
                    data.writeString(tag);
                    data.writeString(message);
                    // Flag 1 is FLAG_ONEWAY: transact returns without waiting for the service, so
                    // no reply parcel is passed and a failure inside the remote log is not seen
                    // here.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

        }

        public static ILogger asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process, queryLocalInterface returns the Stub itself and calls skip
            // parceling. Across processes it returns null, and a Proxy wraps the binder.
            IInterface iInterface = binder.queryLocalInterface("com.telteno.ufo.ILogger");
            return (iInterface == null || !(iInterface instanceof ILogger)) ? new Proxy(binder) : (ILogger) iInterface;
        }

        public Stub() {
            // Registers this object under the descriptor, so that queryLocalInterface in the same
            // process finds it.
            attachInterface(this, "com.telteno.ufo.ILogger");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Checks the token written by writeInterfaceToken and throws SecurityException
                    // on a mismatch.
                    data.enforceInterface("com.telteno.ufo.ILogger");
                    // Arguments are evaluated left to right, so the reads follow the write order
                    // of Proxy.log: an int, then two strings.
                    log(data.readInt(), data.readString(), data.readString());
                    return true;
                // Answers a descriptor query by writing the descriptor to the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.telteno.ufo.ILogger");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void log(int priority, String tag, String message) throws RemoteException;

}
