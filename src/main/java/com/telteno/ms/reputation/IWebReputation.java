/*
 * Defines the Binder service call lookupReputation, which takes a callback and a string, along
 * with the usual Stub and Proxy pair for crossing processes. Proxy sends the callback as a binder,
 * followed by the string, in one one-way transaction. Stub.onTransact reads them in that order,
 * turns the binder back into an IRequestCallback through that type's asInterface, and hands both
 * to the implementation. Because the call is one-way, any result has to come back through the
 * callback.
 */
package com.telteno.ms.reputation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWebReputation extends IInterface
{
  public void lookupReputation(IRequestCallback paramIRequestCallback, String paramString)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IWebReputation
  {
    public Stub()
    {
      attachInterface(this, "com.telteno.ms.reputation.IWebReputation");
    }

    /**
     * Gives null for a null binder and the in-process implementation when one is registered under
     * this descriptor. Otherwise it gives a Proxy.
     */
    public static IWebReputation asInterface(IBinder paramIBinder)
    {
      IWebReputation localObject;
      if (paramIBinder == null)
      {
        localObject = null;
      }
      else
      {
        IInterface localIInterface = paramIBinder.queryLocalInterface("com.telteno.ms.reputation.IWebReputation");
        if (localIInterface != null && localIInterface instanceof IWebReputation)
        {
          localObject = (IWebReputation)localIInterface;
        }
        else
        {
          localObject = new Proxy(paramIBinder);
        }
      }
      return localObject;
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    @Override
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      boolean flag;
      switch (paramInt1)
      {
      default:
        flag = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
        break;
      case 1598968902:
        paramParcel2.writeString("com.telteno.ms.reputation.IWebReputation");
        flag = true;
        break;
      case 1:
        paramParcel1.enforceInterface("com.telteno.ms.reputation.IWebReputation");
        // A null callback binder written by Proxy comes back as a null callback, since asInterface
        // maps null to null.
        lookupReputation(IRequestCallback.Stub.asInterface(paramParcel1.readStrongBinder()), paramParcel1.readString());
        flag = true;
      }
      return flag;
    }

    static class Proxy
      implements IWebReputation
    {
      private IBinder mRemote;

      Proxy(IBinder paramIBinder)
      {
        this.mRemote = paramIBinder;
      }

      @Override
      public IBinder asBinder()
      {
        return this.mRemote;
      }

      @Override
      public final void lookupReputation(IRequestCallback paramIRequestCallback, String paramString)
        throws RemoteException
      {
        Parcel localParcel = Parcel.obtain();
        try
        {
          localParcel.writeInterfaceToken("com.telteno.ms.reputation.IWebReputation");
          // A null callback is sent as a null binder rather than being rejected here.
          IBinder localIBinder = null;
          if (paramIRequestCallback != null)
            localIBinder = paramIRequestCallback.asBinder();
          localParcel.writeStrongBinder(localIBinder);
          localParcel.writeString(paramString);
          this.mRemote.transact(1, localParcel, null, 1);
          return;
        }
        finally
        {
          localParcel.recycle();
        }
      }
    }
  }
}
