/*
 * Binder interface, in the standard AIDL layout, through which clients list installed browser
 * packages and add or remove ISafeBrowsingServiceCallback listeners. Stub decodes an incoming
 * transaction by its code and calls the implementing methods. Proxy, which asInterface returns for
 * a binder from another process, writes the interface token and arguments into a Parcel and calls
 * transact with the matching code. Both sides must agree on the descriptor string and on codes 1
 * to 3, since enforceInterface rejects a call whose token does not match.
 */
package com.telteno.ms.browserhistory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract interface ISafeBrowsingService extends IInterface
{
    public abstract void registerCallback(ISafeBrowsingServiceCallback callback) throws RemoteException;

    public abstract void unregisterCallback(ISafeBrowsingServiceCallback callback) throws RemoteException;

    public abstract List<String> getPackages() throws RemoteException;

    public static abstract class Stub extends Binder implements ISafeBrowsingService
    {
        /**
         * Proxy sends these as literals 1, 2 and 3, so changing a code here means changing the
         * matching transact call too.
         */
        static final int TRANSACTION_getPackages = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;

        public Stub()
        {
            // Attaching the descriptor lets queryLocalInterface in the same process return this
            // object, so local callers skip parceling.
            attachInterface(this, "com.telteno.ms.browserhistory.ISafeBrowsingService");
        }

        /**
         * A null binder gives null; a binder from this process gives the local object cast
         * directly; any other binder is wrapped in a Proxy.
         */
        public static ISafeBrowsingService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.telteno.ms.browserhistory.ISafeBrowsingService");
            if ((iin != null) && ((iin instanceof ISafeBrowsingService))) {
                return (ISafeBrowsingService)iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each known code checks the token, calls the method and writes the no-exception header
         * before any result; INTERFACE_TRANSACTION returns the descriptor without a token check,
         * and unknown codes go to Binder.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case TRANSACTION_getPackages:
                    data.enforceInterface("com.telteno.ms.browserhistory.ISafeBrowsingService");
                    List<String> result = getPackages();
                    reply.writeNoException();
                    reply.writeStringList(result);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface("com.telteno.ms.browserhistory.ISafeBrowsingService");
                    // A null binder in the parcel reaches registerCallback as a null callback.
                    registerCallback(ISafeBrowsingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface("com.telteno.ms.browserhistory.ISafeBrowsingService");
                    unregisterCallback(ISafeBrowsingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.telteno.ms.browserhistory.ISafeBrowsingService");
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy
                implements ISafeBrowsingService
        {
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            public IBinder asBinder()
            {
                return this.remote;
            }

            public final List<String> getPackages() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.telteno.ms.browserhistory.ISafeBrowsingService");
                    // Flag 0 makes the call synchronous, so it blocks until the service writes its
                    // reply.
                    this.remote.transact(1, data, reply, 0);
                    // readException must come first: it throws any exception the service wrote,
                    // and only then is the list read.
                    reply.readException();
                    // Pairs with writeStringList in onTransact; a null list written there comes
                    // back as null.
                    List<String> result = reply.createStringArrayList();
                    return result;
                }
                finally
                {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void registerCallback(ISafeBrowsingServiceCallback callback)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.telteno.ms.browserhistory.ISafeBrowsingService");
                    // A null callback is sent as a null binder instead of failing here.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void unregisterCallback(ISafeBrowsingServiceCallback callback)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.telteno.ms.browserhistory.ISafeBrowsingService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
