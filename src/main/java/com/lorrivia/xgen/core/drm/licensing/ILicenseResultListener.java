package com.lorrivia.xgen.core.drm.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries the store's answer to a license check back to the app.
 */
public interface ILicenseResultListener extends IInterface {

  /**
   * Delivers the result of a license check. The call is one-way.
   *
   * @param responseCode the store's response code
   * @param signedData the signed response data
   * @param signature the Base64 signature of signedData
   * @param actionDialog the store's dialog, as the JSON that ActionDialog.toString writes
   */
  void verifyLicense(int responseCode, String signedData, String signature, String actionDialog) throws RemoteException;

  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends Binder implements ILicenseResultListener {

    /**
     * Registers this object under DESCRIPTOR, so asInterface in the same process returns it
     * directly instead of a Proxy.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an ILicenseResultListener interface,
     * generating a proxy if needed.
     */
    public static ILicenseResultListener asInterface(IBinder obj) {
      if (obj == null)
        return null;
      // For a local binder the object is used as is, and no Parcel is written.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && (iin instanceof ILicenseResultListener))
        return (ILicenseResultListener)iin;
      return new Proxy(obj);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch(code) {
      case TRANSACTION_verifyLicense: {
        // Rejects a Parcel that does not start with this interface token. The Proxy always writes
        // the token first.
        data.enforceInterface(DESCRIPTOR);
        // Reads in the order the Proxy writes: the int, then the three strings. Changing one side
        // means changing the other.
        int _arg0 = data.readInt();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        verifyLicense(_arg0, _arg1, _arg2, _arg3);
        // The call is one-way, so nothing is written to reply.
        return true;
      }
      case INTERFACE_TRANSACTION: {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements ILicenseResultListener {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      public IBinder asBinder() {
        return mRemote;
      }

      public void verifyLicense(int responseCode, String signedData, String signature, String actionDialog) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(responseCode);
          _data.writeString(signedData);
          _data.writeString(signature);
          _data.writeString(actionDialog);
          // FLAG_ONEWAY with a null reply means the call returns without waiting for the listener.
          // An exception in the listener does not reach this caller.
          mRemote.transact(Stub.TRANSACTION_verifyLicense, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }

    private static final String DESCRIPTOR = "com.lorrivia.xgen.core.drm.licensing.ILicenseResultListener";

    /**
     * Both sides must use the same code. It is the first user transaction code.
     */
    static final int TRANSACTION_verifyLicense = (IBinder.FIRST_CALL_TRANSACTION + 0);
  }
}
