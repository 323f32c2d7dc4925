/*
 * Stand-in for the vendor's "lanvario" system service interface, which this machine does not have:
 * written in the shape AIDL gives it, for a local binder only.
 */
package android.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IBluepadService extends IInterface {
  String DESCRIPTOR = "android.hardware.IBluepadService";

  void setPinpadReady() throws RemoteException;

  int getPinpadStatus() throws RemoteException;

  ParcelFileDescriptor openPinpad(ParcelFileDescriptor fd, int baudRate) throws RemoteException;

  abstract class Stub extends Binder implements IBluepadService {
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IBluepadService asInterface(IBinder binder) {
      return binder == null ? null : (IBluepadService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
