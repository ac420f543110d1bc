/*
 * Declares a Binder remote interface with twelve calls and the two halves that carry them between
 * processes. Stub is the serving side: onTransact reads the arguments for a transaction code from
 * the incoming Parcel in a fixed order, calls the matching abstract method, then writes a
 * no-exception marker and the result into the reply. Proxy2 is the calling side: each method
 * writes the interface token and its arguments in that same order, sends them under the same code
 * with transact, then reads any exception and the result from the reply. asInterface chooses
 * between the local object and a new Proxy2 for a given binder.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callers see a plain Java interface, but every method may throw RemoteException because a call
 * through Proxy2 crosses a process boundary and the serving process can fail or die.
 */
public interface OrspService
extends IInterface {
   /**
    * Each method has a fixed transaction code shared by onTransact and Proxy2, numbered in
    * declaration order: scanBuffer is 1, queryValue 2, setDeadline 3, submitRequest 4, and so on
    * up to getIdentifier at 12.
    */
   int scanBuffer(byte[] buffer, int first, int second, int third, OrspCallback callback) throws RemoteException;

   long queryValue(String key) throws RemoteException;

   void setDeadline(long deadline) throws RemoteException;

   /**
    * The boolean travels as an int, 1 for true and 0 for false. The callback travels as its
    * binder, so a null callback arrives as null on the serving side.
    */
   int submitRequest(long requestId, String text, int mode, boolean enabled, OrspNrsCallback callback) throws RemoteException;

   String getProperty(String name) throws RemoteException;

   int verifyWithCallback(byte[] data, byte[] otherData, String firstText, String secondText, OrspListener listener) throws RemoteException;

   int verify(byte[] data, byte[] otherData, OrspListener listener) throws RemoteException;

   int registerListener(String name, OrspListener listener) throws RemoteException;

   long getTimestamp() throws RemoteException;

   String getVersion() throws RemoteException;

   int checkStatus(int value) throws RemoteException;

   String getIdentifier() throws RemoteException;

   /**
    * Base class for the serving side: a concrete subclass supplies the twelve methods, and the
    * Binder framework delivers incoming calls to onTransact.
    */
   public abstract static class Stub
   extends Binder
   implements OrspService {
      public Stub() {
         // Registering this object under the descriptor makes queryLocalInterface with the same
         // descriptor return it. That lets asInterface give in-process callers the object itself
         // instead of a proxy.
         this.attachInterface(this, "com.telteno.spapi.IOrsp");
      }

      /**
       * Returns null for a null binder. It returns the object itself when the binder lives in this
       * process and implements the interface, and otherwise a new Proxy2 that marshals every call.
       */
      public static OrspService asInterface(IBinder iBinder) {
         if (iBinder == null) {
            return null;
         }
         IInterface iInterface = iBinder.queryLocalInterface("com.telteno.spapi.IOrsp");
         if (iInterface != null && iInterface instanceof OrspService) {
            return (OrspService)iInterface;
         }
         // The proxy is not cached, so each call here with a remote binder builds a new one.
         return new Proxy2(iBinder);
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * The locals declared up front are scratch slots shared across the cases. The parameters
       * code and flags are reassigned inside several cases to hold arguments or results once the
       * switch has picked its branch. Returning true tells the Binder framework the code was
       * handled.
       */
      public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
         OrspCallback orspCallback;
         IInterface iInterface;
         String string;
         boolean enabled;
         long l;
         OrspNrsCallback orspNrsCallback;
         OrspListener orspListener;
         OrspListener otherListener;
         IBinder iBinder;
         switch (code) {
            default: {
               // Codes this interface does not define go to Binder's own handling, so the
               // statements after the switch run only for code 12.
               return super.onTransact(code, parcel, reply, flags);
            }
            // Interface descriptor query
            case INTERFACE_TRANSACTION: {
               reply.writeString("com.telteno.spapi.IOrsp");
               return true;
            }
            // Every case first checks the interface token. The reads that follow must match the
            // writes in the Proxy2 method with the same code, one for one and in order, or later
            // values are read from the wrong offsets.
            case 1: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               byte[] buffer = parcel.createByteArray();
               // code now holds the first int argument and flags the third. For example,
               // scanBuffer(buf, 4, 8, 16, cb) is read back as code 4, second 8, flags 16.
               code = parcel.readInt();
               int second = parcel.readInt();
               flags = parcel.readInt();
               // A null binder stays a null callback. A binder from this process is used directly,
               // and one from elsewhere is wrapped in the callback's proxy so that calls on it go
               // back across Binder.
               iBinder = parcel.readStrongBinder();
               if (iBinder == null) {
                  orspCallback = null;
               } else {
                  iInterface = iBinder.queryLocalInterface("com.telteno.spapi.IOrspCallback");
                  orspCallback = iInterface != null && iInterface instanceof OrspCallback ? (OrspCallback)iInterface : new OrspCallback.Stub.Proxy(iBinder);
               }
               flags = this.scanBuffer(buffer, code, second, flags, orspCallback);
               // The no-exception marker is written before the result because Proxy2 calls
               // readException first and reads the int only after that.
               reply.writeNoException();
               reply.writeInt(flags);
               return true;
            }
            case 2: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               l = this.queryValue(parcel.readString());
               reply.writeNoException();
               reply.writeLong(l);
               return true;
            }
            case 3: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               // A void call still writes the marker, so the caller's readException sees success
               // and returns.
               this.setDeadline(parcel.readLong());
               reply.writeNoException();
               return true;
            }
            case 4: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               l = parcel.readLong();
               string = parcel.readString();
               code = parcel.readInt();
               flags = parcel.readInt();
               // Any nonzero int counts as true. Proxy2 writes 1 or 0, so true sent as 1 reads
               // back as true, and false sent as 0 reads back as false.
               enabled = flags != 0;
               iBinder = parcel.readStrongBinder();
               if (iBinder == null) {
                  orspNrsCallback = null;
               } else {
                  iInterface = iBinder.queryLocalInterface("com.telteno.spapi.IOrspNrsCallback");
                  orspNrsCallback = iInterface != null && iInterface instanceof OrspNrsCallback ? (OrspNrsCallback)iInterface : new OrspNrsCallback.Stub.Proxy2(iBinder);
               }
               // code is reused to hold the int result that is written back.
               code = this.submitRequest(l, string, code, enabled, orspNrsCallback);
               reply.writeNoException();
               reply.writeInt(code);
               return true;
            }
            case 5: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               string = this.getProperty(parcel.readString());
               reply.writeNoException();
               reply.writeString(string);
               return true;
            }
            case 6: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               byte[] data = parcel.createByteArray();
               byte[] otherData = parcel.createByteArray();
               string = parcel.readString();
               String secondText = parcel.readString();
               // Listener arguments in codes 6 to 8 are converted through the listener's own
               // asInterface, rather than the inline lookup used for codes 1 and 4.
               otherListener = OrspListener.Stub.asInterface(parcel.readStrongBinder());
               code = this.verifyWithCallback(data, otherData, string, secondText, otherListener);
               reply.writeNoException();
               reply.writeInt(code);
               return true;
            }
            case 7: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               // Java evaluates call arguments left to right, so the two byte arrays are read in
               // argument order. This matches the order in which Proxy2.verify writes them.
               code = this.verify(parcel.createByteArray(), parcel.createByteArray(), OrspListener.Stub.asInterface(parcel.readStrongBinder()));
               reply.writeNoException();
               reply.writeInt(code);
               return true;
            }
            case 8: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               string = parcel.readString();
               orspListener = OrspListener.Stub.asInterface(parcel.readStrongBinder());
               code = this.registerListener(string, orspListener);
               reply.writeNoException();
               reply.writeInt(code);
               return true;
            }
            case 9: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               l = this.getTimestamp();
               reply.writeNoException();
               reply.writeLong(l);
               return true;
            }
            case 10: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               string = this.getVersion();
               reply.writeNoException();
               reply.writeString(string);
               return true;
            }
            case 11: {
               parcel.enforceInterface("com.telteno.spapi.IOrsp");
               code = this.checkStatus(parcel.readInt());
               reply.writeNoException();
               reply.writeInt(code);
               return true;
            }
            // Code 12 has no body inside the switch; it falls out of the switch to the statements
            // below.
            case 12: 
         }
         // This tail checks the token, fetches the identifier and replies with it as a string.
         parcel.enforceInterface("com.telteno.spapi.IOrsp");
         string = this.getIdentifier();
         reply.writeNoException();
         reply.writeString(string);
         return true;
      }

      /**
       * Caller-side implementation that turns each method into one synchronous transaction on the
       * wrapped binder.
       */
      static final class Proxy2 implements OrspService {
         /**
          * The binder of the serving object. asBinder returns it so the proxy can itself be
          * written into a Parcel.
          */
         private IBinder remote;

         Proxy2(IBinder iBinder) {
            this.remote = iBinder;
         }

         @Override
         public final IBinder asBinder() {
            return this.remote;
         }

         /**
          * Every proxy method follows one pattern. It obtains a request and a reply Parcel and
          * writes the token, then the arguments. It calls transact with flags 0, so the call
          * blocks until the reply is filled, rethrows any exception the server reported, and reads
          * the result. Both parcels are recycled in finally so they return to the pool even when
          * transact or readException throws.
          */
         @Override
         public final int checkStatus(int value) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               parcel.writeInt(value);
               this.remote.transact(11, parcel, reply, 0);
               reply.readException();
               // The parameter value is reused to hold the returned status.
               value = reply.readInt();
               return value;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final String getIdentifier() throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               this.remote.transact(12, parcel, reply, 0);
               reply.readException();
               String string = reply.readString();
               return string;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final long getTimestamp() throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               this.remote.transact(9, parcel, reply, 0);
               reply.readException();
               long l = reply.readLong();
               return l;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final String getVersion() throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               this.remote.transact(10, parcel, reply, 0);
               reply.readException();
               String string = reply.readString();
               return string;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final int scanBuffer(byte[] buffer, int first, int second, int third, OrspCallback orspCallback) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               parcel.writeByteArray(buffer);
               parcel.writeInt(first);
               parcel.writeInt(second);
               parcel.writeInt(third);
               // A null callback is sent as a null binder, which case 1 turns back into a null
               // callback.
               IBinder iBinder = orspCallback != null ? orspCallback.asBinder() : null;
               parcel.writeStrongBinder(iBinder);
               this.remote.transact(1, parcel, reply, 0);
               reply.readException();
               first = reply.readInt();
               return first;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final void setDeadline(long l) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               parcel.writeLong(l);
               this.remote.transact(3, parcel, reply, 0);
               // Even with no result, readException must run so that a failure on the serving side
               // surfaces here.
               reply.readException();
               return;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final int submitRequest(long l, String string, int mode, boolean enabled, OrspNrsCallback orspNrsCallback) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               IBinder iBinder;
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               parcel.writeLong(l);
               parcel.writeString(string);
               parcel.writeInt(mode);
               // mode, already written, is reused for the 1 or 0 encoding of enabled and later for
               // the result. The writes here go long, string, int, int, binder, the same order in
               // which case 4 reads them.
               mode = enabled ? 1 : 0;
               parcel.writeInt(mode);
               if (orspNrsCallback != null) {
                  iBinder = orspNrsCallback.asBinder();
               } else {
                  iBinder = null;
               }
               parcel.writeStrongBinder(iBinder);
               this.remote.transact(4, parcel, reply, 0);
               reply.readException();
               mode = reply.readInt();
               return mode;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final long queryValue(String string) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               // writeString accepts a null key, and readString on the serving side returns it as
               // null.
               parcel.writeString(string);
               this.remote.transact(2, parcel, reply, 0);
               reply.readException();
               long l = reply.readLong();
               return l;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final int registerListener(String string, OrspListener orspListener) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               parcel.writeString(string);
               IBinder iBinder = orspListener != null ? orspListener.asBinder() : null;
               parcel.writeStrongBinder(iBinder);
               this.remote.transact(8, parcel, reply, 0);
               reply.readException();
               int result = reply.readInt();
               return result;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final String getProperty(String string) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               parcel.writeString(string);
               this.remote.transact(5, parcel, reply, 0);
               reply.readException();
               // string is overwritten with the returned property value.
               string = reply.readString();
               return string;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final int verify(byte[] data, byte[] otherData, OrspListener orspListener) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               parcel.writeByteArray(data);
               parcel.writeByteArray(otherData);
               // The listener is sent the same way as in registerListener and verifyWithCallback:
               // as its binder, or null.
               IBinder iBinder = orspListener != null ? orspListener.asBinder() : null;
               parcel.writeStrongBinder(iBinder);
               this.remote.transact(7, parcel, reply, 0);
               reply.readException();
               int result = reply.readInt();
               return result;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }

         @Override
         public final int verifyWithCallback(byte[] data, byte[] otherData, String string, String secondText, OrspListener orspListener) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               parcel.writeInterfaceToken("com.telteno.spapi.IOrsp");
               parcel.writeByteArray(data);
               parcel.writeByteArray(otherData);
               parcel.writeString(string);
               parcel.writeString(secondText);
               IBinder iBinder = orspListener != null ? orspListener.asBinder() : null;
               parcel.writeStrongBinder(iBinder);
               // Transaction 6 carries two arrays, two strings and a listener binder, matching the
               // five reads in case 6.
               this.remote.transact(6, parcel, reply, 0);
               reply.readException();
               int result = reply.readInt();
               return result;
            }
            finally {
               reply.recycle();
               parcel.recycle();
            }
         }
      }

   }

}
