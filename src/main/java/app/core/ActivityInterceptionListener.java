/*
 * Defines a Binder IPC contract for three callbacks that each take one argument: an activity was
 * launched, a package was killed, or a task was intercepted. On the receiving side,
 * ListenerStub.onTransact checks the interface token, unmarshals the argument and dispatches to
 * the matching abstract method. On the calling side, asInterface returns the local object when the
 * binder lives in this process, and otherwise a ListenerProxy that marshals the argument and waits
 * on transact. Both ends must agree on DESCRIPTOR, the transaction codes and the argument layout.
 * For TaskInfo that layout is an int presence flag (1 or 0), followed by the parcelled object when
 * present.
 */
package app.core;

import android.os.IBinder;

public interface ActivityInterceptionListener extends android.os.IInterface {
	
	abstract static class ListenerStub extends android.os.Binder implements ActivityInterceptionListener {
		/** Construct the stub at attach it to the interface. */
		public ListenerStub() {
			// attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in
			// asInterface finds it within the same process and no proxy is built.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into an ActivityInterceptionListener interface,
		 * generating a proxy if needed.
		 */
		public static ActivityInterceptionListener asInterface(android.os.IBinder binder) {
			if ((binder == null)) {
				return null;
			}
			// A binder from this process yields the stub itself; a remote binder returns null
			// here, which leads to a new proxy below.
			android.os.IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			if (((iface != null) && (iface instanceof ActivityInterceptionListener))) {
				return ((ActivityInterceptionListener) iface);
			}
			return new ListenerProxy(binder);
		}
		
		@Override
		public android.os.IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
		throws android.os.RemoteException {
			switch (code) {
				// INTERFACE_TRANSACTION is the framework's descriptor query; replying with
				// DESCRIPTOR lets callers check which interface this binder implements.
				case INTERFACE_TRANSACTION : {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onActivityLaunched : {
					// enforceInterface checks the token the proxy wrote with writeInterfaceToken,
					// so a mismatched caller fails here instead of reading misaligned data.
					data.enforceInterface(DESCRIPTOR);
					com.telteno.activitymonitor.TaskInfo _arg0;
					// Mirrors the proxy's presence flag: nonzero means a TaskInfo follows, and
					// zero delivers null to the callback.
					if ((0 != data.readInt())) {
						_arg0 = com.telteno.activitymonitor.TaskInfo.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					this.onActivityLaunched(_arg0);
					// Writes the normal reply header, so the proxy's readException returns without
					// throwing.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onPackageKilled : {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					this.onPackageKilled(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onTaskIntercepted : {
					data.enforceInterface(DESCRIPTOR);
					com.telteno.activitymonitor.TaskInfo _arg0;
					if ((0 != data.readInt())) {
						_arg0 = com.telteno.activitymonitor.TaskInfo.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					this.onTaskIntercepted(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled above go to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		static final class ListenerProxy implements ActivityInterceptionListener {
			/**
			 * Every call goes through this binder, and asBinder returns it so the proxy can be
			 * handed on.
			 */
			private android.os.IBinder remote;
			
			ListenerProxy(android.os.IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public android.os.IBinder asBinder() {
				return remote;
			}
			
			@Override
			public void onActivityLaunched(com.telteno.activitymonitor.TaskInfo task) throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				// Both parcels come from the pool; the finally block returns them even when
				// transact or readException throws.
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ((task != null)) {
						data.writeInt(1);
						task.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Flags 0 make the call synchronous: this thread waits until the stub's
					// onTransact has run and replied.
					remote.transact(TRANSACTION_onActivityLaunched, data, reply, 0);
					// Rethrows an exception the remote side wrote into the reply, so remote
					// failures surface to the caller here.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void onPackageKilled(java.lang.String packageName) throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null name is written as null and read back as null by readString on the
					// stub side.
					data.writeString(packageName);
					remote.transact(TRANSACTION_onPackageKilled, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void onTaskIntercepted(com.telteno.activitymonitor.TaskInfo task) throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ((task != null)) {
						data.writeInt(1);
						task.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_onTaskIntercepted, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
		
		/**
		 * The codes are offsets from FIRST_CALL_TRANSACTION and are shared by the proxy and the
		 * stub, so both ends must use the same numbering.
		 */
		static final int TRANSACTION_onActivityLaunched = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onPackageKilled = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onTaskIntercepted = (IBinder.FIRST_CALL_TRANSACTION + 2);
	}
	
	/**
	 * This token is written at the start of every call and checked by enforceInterface; it is also
	 * the key used by queryLocalInterface.
	 */
	public static final java.lang.String DESCRIPTOR = "com.telteno.activitymonitor.IActivityInterceptionListener";
	
	public void onActivityLaunched(com.telteno.activitymonitor.TaskInfo task) throws android.os.RemoteException;
	
	public void onPackageKilled(java.lang.String packageName) throws android.os.RemoteException;
	
	public void onTaskIntercepted(com.telteno.activitymonitor.TaskInfo task) throws android.os.RemoteException;
}
