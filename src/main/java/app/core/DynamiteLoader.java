/*
 * Binder interface for asking a remote loader about module versions and for loading a module. Stub
 * is the receiving side: dispatchTransaction reads the arguments from the incoming Parcel in a
 * fixed order, calls the matching abstract method and writes the result to the reply. Proxy is the
 * calling side and writes the same arguments in the same order under the same transaction codes,
 * so the two sides must change together. Both use the same interface descriptor string.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Dynamite loader 接口 */
public interface DynamiteLoader extends IInterface {
  int getVersionForLoad(ObjectWrapper objectWrapper, String moduleId, boolean flag)
      throws RemoteException;

  ObjectWrapper loadModule(ObjectWrapper objectWrapper, String moduleId, int module)
      throws RemoteException;

  int getModuleVersion(ObjectWrapper objectWrapper, String dynamiteModuleName)
      throws RemoteException;

  /** Base stub implementation for DynamiteLoader interface */
  public abstract class Stub extends BinderStub implements DynamiteLoader {

    public Stub() {
      super("com.google.android.gms.dynamite.IDynamiteLoader");
    }

    /** Handle incoming transactions from remote clients. */
    @Override
    public boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags)
        throws RemoteException {
      // Codes 1, 2 and 3 map to getModuleVersion, loadModule and getVersionForLoad, the same
      // numbers the Proxy sends.
      switch (code) {
        case 0x1:
          {
            int dynamiteVersion =
                getModuleVersion(ObjectWrapper.Stub.asInterface(parcel.readStrongBinder()),
                    parcel.readString());
            // The no-exception marker precedes the value, as the standard AIDL reply layout
            // expects.
            reply.writeNoException();
            reply.writeInt(dynamiteVersion);
            break;
          }

        case 0x2:
          {
            ObjectWrapper wrapper = loadModule(
                ObjectWrapper.Stub.asInterface(parcel.readStrongBinder()),
                parcel.readString(), parcel.readInt());
            reply.writeNoException();
            ParcelHelper.writeWrapper(reply, wrapper);
            break;
          }

        case 0x3:
          {
            int minApkVersion =
                getVersionForLoad(ObjectWrapper.Stub.asInterface(parcel.readStrongBinder()),
                    parcel.readString(), ParcelHelper.readBoolean(parcel));
            reply.writeNoException();
            reply.writeInt(minApkVersion);
            break;
          }

        default:
          // Unknown codes return false and write nothing to the reply.
          return false;
      }

      return true;
    }

    /** Proxy - a client-side wrapper for the remote binder */
    public static final class Proxy extends BinderProxy implements DynamiteLoader {
      public Proxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoader");
      }

      @Override
      public final int getVersionForLoad(ObjectWrapper objectWrapper, String dynamiteModuleName,
          boolean flag) throws RemoteException {
        Parcel dataParcel = obtainParcel();
        ParcelHelper.writeWrapper(dataParcel, objectWrapper);
        dataParcel.writeString(dynamiteModuleName);
        ParcelHelper.writeBoolean(dataParcel, flag);
        // Code 3 is the one the Stub dispatches to getVersionForLoad.
        Parcel reply = transact(3, dataParcel);
        int dynamiteVersion = reply.readInt();
        // The reply is recycled once its int has been read, so it must not be used afterwards.
        reply.recycle();
        return dynamiteVersion;
      }

      @Override
      public final ObjectWrapper loadModule(ObjectWrapper objectWrapper, String moduleId,
          int module) throws RemoteException {
        Parcel dataParcel = obtainParcel();
        ParcelHelper.writeWrapper(dataParcel, objectWrapper);
        dataParcel.writeString(moduleId);
        dataParcel.writeInt(module);
        Parcel reply = transact(2, dataParcel);
        // The returned binder goes through ObjectWrapper.Stub.asInterface, the same way the Stub
        // reads incoming wrappers.
        ObjectWrapper returned = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return returned;
      }

      @Override
      public final int getModuleVersion(ObjectWrapper objectWrapper, String dynamiteModuleName)
          throws RemoteException {
        Parcel dataParcel = obtainParcel();
        ParcelHelper.writeWrapper(dataParcel, objectWrapper);
        dataParcel.writeString(dynamiteModuleName);
        Parcel reply = transact(1, dataParcel);
        int dynamiteVersion = reply.readInt();
        reply.recycle();
        return dynamiteVersion;
      }
    }
  }
}
