/*
 * Binder interface that lets another process ask whether any notification type is switched off. On
 * the caller's side, Proxy writes the interface token, sends transaction code 1 and reads the
 * boolean back as an int. On the service's side, Stub.onTransact checks the token, calls the local
 * implementation and writes the result.
 */
package com.telteno.ms.settings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IApplicationSettings extends IInterface {
    public boolean hasDisabledNotifications() throws RemoteException;
    abstract class Stub extends Binder implements IApplicationSettings {
        static class Proxy implements IApplicationSettings {
            private IBinder remote;
            Proxy(IBinder obj) {
                remote = obj;
            }
            public IBinder asBinder() {
                return remote;
            }
            /**
             * Flags 0 make the call wait for the reply, and readException rethrows an exception
             * raised by the service.
             */
            public final boolean hasDisabledNotifications() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telteno.ms.settings.IApplicationSettings");
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.telteno.ms.settings.IApplicationSettings");
        }

        /**
         * Within the same process this returns the local Stub directly, so no parcels are used.
         */
        public static IApplicationSettings asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.telteno.ms.settings.IApplicationSettings");
            if (iin != null && iin instanceof IApplicationSettings) {
                return (IApplicationSettings) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Throws unless the caller wrote the same descriptor as the Proxy does.
                    data.enforceInterface("com.telteno.ms.settings.IApplicationSettings");
                    boolean _result = hasDisabledNotifications();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;

                // Answers a descriptor query with the interface name.
                case 1598968902:
                    reply.writeString("com.telteno.ms.settings.IApplicationSettings");
                    return true;

                // Codes not handled here get Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
