/*
 * Single-method binder interface that carries state changes from the monitoring code to a
 * registered listener. Stub turns transaction 1 into onStateChanged(oldState, newState). Proxy
 * sends the call one-way with no reply parcel, so the sender never waits for the listener or sees
 * an exception thrown in the listener's code.
 */
package com.telteno.ms.browserhistory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ISafeBrowsingServiceCallback extends IInterface
{
    public abstract void onStateChanged(int oldState, int newState)
            throws RemoteException;

    public static abstract class Stub extends Binder
            implements ISafeBrowsingServiceCallback
    {
        static final int TRANSACTION_onStateChanged = 1;

        public Stub()
        {
            attachInterface(this, "com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback");
        }

        /**
         * Same lookup as ISafeBrowsingService: null for null, the local object in-process,
         * otherwise a Proxy.
         */
        public static ISafeBrowsingServiceCallback asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback");
            if ((iin != null) && ((iin instanceof ISafeBrowsingServiceCallback))) {
                return (ISafeBrowsingServiceCallback)iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case TRANSACTION_onStateChanged:
                    data.enforceInterface("com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback");
                    // The two ints are read in the order Proxy writes them, old state first; no
                    // reply is written because the call is one-way.
                    onStateChanged(data.readInt(), data.readInt());
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback");
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy
                implements ISafeBrowsingServiceCallback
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

            public final void onStateChanged(int oldState, int newState)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback");
                    data.writeInt(oldState);
                    data.writeInt(newState);
                    // FLAG_ONEWAY returns once the call is queued, which keeps a slow listener
                    // from stalling the broadcast loop in BrowserHistory.
                    this.remote.transact(TRANSACTION_onStateChanged, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }
        }
    }
}
