/*
 * Defines a binder interface for controlling activity interception from another process:
 * registering and removing listeners, setting a mode, setting the blocking and pause flags,
 * resetting, clearing and asking whether interception is active. Stub is the receiving side:
 * onTransact checks the interface token, unpacks the arguments from the Parcel, calls the abstract
 * method and writes a no-exception header plus any boolean result as an int. Proxy is the calling
 * side: each method writes the same token and arguments in the same order, sends the matching
 * transaction code and reads the header before any result. Both sides must agree on the
 * transaction codes and argument order, so a new method needs a new code and matching code in both
 * classes.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ActivityInterceptionManager extends IInterface {
	
	public boolean addListener(ActivityInterceptionListener listener) throws RemoteException;
	
	public boolean removeListener(ActivityInterceptionListener listener) throws RemoteException;
	
	public void setMode(int activityMode) throws RemoteException;
	
	public void setBlocking(boolean blocking) throws RemoteException;
	
	public void setPaused(boolean pause) throws RemoteException;
	
	public void reset() throws RemoteException;
	
	public void clear() throws RemoteException;
	
	public boolean isActive() throws RemoteException;
	
	public abstract static class Stub extends Binder implements ActivityInterceptionManager {
		
		/**
		 * Interface token written by every Proxy call and checked by enforceInterface in each
		 * onTransact case; a parcel carrying a different token is rejected, so both sides must use
		 * this same string.
		 */
		private static final String DESCRIPTOR = "com.telteno.activitymonitor.IActivityInterceptionManager";
		
		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
			// to callers in the same process instead of going through a Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// The framework's descriptor query is answered with the token alone; no interface
			// check is made for it.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_addListener: {
				data.enforceInterface(DESCRIPTOR);
				// The listener arrives as a raw binder and is wrapped by the listener stub's
				// asInterface before reaching addListener; the boolean result travels back as 1 or
				// 0.
				boolean result = this.addListener(ActivityInterceptionListener.ListenerStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_removeListener: {
				data.enforceInterface(DESCRIPTOR);
				boolean result = this
						.removeListener(ActivityInterceptionListener.ListenerStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_setMode: {
				data.enforceInterface(DESCRIPTOR);
				int value = data.readInt();
				this.setMode(value);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setBlocking: {
				data.enforceInterface(DESCRIPTOR);
				// Any nonzero int reads as true, which matches the Proxy writing 1 or 0.
				boolean blocking = (data.readInt() != 0);
				this.setBlocking(blocking);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setPaused: {
				data.enforceInterface(DESCRIPTOR);
				boolean pause = data.readInt() != 0;
				this.setPaused(pause);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_reset: {
				data.enforceInterface(DESCRIPTOR);
				this.reset();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_clear: {
				data.enforceInterface(DESCRIPTOR);
				this.clear();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isActive: {
				data.enforceInterface(DESCRIPTOR);
				boolean result = this.isActive();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			default:
				// Codes not handled above go to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
		}
		
		public static final class Proxy implements ActivityInterceptionManager {
			
			/** The internal remote binder. */
			private IBinder remote;
			
			/**
			 * Constructs a new proxy for a remote binder.
			 * @param remote remote binder
			 */
			public Proxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public final IBinder asBinder() {
				return this.remote;
			}
			
			@Override
			public final boolean addListener(ActivityInterceptionListener listener)
					throws RemoteException {
				boolean result = false;
				// Parcels come from the shared pool and are recycled in finally, so they are
				// returned even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is written as a null binder instead of being dereferenced.
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					// Flags 0 makes this a two-way call, so the reply is filled in before transact
					// returns.
					this.remote.transact(Stub.TRANSACTION_addListener, data, reply, 0);
					// Rethrows any exception the service reported; it must come before readInt
					// because the Stub writes the exception header ahead of the result.
					reply.readException();
					result = (0 != reply.readInt());
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				// All done, so return the result
				return result;
			}
			
			@Override
			public final boolean removeListener(ActivityInterceptionListener listener)
					throws RemoteException {
				
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.remote.transact(Stub.TRANSACTION_removeListener, data, reply, 0);
					reply.readException();
					result = (0 != reply.readInt());
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				// All done, so return the result
				return result;
			}
			
			@Override
			public final void setMode(int activityMode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(activityMode);
					this.remote.transact(Stub.TRANSACTION_setMode, data, reply, 0);
					// setMode returns nothing, so only the exception header is read back.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final void setBlocking(boolean blocking) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(blocking ? 1 : 0);
					this.remote.transact(Stub.TRANSACTION_setBlocking, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final void setPaused(boolean pause) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(pause ? 1 : 0);
					this.remote.transact(Stub.TRANSACTION_setPaused, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final void reset() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(Stub.TRANSACTION_reset, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final void clear() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(Stub.TRANSACTION_clear, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final boolean isActive() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(Stub.TRANSACTION_isActive, data, reply, 0);
					reply.readException();
					result = (0 != reply.readInt());
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				// All done, so return the result
				return result;
			}
			
		}
		
		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION and are shared by Stub and Proxy;
		 * reordering them changes the wire protocol for any peer built separately.
		 */
		private static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION;
		private static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 1;
		private static final int TRANSACTION_setMode = IBinder.FIRST_CALL_TRANSACTION + 2;
		private static final int TRANSACTION_setBlocking = IBinder.FIRST_CALL_TRANSACTION + 3;
		private static final int TRANSACTION_setPaused = IBinder.FIRST_CALL_TRANSACTION + 4;
		private static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 5;
		private static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION + 6;
		private static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 7;
	}
}
