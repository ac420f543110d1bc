/*
 * Defines a cross-process Binder contract for a scanning service together with both ends of its
 * wire protocol. A client gets an implementation through Stub.asInterface, which hands back the
 * service object itself when it lives in the caller's process and otherwise wraps the binder in
 * Proxy2. Each Proxy2 method writes the interface token and its arguments into a Parcel, sends a
 * fixed transaction code, then reads back an exception marker and the result. Stub.onTransact
 * receives that code, checks the token, reads the arguments in the same order, calls the concrete
 * implementation and writes the reply. The literal codes in Proxy2 and the TRANSACTION_ constants
 * must stay in step, and so must the order of every write and read.
 */
package app.core;

import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telteno.ufo.ScannerModuleInfo;

import java.util.List;

/**
 * Every method declares RemoteException because a call through Proxy2 crosses a process boundary.
 * It can fail in transport, or it can rethrow an exception the serving side wrote into the reply.
 */
public interface SettingsService extends IInterface {
	/**
	 * Travels as transaction 14: the name as a string, then tree as an int (1 for true, 0 for
	 * false). The boolean result comes back as an int in the same way.
	 */
	boolean checkFile(String fileName, boolean tree) throws RemoteException;

	/**
	 * Travels as transaction 27 with the time as a single long; the answer returns as a 0 or 1
	 * int.
	 */
	boolean isScanDue(long time) throws RemoteException;

	boolean isKnownThreat(String fileName) throws RemoteException;

	/**
	 * Transaction 24 sends the logger as a strong binder reference, or as a null binder when
	 * logger is null. The receiving side turns it back into a local object or a proxy before this
	 * method runs.
	 */
	boolean setLogger(ILogger logger) throws RemoteException;

	/**
	 * Topic crosses as a raw int; no range is checked on either side of the wire, so any value
	 * reaches the implementation.
	 */
	boolean isSupported(int topic) throws RemoteException;

	boolean isFileScanned(String path) throws RemoteException;

	boolean isPathExcluded(String path) throws RemoteException;

	/**
	 * Both strings are written and read in this argument order, path first, so reordering the
	 * parameters on only one side would silently swap them.
	 */
	boolean matchesPattern(String path, String excludePath)throws RemoteException;

	boolean removeFile(String fileName)throws RemoteException;

	/**
	 * Transaction 1. Proxy2 sends the directory as a string and reads back one long.
	 */
	long getScanTime(String directory) throws RemoteException;

	long getScanCount() throws RemoteException;

	long getScanTimeWithFlag(String directory, boolean fullscan) throws RemoteException;

	long getRetryCount(boolean userScan) throws RemoteException;

	long getTimeout(boolean userScan) throws RemoteException;

	long getLastUpdate() throws RemoteException;

	/**
	 * May return null: the reply carries a presence int before the object, and Proxy2 returns null
	 * when that int is 0.
	 */
	ScannerModuleInfo getModuleInfo() throws RemoteException;

	void setScanInterval(long aMillis)throws RemoteException;

	void setCallback(IScanCallback iscancallback)throws RemoteException;

	/**
	 * The time is sent as a long followed by the flag as an int. Stub reads them in that same
	 * order.
	 */
	void scheduleScan(long time, boolean flag) throws RemoteException;

	void stopScan() throws RemoteException;

	/**
	 * The notification is written before notificationId, so the receiving side must parse the
	 * whole Notification before it can read the id.
	 */
	boolean showNotification(Notification notification, int notificationId) throws RemoteException;

	void setLastUpdate(long time) throws RemoteException;
	
	void setAutoScan(boolean enabled) throws RemoteException;
	
	void setResultListener(IResultListener iresultlistener)throws RemoteException;
	
	boolean registerObserver(IScanObserver iscanobserver)throws RemoteException;
	
	/**
	 * The list crosses with writeStringList and is rebuilt on the receiving side with
	 * createStringArrayList, so the implementation gets a new list rather than the caller's
	 * object.
	 */
	boolean removePaths(List<String> list)throws RemoteException;
	
	boolean registerCallback(IScanCallback iscancallback)throws RemoteException;
	
	boolean unregisterListener(IResultListener iresultlistener)throws RemoteException;

	void resetScan() throws RemoteException;

	void unregisterObserver(IScanObserver iscanobserver) throws RemoteException;
	
	boolean scanPaths(List<String> list)throws RemoteException;
	
	/**
	 * A null Intent is allowed: it is encoded as a lone 0 int, and Stub passes null to the
	 * implementation.
	 */
	void handleIntent(Intent intent) throws RemoteException;

	/**
	 * Server-side base class. A subclass supplies the interface methods, and the Binder framework
	 * calls onTransact for each incoming call to decode it and dispatch to them.
	 */
	static abstract class Stub extends Binder implements SettingsService {
		public Stub() {
			// Registering this object under the descriptor makes queryLocalInterface return it
			// in-process, which is what lets asInterface skip the proxy.
			attachInterface(this, "com.telteno.ufo.IScanManager");
		}

		/**
		 * Converts a raw binder into the interface. A null binder gives null, a binder backed by a
		 * local SettingsService gives that object, and anything else gets a Proxy2 that marshals
		 * each call.
		 */
		public static SettingsService asInterface(IBinder binder) {
			SettingsService service = null;

			if (binder == null) {
				service = null;
			} else {
				IInterface inf = binder
						.queryLocalInterface("com.telteno.ufo.IScanManager");
				// The local object is used directly, so calls run on the caller's thread with no
				// parceling; argument objects are then shared rather than copied.
				if (inf != null && inf instanceof SettingsService) {
					service = (SettingsService) inf;
				} else {
					// Reached for a remote binder, or for a local one registered under the
					// descriptor that is not a SettingsService; either way every call then goes
					// through transact.
					service = new SettingsService.Stub.Proxy2(binder);
				}
			}

			return service;
		}

		@Override
		public IBinder asBinder() {
			// The Stub is itself the Binder, so handing this to another process exposes onTransact
			// below.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// Stays true for every code handled here; only the default branch can replace it with
			// the superclass's answer.
			boolean flag = true;

			switch (code) {

			// Binder's own descriptor query: the reply is just the descriptor string, with no
			// exception marker and no token check.
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.telteno.ufo.IScanManager");
				break;
			}

			case TRANSACTION_getScanTime: {
				// Reads the token Proxy2 wrote first and throws if it names another interface.
				// That happens before any argument is read, so a mismatched caller cannot reach
				// getScanTime.
				data.enforceInterface("com.telteno.ufo.IScanManager");
				long out = getScanTime(data.readString());
				// The no-exception marker must come before the result, because Proxy2 calls
				// readException first and only then reads the long.
				reply.writeNoException();
				reply.writeLong(out);
				break;
			}

			case TRANSACTION_getScanCount: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				long out = getScanCount();
				reply.writeNoException();
				reply.writeLong(out);
				break;
			}

			case TRANSACTION_getScanTimeWithFlag: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Java evaluates arguments left to right, so the string is read before the int,
				// matching the order Proxy2.getScanTimeWithFlag writes them.
				long out = getScanTimeWithFlag(data.readString(),
						data.readInt() != 0);
				reply.writeNoException();
				reply.writeLong(out);
				break;
			}

			case TRANSACTION_getRetryCount: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				long out = getRetryCount(data.readInt() != 0);
				reply.writeNoException();
				reply.writeLong(out);
				break;
			}

			case TRANSACTION_getTimeout: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				long out = getTimeout(data.readInt() != 0);
				reply.writeNoException();
				reply.writeLong(out);
				break;
			}

			case TRANSACTION_setScanInterval: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				setScanInterval(data.readLong());
				reply.writeNoException();
				break;
			}

			case TRANSACTION_getModuleInfo: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Any exception thrown by the implementation leaves onTransact before
				// writeNoException, and Binder's caller is then responsible for reporting it.
				ScannerModuleInfo scannermoduleinfo = getModuleInfo();
				reply.writeNoException();

				// A leading 1 or 0 tells Proxy2 whether an object follows; flag 1 on writeToParcel
				// is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking this as a return value.
				if (scannermoduleinfo != null) {
					reply.writeInt(1);
					scannermoduleinfo.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				break;
			}
			
			case TRANSACTION_registerCallback: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// The incoming binder, possibly null, is turned back into an IScanCallback before
				// the call; the boolean result is encoded as 1 or 0.
				boolean flag1 = registerCallback(IScanCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_setCallback: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Same decoding as registerCallback, but the method returns nothing, so the reply
				// holds only the exception marker.
				setCallback(IScanCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			}
			
			case TRANSACTION_registerObserver: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Observers follow the same pattern: strong binder in, result sent back as a 1 or
				// 0 int.
				boolean flag1 = registerObserver(IScanObserver.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_unregisterObserver: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// No result is written, and Proxy2.unregisterObserver reads none.
				unregisterObserver(IScanObserver.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			}
			
			case TRANSACTION_unregisterListener: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// The listener binder is decoded through IResultListener.Stub.asInterface; a null
				// binder reaches the implementation as whatever that conversion returns.
				boolean flag1 = unregisterListener(IResultListener.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_setResultListener: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				setResultListener(IResultListener.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			}
			
			case TRANSACTION_checkFile: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Left-to-right argument evaluation reads the file name before the tree flag. Any
				// nonzero int counts as true, e.g. 1 or 7.
				boolean flag1 = checkFile(data.readString(), data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_removeFile: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				boolean flag1 = removeFile(data.readString());
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_isKnownThreat: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				boolean flag1 = isKnownThreat(data.readString());
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_matchesPattern: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Two strings are read in order: the first is path and the second is excludePath,
				// mirroring Proxy2.matchesPattern.
				boolean match = matchesPattern(data.readString(),data.readString());
				reply.writeNoException();
				reply.writeInt(match ? 1 : 0);
				break;
			}


			case TRANSACTION_scheduleScan: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Reads the long first, then the flag, matching Proxy2's write order; reading the
				// int first would misparse both values.
				scheduleScan(data.readLong(), (data.readInt() != 0));
				reply.writeNoException();
				break;
			}
			
			case TRANSACTION_handleIntent: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				Intent objIntent;
				// Presence flag: 0 means the caller passed null and nothing else follows for the
				// Intent.
				if (data.readInt() != 0)
					objIntent = Intent.CREATOR.createFromParcel(data);
				else
					objIntent = null;
				handleIntent(objIntent);
				reply.writeNoException();
				break;
			}
			
			case TRANSACTION_scanPaths: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Rebuilds the list from a count and strings; a null list written by Proxy2 comes
				// back as null rather than empty.
				boolean flag1 = scanPaths(data.createStringArrayList());
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_removePaths: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Same list encoding as scanPaths; only the transaction code differs.
				boolean flag1 = removePaths(data.createStringArrayList());
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_resetScan: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Takes no arguments, so only the token is consumed before the call.
				resetScan();
				reply.writeNoException();
				break;
			}
			
			case TRANSACTION_isSupported: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// The topic int is passed through unchanged.
				boolean flag1 = isSupported(data.readInt());
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_setLogger: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Unlike the other binder arguments, the logger is resolved inline. A null binder
				// stays null, a local ILogger is used directly, and anything else is wrapped in
				// ILogger.Stub.Proxy.
				IBinder loggerBinder = data.readStrongBinder();
				ILogger logger = null;
				if (loggerBinder != null) {
					IInterface inf = loggerBinder.queryLocalInterface("com.telteno.ufo.ILogger");
					logger = (inf != null && inf instanceof ILogger) ? (ILogger) inf
							: new ILogger.Stub.Proxy(loggerBinder);
				}
				boolean flag1 = setLogger(logger);
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_getLastUpdate: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Despite its name, flag1 holds the long returned by getLastUpdate, and it is sent
				// as a long.
				long flag1 = getLastUpdate();
				reply.writeNoException();
				reply.writeLong(flag1);
				break;
			}
			
			case TRANSACTION_setLastUpdate: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				setLastUpdate(data.readLong());
				reply.writeNoException();
				break;
			}
			
			case TRANSACTION_isScanDue: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// The time arrives as a long, and the boolean answer leaves as a 0 or 1 int.
				boolean flag1 = isScanDue(data.readLong());
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_setAutoScan: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Any nonzero int enables, zero disables.
				setAutoScan(data.readInt() != 0);
				reply.writeNoException();
				break;
			}
			
			case TRANSACTION_showNotification: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				boolean flag1;
				Notification objNotification;
				// Presence flag for the Notification, written by Proxy2.showNotification before
				// the object body.
				if (data.readInt() != 0)
					objNotification = (Notification) Notification.CREATOR.createFromParcel(data);
				else
					objNotification = null;
				// notificationId is read only after the Notification has been fully parsed,
				// because Proxy2 writes the id last.
				flag1 = showNotification(objNotification, data.readInt());
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}
			
			case TRANSACTION_stopScan: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Nothing is returned, but writeNoException still lets Proxy2.stopScan confirm the
				// call finished without error.
				stopScan();
				reply.writeNoException();
				break;
			}
			
			case TRANSACTION_isPathExcluded: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				// Single-string request answered with a 0 or 1 int, like isFileScanned below.
				boolean flag1 = isPathExcluded(data.readString());
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}

			case TRANSACTION_isFileScanned: {
				data.enforceInterface("com.telteno.ufo.IScanManager");
				boolean flag1 = isFileScanned(data.readString());
				reply.writeNoException();
				reply.writeInt(flag1 ? 1 : 0);
				break;
			}

			default:
				// Codes not in this table fall through to Binder's own handling, and its result
				// becomes the return value of onTransact.
				flag = super.onTransact(code, data, reply, flags);
				break;
			}
			return flag;
		}

		static final class Proxy2 implements SettingsService {
			/**
			 * The binder every call is sent through; it is fixed at construction.
			 */
			private IBinder remote;

			Proxy2(IBinder binder) {
				this.remote = binder;
			}

			@Override
			public final IBinder asBinder() {
				// Returns the underlying remote binder, so passing this proxy into another Binder
				// call forwards the original service reference.
				return this.remote;
			}

			@Override
			public final long getScanTime(String content) throws RemoteException {
				// Both parcels come from the Parcel pool and are returned to it in the finally
				// block, even when transact or readException throws.
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				// Starting value only; any failure in transact or readException throws out of the
				// method, so a normal return always carries the long read from the reply.
				long flag = -1;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeString(content);

					// Code 1 must equal TRANSACTION_getScanTime. Flags 0 make this a two-way call
					// that blocks until the serving side has written its reply.
					this.remote.transact(1, parceldata, parcelreply, 0);
					// Rethrows an exception the serving side reported; otherwise it consumes the
					// no-exception marker so the next read lands on the result.
					parcelreply.readException();
					flag = parcelreply.readLong();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
				return flag;
			}

			@Override
			public final long getScanCount() throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				long flag = -1;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");

					// Code 2 matches TRANSACTION_getScanCount; only the token is written because
					// the method takes no arguments.
					this.remote.transact(2, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag = parcelreply.readLong();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
				return flag;
			}

			@Override
			public final long getScanTimeWithFlag(String content, boolean flag)
					throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				long res = -1;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeString(content);
					// The boolean is sent as an int, which the stub turns back with readInt() !=
					// 0.
					parceldata.writeInt(flag ? 1 : 0);

					this.remote.transact(3, parceldata, parcelreply, 0);
					parcelreply.readException();
					res = parcelreply.readLong();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return res;
			}

			@Override
			public final long getRetryCount(boolean flag) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				long res = -1;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeInt(flag ? 1 : 0);

					// Code 4; userScan is the only argument.
					this.remote.transact(4, parceldata, parcelreply, 0);
					parcelreply.readException();
					res = parcelreply.readLong();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return res;
			}

			@Override
			public final long getTimeout(boolean flag) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				long res = -1;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeInt(flag ? 1 : 0);

					// Code 5, same layout as getRetryCount: one int in, one long out.
					this.remote.transact(5, parceldata, parcelreply, 0);
					parcelreply.readException();
					res = parcelreply.readLong();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return res;
			}

			@Override
			public final void setScanInterval(long millis) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeLong(millis);
					// There is no result to read, but readException is still needed so a failure
					// on the serving side surfaces here as an exception.
					this.remote.transact(6, parceldata, parcelreply, 0);
					parcelreply.readException();

				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
			}

			@Override
			public final ScannerModuleInfo getModuleInfo() throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				ScannerModuleInfo scannerModuleInfo=null;
				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");

					this.remote.transact(7, parceldata, parcelreply, 0);
					parcelreply.readException();

					// A 0 leaves the result null; otherwise the object is rebuilt from the rest of
					// the reply with its CREATOR.
					if (parcelreply.readInt() != 0) {
						scannerModuleInfo = (ScannerModuleInfo) ScannerModuleInfo.CREATOR.
								createFromParcel(parcelreply);
					}
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return scannerModuleInfo;
			}

			@Override
			public final boolean registerCallback(IScanCallback iscancallback) throws RemoteException {

				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean isRegistered = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					// A null callback is sent as a null binder rather than being rejected on this
					// side.
					parceldata.writeStrongBinder((iscancallback != null) ? iscancallback.asBinder() : null);
					this.remote.transact(8, parceldata, parcelreply, 0);
					parcelreply.readException();
					isRegistered = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return isRegistered;

			}

			@Override
			public final void setCallback(IScanCallback iscancallback) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeStrongBinder((iscancallback != null) ? iscancallback.asBinder() : null);
					// Code 9; setCallback uses the same encoding as registerCallback but expects
					// no result.
					remote.transact(9, parceldata, parcelreply, 0);
					parcelreply.readException();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
			}

			@Override
			public final boolean registerObserver(IScanObserver iscanobserver)
					throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag = true;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeStrongBinder((iscanobserver != null) ? iscanobserver.asBinder() : null);

					this.remote.transact(10, parceldata, parcelreply, 0);
					parcelreply.readException();
					// Decodes the reply int: 0 gives false and any other value gives true.
					flag = ((parcelreply.readInt() != 0)?true:false);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag;
			}
			
			@Override
			public final void unregisterObserver(IScanObserver iscanobserver) throws RemoteException {
				
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				
				try
				{
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeStrongBinder((iscanobserver != null) ? iscanobserver.asBinder() : null);
					// Code 11 matches TRANSACTION_unregisterObserver.
					this.remote.transact(11, parceldata, parcelreply, 0);
					parcelreply.readException();
				} finally
				{
					parcelreply.recycle();
					parceldata.recycle();
				}

			}
			
			@Override
			public final boolean unregisterListener(IResultListener iresultlistener) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeStrongBinder((iresultlistener != null) ? iresultlistener.asBinder() : null);

					// Code 12; the reply int becomes the boolean result.
					this.remote.transact(12, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag;
			}
			
			@Override
			public final void setResultListener(IResultListener iresultlistener)
					throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeStrongBinder((iresultlistener != null) ? iresultlistener.asBinder() : null);

					// Code 13; only the exception marker is read back.
					this.remote.transact(13, parceldata, parcelreply, 0);
					parcelreply.readException();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
			}
			
			@Override
			public final boolean checkFile(String fileName, boolean flag) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag1 = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeString(fileName);
					// The tree flag follows the file name; the stub reads them in the same order.
					parceldata.writeInt(flag ? 1 : 0);

					this.remote.transact(14, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag1 = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag1;
			}
			
			@Override
			public final boolean removeFile(String fileName) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag1 = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeString(fileName);

					// Code 15 matches TRANSACTION_removeFile.
					this.remote.transact(15, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag1 = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag1;
			}
			
			@Override
			public final boolean isKnownThreat(String fileName)
					throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag1 = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeString(fileName);

					// Code 16; one string in, one 0 or 1 int back.
					this.remote.transact(16, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag1 = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag1;
			}
			
			@Override
			public final boolean matchesPattern(String path, String excludePath)
					throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag1 = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeString(path);
					// excludePath is written second, so it must be read second on the serving
					// side.
					parceldata.writeString(excludePath);

					this.remote.transact(17, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag1 = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag1;
			}
			


			@Override
			public final void scheduleScan(long time, boolean flag)
					throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeLong(time);
					// The flag follows the long; both the count and the order of writes are fixed
					// by the stub's reads.
					parceldata.writeInt(flag ? 1 : 0);

					this.remote.transact(18, parceldata, parcelreply, 0);
					parcelreply.readException();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
			}
			
			@Override
			public final void handleIntent(Intent intent)
					throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");

					// Writes a 1 before the Intent body, or a lone 0 for null, so the stub knows
					// whether an Intent follows.
					if (intent != null) {
						parceldata.writeInt(1);
						intent.writeToParcel(parceldata, 0);
					} else
						parceldata.writeInt(0);

					this.remote.transact(19, parceldata, parcelreply, 0);
					parcelreply.readException();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
			}
			
			@Override
			public final boolean scanPaths(List<String> list) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag1 = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					// Writes the element count followed by each string, or a -1 count for a null
					// list.
					parceldata.writeStringList(list);

					this.remote.transact(20, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag1 = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag1;
			}


			@Override
			public final boolean removePaths(List<String> list) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag1 = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeStringList(list);

					this.remote.transact(21, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag1 = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag1;
			}
			
			@Override
			public final void resetScan() throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");

					// Code 22; nothing is sent but the token.
					this.remote.transact(22, parceldata, parcelreply, 0);
					parcelreply.readException();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
			}

			@Override
			public final boolean isSupported(int topic) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					// Code 23 follows; the topic is sent unchanged as an int.
					parceldata.writeInt(topic);

					this.remote.transact(23, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag;
			}

			@Override
			public final boolean setLogger(ILogger logger) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					// The logger crosses as a binder reference; the stub resolves it back to an
					// ILogger.
					parceldata.writeStrongBinder((logger != null) ? logger.asBinder() : null);

					this.remote.transact(24, parceldata, parcelreply, 0);
					parcelreply.readException();

					flag = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag;
			}

			@Override
			public final long getLastUpdate() throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				long time = -1;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");

					this.remote.transact(25, parceldata, parcelreply, 0);
					parcelreply.readException();
					// The default -1 is replaced here; it is never returned after a failed call,
					// because failures throw.
					time = parcelreply.readLong();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return time;
			}

			@Override
			public final void setLastUpdate(long time) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeLong(time);

					// Code 26 matches TRANSACTION_setLastUpdate.
					this.remote.transact(26, parceldata, parcelreply, 0);
					parcelreply.readException();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
			}

			@Override
			public final boolean isScanDue(long lng) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeLong(lng);

					// Code 27; the long is the only argument.
					this.remote.transact(27, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag;
			}
			
			@Override
			public final void setAutoScan(boolean flag) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeInt(flag ? 1 : 0);

					// Code 28; the boolean is sent as 1 or 0.
					this.remote.transact(28, parceldata, parcelreply, 0);
					parcelreply.readException();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
			}

			@Override
			public final boolean showNotification(Notification notification, int notificationId) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag1 = true;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");

					if (notification != null) {
						parceldata.writeInt(1);
						notification.writeToParcel(parceldata, 0);
					} else {
						parceldata.writeInt(0);
					}
					// The id is written last, after the optional Notification, matching the stub's
					// read order.
					parceldata.writeInt(notificationId);

					// Code 29 matches TRANSACTION_showNotification.
					this.remote.transact(29, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag1 = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag1;
			}

			@Override
			public final void stopScan() throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");

					// Code 30; token only, and no result is read back.
					this.remote.transact(30, parceldata, parcelreply, 0);
					parcelreply.readException();
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}
			}

			@Override
			public final boolean isPathExcluded(String content) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeString(content);

					// Code 31 matches TRANSACTION_isPathExcluded.
					this.remote.transact(31, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag;
			}

			@Override
			public final boolean isFileScanned(String content) throws RemoteException {
				Parcel parceldata = Parcel.obtain();
				Parcel parcelreply = Parcel.obtain();
				boolean flag = false;

				try {
					parceldata.writeInterfaceToken("com.telteno.ufo.IScanManager");
					parceldata.writeString(content);

					// Code 32, the highest code in the table; it matches
					// TRANSACTION_isFileScanned.
					this.remote.transact(32, parceldata, parcelreply, 0);
					parcelreply.readException();
					flag = (parcelreply.readInt() != 0);
				} finally {
					parcelreply.recycle();
					parceldata.recycle();
				}

				return flag;
			}

		}

		/**
		 * Codes start at 1, the value of Binder.FIRST_CALL_TRANSACTION, and run without gaps to
		 * 32. Each value must equal the literal Proxy2 passes to transact for the same method, or
		 * the call is dispatched to the wrong case.
		 */
		static final int TRANSACTION_getScanTime = 1;
		static final int TRANSACTION_getScanCount = 2;
		static final int TRANSACTION_getScanTimeWithFlag = 3;
		static final int TRANSACTION_getRetryCount = 4;
		static final int TRANSACTION_getTimeout = 5;
		static final int TRANSACTION_setScanInterval = 6;
		static final int TRANSACTION_getModuleInfo = 7;
		static final int TRANSACTION_registerCallback = 8;
		static final int TRANSACTION_setCallback = 9;
		static final int TRANSACTION_registerObserver = 10;
		static final int TRANSACTION_unregisterObserver = 11;
		static final int TRANSACTION_unregisterListener = 12;
		static final int TRANSACTION_setResultListener = 13;
		static final int TRANSACTION_checkFile = 14;
		static final int TRANSACTION_removeFile = 15;
		static final int TRANSACTION_isKnownThreat = 16;
		static final int TRANSACTION_matchesPattern = 17;
		static final int TRANSACTION_scheduleScan = 18;
		static final int TRANSACTION_handleIntent = 19;
		static final int TRANSACTION_scanPaths = 20;
		static final int TRANSACTION_removePaths = 21;
		static final int TRANSACTION_resetScan = 22;
		static final int TRANSACTION_isSupported = 23;
		static final int TRANSACTION_setLogger = 24;
		static final int TRANSACTION_getLastUpdate = 25;
		static final int TRANSACTION_setLastUpdate = 26;
		static final int TRANSACTION_isScanDue = 27;
		static final int TRANSACTION_setAutoScan = 28;
		static final int TRANSACTION_showNotification = 29;
		static final int TRANSACTION_stopScan = 30;
		static final int TRANSACTION_isPathExcluded = 31;
		/**
		 * Adding a method means taking the next code, 33, on both the stub and proxy sides.
		 */
		static final int TRANSACTION_isFileScanned = 32;
	}

}
