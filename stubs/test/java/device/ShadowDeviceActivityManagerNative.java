/*
 * Wraps Robolectric's activity manager in a proxy: startUserInBackground, unlike Android's, starts
 * nothing and only marks the user running and unlocked, returning true.
 */
package device;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.os.UserHandle;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManagerNative;
import org.robolectric.shadows.ShadowUserManager;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the customised Android system's activity manager: startUserInBackground marks the
 * user running; every other call goes to Robolectric's.
 */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowDeviceActivityManagerNative extends ShadowActivityManagerNative {
    @Implementation
    public static IActivityManager getDefault() {
        final IActivityManager robolectric = ShadowActivityManagerNative.getDefault();
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("startUserInBackground")) {
                        return method.invoke(robolectric, args);
                    }
                    ShadowUserManager users = Shadow.extract(
                            RuntimeEnvironment.getApplication().getSystemService(UserManager.class));
                    users.setUserState(UserHandle.of((Integer) args[0]), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
                    return true;
                });
    }
}
