/*
 * Tests NemuClonerApi's clone ids, its installs and uninstalls of renamed clones, and its result
 * texts. A clone's package name is the original's name plus ".p71bHrVo_" and a number. setUp
 * installs com.a.game as the source, and the callbacks append each result to one list so the order
 * of outcomes can be asserted.
 */
package com.netease.ps.nemu.nemu_cloner_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.netease.mumu.cloner.TestApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK's clone ids, renamed clones, uninstalls and result texts, on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NemuClonerApiTest {
    private Application application;
    private final List<String> results = new ArrayList<>();
    /**
     * Records the code and package name; the description is ignored.
     */
    private final OnPackageInstallationResult onInstalled = (code, name, desc) -> results.add(code + " " + name);
    private final OnPackageDeleteResult onDeleted = (code, desc) -> results.add("deleted " + code);

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        TestApps.install("com.a.game", "Game");
    }

    private boolean installed(String packageName) {
        try {
            // An absent package throws NameNotFoundException, which maps to false.
            application.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Test
    public void readsTheCloneIdAndOriginalNameOfAPackage() {
        // The clone id is the number after the ".p71bHrVo_" suffix, here 7. No suffix, no dot
        // before it, trailing non-digits, or a number above Integer.MAX_VALUE (2147483647) all
        // give 0.
        assertEquals(7, NemuClonerApi.getPackageCloneId("com.a.game.p71bHrVo_7"));
        assertEquals(0, NemuClonerApi.getPackageCloneId("com.a.game"));
        assertEquals(0, NemuClonerApi.getPackageCloneId("com.a.gamep71bHrVo_7"));
        assertEquals(0, NemuClonerApi.getPackageCloneId("com.a.game.p71bHrVo_7x"));
        assertEquals(0, NemuClonerApi.getPackageCloneId("com.a.game.p71bHrVo_99999999999"));
        // The original name strips the suffix. Without the dot the name is returned unchanged, and
        // the PackageInfo overload works the same way.
        assertEquals("com.a.game", NemuClonerApi.getOriginalPackageName("com.a.game.p71bHrVo_7"));
        assertEquals("com.a.gamep71bHrVo_7", NemuClonerApi.getOriginalPackageName("com.a.gamep71bHrVo_7"));
        PackageInfo clone = new PackageInfo();
        clone.packageName = "com.a.game.p71bHrVo_12";
        assertEquals("com.a.game", NemuClonerApi.getOriginalPackageName(clone));
    }

    @Test
    public void clonesAPackageUnderTheLowestFreeId() {
        NemuClonerApi.clonePackage(application, "com.a.game", onInstalled);
        NemuClonerApi.clonePackage(application, "com.a.game", onInstalled);
        NemuClonerApi.clonePackage(application, "com.b.unknown", onInstalled);
        // The first clone takes id 1 and the second id 2. An unknown source fails with
        // INSTALL_FAILED_INVALID_URI and a null name.
        assertEquals(Arrays.asList("1 com.a.game.p71bHrVo_1", "1 com.a.game.p71bHrVo_2",
                OnPackageInstallationResult.INSTALL_FAILED_INVALID_URI + " null"), results);
        assertTrue(installed("com.a.game.p71bHrVo_1") && installed("com.a.game.p71bHrVo_2"));
        // The installed clone has a launch intent of its own.
        assertTrue(application.getPackageManager().getLaunchIntentForPackage("com.a.game.p71bHrVo_2") != null);
    }

    @Test
    public void refusesACloneWhenEveryIdIsTaken() throws Exception {
        // Installing clones at every id from 1 up to one below getMaxAppCopyCount() leaves no id
        // for the next clone.
        for (int id = 1; id < NemuClonerApi.getMaxAppCopyCount(); id++) {
            TestApps.install("com.a.game.p71bHrVo_" + id, "Game " + id);
        }
        NemuClonerApi.clonePackage(application, "com.a.game", onInstalled);
        assertEquals(Arrays.asList(OnPackageInstallationResult.INSTALL_FAILED_MAX_CLONE_REACHED + " null"), results);
    }

    @Test
    public void uninstallsAPackage() {
        NemuClonerApi.clonePackage(application, "com.a.game", null);
        NemuClonerApi.uninstall(application, "com.a.game.p71bHrVo_1", onDeleted);
        NemuClonerApi.uninstall(application, "com.a.game.p71bHrVo_1", onDeleted);
        // The first uninstall succeeds with 1. Repeating it fails with
        // DELETE_FAILED_INTERNAL_ERROR, and the original stays installed.
        assertEquals(Arrays.asList("deleted 1", "deleted " + OnPackageDeleteResult.DELETE_FAILED_INTERNAL_ERROR), results);
        assertTrue(!installed("com.a.game.p71bHrVo_1") && installed("com.a.game"));
    }

    @Test
    public void translatesResultCodes() {
        // Known codes map to their strings: -2 is an invalid APK when installing, and -3 is
        // user-restricted when deleting. Unlisted codes such as -99 or 7 fall back to the unknown
        // message.
        assertEquals(application.getString(R.string.com_netease_mumu_cloner_sdk__install_failed_invalid_apk),
                NemuClonerApi.translateInstallationResultCode(application, -2).toString());
        assertEquals(application.getString(R.string.com_netease_mumu_cloner_sdk__install_failed_unknown),
                NemuClonerApi.translateInstallationResultCode(application, -99).toString());
        assertEquals(application.getString(R.string.com_netease_mumu_cloner_sdk__delete_failed_user_restricted),
                NemuClonerApi.translateDeletionResultCode(application, -3).toString());
        assertEquals(application.getString(R.string.com_netease_mumu_cloner_sdk__delete_failed_unknown),
                NemuClonerApi.translateDeletionResultCode(application, 7).toString());
    }
}
