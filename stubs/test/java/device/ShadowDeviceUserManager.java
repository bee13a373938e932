package device;

import android.content.pm.UserInfo;
import android.os.UserManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUserManager;

/**
 * Stand-in for the customised Android system's users: createUser adds a user with the next free
 * id from 10.
 */
@Implements(value = UserManager.class, isInAndroidSdk = false)
public class ShadowDeviceUserManager extends ShadowUserManager {
    @Implementation
    protected UserInfo createUser(String name, int flags) {
        int id = 10;
        while (getUserInfo(id) != null) {
            id++;
        }
        addUser(id, name, flags);
        return getUserInfo(id);
    }
}
