package com.lorrivia.xgen.core.drm.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Public interface used to perform application licensing.
 */
public interface ILicensingService extends IInterface {

  /**
   * Requests a license check for the given package. The call is one-way;
   * the result is delivered to the given
   * {@link com.lorrivia.xgen.core.drm.licensing.ILicenseResultListener}.
   * 
   * @param nonce a per-request random number
   * @param packageName the package name of the app for which licensing is
   * being requested
   * @param requestMap additional request data
   * @param listener the listener to be invoked with the result
   */
  void checkLicense(long nonce, String packageName, String requestMap, ILicenseResultListener listener) throws RemoteException;

  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends Binder implements ILicensingService  {

    /**
     * Construct the stub and attach it to the interface.
     */
    public Stub() {
      // Registers this object under DESCRIPTOR so that asInterface in the same process returns it
      // directly and skips the Proxy.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an ILicensingService interface,
     * generating a proxy if needed.
     */
    public static ILicensingService asInterface(IBinder obj) {
      if (obj == null)
        return null;
      // A local object is returned as is; a remote binder is wrapped in a Proxy that marshals each
      // call.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && (iin instanceof ILicensingService))
        return (ILicensingService)iin;
      return new Proxy(obj);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch(code) {
      case TRANSACTION_checkLicense: {
        // Rejects parcels whose interface token differs from DESCRIPTOR. Fields must be read in
        // the order Proxy.checkLicense writes them.
        data.enforceInterface(DESCRIPTOR);
        long _arg0 = data.readLong();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        ILicenseResultListener _arg3 = ILicenseResultListener.Stub.asInterface(data.readStrongBinder());
        checkLicense(_arg0, _arg1, _arg2, _arg3);
        // There is no reply for a one-way call, so nothing is written back.
        return true;
      }
      case INTERFACE_TRANSACTION: {
        // Answers the framework's descriptor query so the remote side can identify this interface.
        reply.writeString(DESCRIPTOR);
        return true;
      }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements ILicensingService {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public void checkLicense(long nonce, String packageName, String requestMap, ILicenseResultListener listener) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(nonce);
          _data.writeString(packageName);
          _data.writeString(requestMap);
          _data.writeStrongBinder((listener != null ? listener.asBinder() : null));
          // Flag 1 is IBinder.FLAG_ONEWAY: the call returns right away, so the result arrives only
          // through the listener, and the reply parcel is null.
          mRemote.transact(Stub.TRANSACTION_checkLicense, _data, null, 1);
        } finally {
          _data.recycle();
        }
      }
    }

    /**
     * Must be identical on both sides; changing it breaks enforceInterface against existing peers.
     */
    private static final String DESCRIPTOR = "com.lorrivia.xgen.core.drm.licensing.ILicensingService";

    static final int TRANSACTION_checkLicense = (IBinder.FIRST_CALL_TRANSACTION + 0);
  }
}
