/*
 * Binder interface through which a client hands the update service its IExtUpdateCallback. Stub,
 * implemented inside ExtUpdateService, unpacks the callback binder and calls registerCallback.
 * Proxy packs the callback on the caller's side and sends it as a one-way call, so the caller
 * never waits for registration to finish.
 */
package com.telteno.ms.updater;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExtUpdateManager extends IInterface {
	public static abstract class Stub extends Binder implements IExtUpdateManager {

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Unlike the callback stub, this stub supplies asBinder itself and returns the local
		 * object.
		 */
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
								  int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback: {
					data.enforceInterface(DESCRIPTOR);
					// asInterface turns a null binder into a null callback, so registerCallback
					// may receive null.
					IExtUpdateCallback callback = IExtUpdateCallback.Stub
							.asInterface(data.readStrongBinder());
					this.registerCallback(callback);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Sends the calls through the remote binder it is given.
		 */
		static class Proxy implements IExtUpdateManager {
			private IBinder binder;

			Proxy(IBinder obj) {
				this.binder = obj;
			}

			@Override
			public final void registerCallback(IExtUpdateCallback callback)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null callback travels as a null binder instead of failing here.
					data.writeStrongBinder((callback != null) ? callback
							.asBinder() : null);
					binder.transact(Stub.TRANSACTION_registerCallback,
							data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}
		}
	}

	public void registerCallback(IExtUpdateCallback callback)
			throws RemoteException;

	public static final java.lang.String DESCRIPTOR = "com.telteno.ms.updater.IExtUpdateManager";
	/**
	 * Both sides must use this same code, which is the first user transaction number.
	 */
	static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
}
