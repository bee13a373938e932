package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the hidden platform interface IPackageInstallObserver, which Android 15 no longer
 * has: the customised system calls it back once an install ends.
 */
public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
