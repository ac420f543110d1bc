/*
 * Binder interface in the standard AIDL shape for a one-way callback that delivers an OrspNrsTuple
 * and a string array across processes. Stub is the receiving side: it registers under the
 * interface descriptor and turns incoming transaction 1 back into a QueryNrsResponseReceived call.
 * Proxy2 is the sending side, wrapping a remote IBinder and marshalling the same call into a
 * parcel.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telteno.spapi.OrspNrsTuple;

public interface OrspNrsCallback extends IInterface {

    public static abstract class Stub extends Binder implements OrspNrsCallback {

        static final class Proxy2 implements OrspNrsCallback {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] command) throws RemoteException {
                // Layout, read back by onTransact in the same order: interface token, a 1 or 0
                // marking whether a tuple follows, the tuple's fields if present, then the string
                // array.
                Parcel param = Parcel.obtain();
                try {
                    param.writeInterfaceToken("com.telteno.spapi.IOrspNrsCallback");
                    if (tuple != null) {
                        param.writeInt(1);
                        tuple.writeToParcel(param, 0);
                    } else {
                        param.writeInt(0);
                    }
                    param.writeStringArray(command);
                    // Flag 1 is FLAG_ONEWAY, so transact doesn't wait for the receiver and no
                    // reply parcel is passed.
                    this.remote.transact(1, param, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when writing or
                    // transact throws.
                    param.recycle();
                }
            }
        }

        public Stub() {
            // attachInterface lets queryLocalInterface return this Stub itself for callers in the
            // same process.
            attachInterface(this, "com.telteno.spapi.IOrspNrsCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException if the sender's token differs from
                    // this descriptor.
                    data.enforceInterface("com.telteno.spapi.IOrspNrsCallback");
                    QueryNrsResponseReceived(data.readInt() != 0 ? OrspNrsTuple.CREATOR.createFromParcel(data) : null, data.createStringArray());
                    return true;
                // Answers the framework's descriptor query by writing the descriptor into the
                // reply.
                case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                    reply.writeString("com.telteno.spapi.IOrspNrsCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void QueryNrsResponseReceived(OrspNrsTuple orspNrsTuple, String[] strArr) throws RemoteException;
}
