/*
 * Defines a Binder callback through which a scan reports its progress across processes. Proxy
 * flattens each call into a Parcel and transacts it on a remote binder, and Stub.onTransact reads
 * it back and invokes the same method on the local implementation. Both sides depend on the shared
 * descriptor string, on one transaction code per method (1 to 7) and on writing and reading
 * arguments in the same order. asInterface chooses between the local object and a Proxy, so
 * callers never construct either directly.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telteno.ufo.Infection;

public interface IScanCallback extends IInterface {

    /**
     * Subclasses implement the seven callbacks. The constructor registers this object under the
     * descriptor, which is what lets asInterface in the same process hand back the object itself.
     */
    public static abstract class Stub extends Binder implements IScanCallback {

        static final class Proxy implements IScanCallback {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            /**
             * Each Proxy method writes the descriptor token and then its arguments in parameter
             * order. It transacts with flag 1 (IBinder.FLAG_ONEWAY) and a null reply parcel, so
             * the caller does not wait for the receiver. The data parcel is recycled in finally,
             * even when transact throws.
             */
            @Override
            public final void onScanStarted(int startId, long timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
                    data.writeInt(startId);
                    data.writeLong(timestamp);
                    // Code 1 pairs with case 1 in onTransact; changing a code here without
                    // changing the switch delivers the data to a different callback.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void onScanFinished(int startId, long timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
                    data.writeInt(startId);
                    data.writeLong(timestamp);
                    this.remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void onPathResult(String s, int i, long l) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
                    obtain.writeString(s);
                    obtain.writeInt(i);
                    obtain.writeLong(l);
                    this.remote.transact(3, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public final void onPathStarted(String path, long scanId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
                    data.writeString(path);
                    data.writeLong(scanId);
                    this.remote.transact(4, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void onInfectionFound(Infection infection, long scanId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
                    // A presence int precedes the object: 1 followed by the flattened Infection,
                    // or 0 alone for null. Case 5 reads this int first, so the trailing scanId
                    // long is found at the right position in both cases.
                    if (infection != null) {
                        data.writeInt(1);
                        infection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeLong(scanId);
                    this.remote.transact(5, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void onPathError(String path, int errorCode, long scanId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
                    data.writeString(path);
                    data.writeInt(errorCode);
                    data.writeLong(scanId);
                    this.remote.transact(6, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void onCountUpdate(int count, int total, long scanId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
                    data.writeInt(count);
                    data.writeInt(total);
                    data.writeLong(scanId);
                    this.remote.transact(7, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * A null binder yields null. When queryLocalInterface finds an IScanCallback, the binder
         * lives in this process and calls go straight to it; otherwise the binder is wrapped in a
         * Proxy that marshals every call.
         */
        public static IScanCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.telteno.ufo.IScanStatusCallback");
            return (iInterface == null || !(iInterface instanceof IScanCallback)) ? new Proxy(binder) : (IScanCallback) iInterface;
        }

        public Stub() {
            attachInterface(this, "com.telteno.ufo.IScanStatusCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs for each incoming transaction. Every case first calls enforceInterface, which
         * throws if the parcel carries a different descriptor, then reads the arguments in exactly
         * the order Proxy wrote them and returns true to mark the code handled. Reordering the
         * reads or the writes on either side swaps or corrupts values.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
                    onScanStarted(data.readInt(), data.readLong());
                    return true;
                case 2:
                    data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
                    onScanFinished(data.readInt(), data.readLong());
                    return true;
                case 3:
                    data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
                    onPathResult(data.readString(), data.readInt(), data.readLong());
                    return true;
                case 4:
                    data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
                    onPathStarted(data.readString(), data.readLong());
                    return true;
                case 5:
                    data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
                    onInfectionFound(data.readInt() != 0 ? Infection.CREATOR.createFromParcel(data) : null, data.readLong());
                    return true;
                case 6:
                    data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
                    onPathError(data.readString(), data.readInt(), data.readLong());
                    return true;
                case 7:
                    data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
                    onCountUpdate(data.readInt(), data.readInt(), data.readLong());
                    return true;
                // Answers the framework's descriptor query by writing the descriptor string into
                // the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.telteno.ufo.IScanStatusCallback");
                    return true;
                default:
                    // Codes without a case go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Values pass through unchanged in this order; Proxy names them count, total and scanId.
     */
    void onCountUpdate(int i, int i2, long j) throws RemoteException;

    void onInfectionFound(Infection infection, long j) throws RemoteException;

    void onPathError(String str, int i, long j) throws RemoteException;

    void onPathResult(String str, int i, long j) throws RemoteException;

    void onPathStarted(String str, long j) throws RemoteException;

    void onScanFinished(int i, long j) throws RemoteException;

    void onScanStarted(int i, long j) throws RemoteException;
}
