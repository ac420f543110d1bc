/*
 * Defines a one-method Binder callback that carries a RequestResponse, together with the Stub and
 * Proxy that move it between processes. A receiver subclasses Stub and implements deliverResponse.
 * A sender wraps the receiver's IBinder with asInterface and calls the returned object. Proxy
 * writes the interface token, a presence flag and the response into a Parcel, and Stub.onTransact
 * reads them back in that same order before calling deliverResponse.
 */
package com.telteno.ms.reputation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRequestCallback extends IInterface
{
  public void deliverResponse(RequestResponse paramRequestResponse)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IRequestCallback
  {
    public Stub()
    {
      attachInterface(this, "com.telteno.ms.reputation.IRequestCallback");
    }

    /**
     * Returns null for a null binder. If the binder lives in this process and was attached under
     * the same descriptor, it returns that local object itself. Otherwise it returns a Proxy that
     * forwards each call through transact.
     */
    public static IRequestCallback asInterface(IBinder paramIBinder)
    {
      IRequestCallback localObject;
      if (paramIBinder == null)
      {
        localObject = null;
      }
      else
      {
        IInterface localIInterface = paramIBinder.queryLocalInterface("com.telteno.ms.reputation.IRequestCallback");
        if (localIInterface != null && localIInterface instanceof IRequestCallback)
        {
          localObject = (IRequestCallback)localIInterface;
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
      // Answers a descriptor query by writing the interface name into the reply.
      case 1598968902:
        paramParcel2.writeString("com.telteno.ms.reputation.IRequestCallback");
        flag = true;
        break;
      case 1:
        paramParcel1.enforceInterface("com.telteno.ms.reputation.IRequestCallback");
        // A leading int of 0 stands for a null response, and any other value means a parcelled
        // RequestResponse follows. This must match the order in which Proxy writes.
        RequestResponse localRequestResponse = paramParcel1.readInt() != 0 ? RequestResponse.CREATOR.createFromParcel(paramParcel1) : null;
        deliverResponse(localRequestResponse);
        flag = true;
        break;
      }
      return flag;
    }

    static class Proxy
      implements IRequestCallback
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
      public final void deliverResponse(RequestResponse paramRequestResponse)
        throws RemoteException
      {
        Parcel localParcel = Parcel.obtain();
        try
        {
          localParcel.writeInterfaceToken("com.telteno.ms.reputation.IRequestCallback");
          if (paramRequestResponse != null)
          {
            localParcel.writeInt(1);
            paramRequestResponse.writeToParcel(localParcel, 0);
          }
          else
          {
            localParcel.writeInt(0);
          }
          // Code 1 selects deliverResponse on the Stub side. Flag 1 makes the call one-way, so it
          // returns without waiting and no reply parcel is needed.
          this.mRemote.transact(1, localParcel, null, 1);
          return;
        }
        finally
        {
          // Runs both on a normal return and when transact throws RemoteException, so the parcel
          // always goes back to the pool.
          localParcel.recycle();
        }
      }
    }
  }
}
