package device;

import android.app.DevicePackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the customised Android system: every context, the application's and each
 * activity's, gets the device's package manager.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContextImpl extends ShadowContextImpl {
    @RealObject
    private Object contextImpl;

    @Implementation
    protected PackageManager getPackageManager() {
        return DevicePackageManager.of(contextImpl);
    }
}
