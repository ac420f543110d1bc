/*
 * Binder interface for one one-way call, onError(int), used by the update service to report to a
 * remote client. The receiver extends Stub, which decodes incoming transactions, while the sender
 * uses Proxy to encode the int under the same descriptor and transaction code. Stub leaves
 * asBinder to its concrete subclasses.
 */
package com.telteno.ms.updater;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExtUpdateCallback extends IInterface {
	public static abstract class Stub extends Binder implements IExtUpdateCallback {

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null gives null. An object in the same process is returned as it is, and otherwise calls
		 * go through a new Proxy.
		 */
		public static IExtUpdateCallback asInterface(
				IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
			if (iInterface != null && iInterface instanceof IExtUpdateCallback) {
				return (IExtUpdateCallback) iInterface;
			}
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
								  int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onError: {
					// Rejects any parcel that does not begin with this descriptor's token, which
					// Proxy writes first.
					data.enforceInterface(DESCRIPTOR);
					int progressCode = data.readInt();
					this.onError(progressCode);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		static class Proxy implements IExtUpdateCallback {
			private IBinder binder;

			Proxy(IBinder obj) {
				this.binder = obj;
			}

			@Override
			public final IBinder asBinder() {
				return binder;
			}

			@Override
			public final void onError(int progressCode) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(progressCode);
					// FLAG_ONEWAY with no reply parcel returns without waiting for the receiver to
					// run onError.
					binder.transact(Stub.TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}

	public void onError(int progressCode) throws RemoteException;

	public static final java.lang.String DESCRIPTOR = "com.telteno.ms.updater.IExtUpdateCallback";
	static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 0);
}
