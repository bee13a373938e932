/*
 * Tests MultiAppManager, which places copies of installed apps into other users and lists,
 * launches and deletes them. setUp installs Notes. The callbacks append each result as text to one
 * list, so a test can assert both the order of the calls and their codes. allApps() renders the
 * manager's listing as "package user" strings.
 */
package com.netease.ps.nemu.nemu_cloner_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;

import com.netease.mumu.cloner.TestApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK's apps in other users, on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MultiAppManagerTest {
    private Application application;
    private MultiAppManager manager;
    private final List<String> results = new ArrayList<>();
    /**
     * Records the result code, package name and user of each install.
     */
    private final OnPackageInstallationResult onInstalled = (code, name, userId) -> results.add(code + " " + name + " " + userId);
    private final OnPackageDeleteResult onDeleted = (code, userId) -> results.add("deleted " + code + " " + userId);

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        manager = new MultiAppManager(application);
        TestApps.install("com.b.note", "Notes");
    }

    private List<String> allApps() {
        List<String> apps = new ArrayList<>();
        for (HiddenPackageInfo info : manager.getAllApps(false)) {
            apps.add(info.getPackageName() + " " + info.getUserId());
        }
        return apps;
    }

    @Test
    public void addsAnAppToTheNextFreeUserAndRemovesIt() {
        manager.addAppFromUser("com.b.note", 0, onInstalled);
        manager.addAppFromUser("com.b.note", 0, onInstalled);
        // Each add takes the next free user, 10 and then 11.
        assertEquals(Arrays.asList("com.b.note 10", "com.b.note 11"), allApps());
        manager.deleteAppAsUser("com.b.note", 10, onDeleted);
        manager.deleteAppAsUser("com.b.note", 10, onDeleted);
        // The first delete from user 10 returns 1. The second finds nothing there and returns -1.
        assertEquals(Arrays.asList("1 com.b.note 10", "1 com.b.note 11", "deleted 1 10", "deleted -1 10"), results);
        assertEquals(Arrays.asList("com.b.note 11"), allApps());
        // Removing an app does not remove users: three are still listed at the end.
        assertEquals(3, application.getSystemService(UserManager.class).getUsers().size());
    }

    @Test
    public void listsOnlyCloneableLaunchableApps() throws Exception {
        Bundle optOut = new Bundle();
        // The SDK's opt-out key differs from the one used in ClonerActivityTest.
        optOut.putBoolean("com.netease.ps.nemu.nemu_cloner_sdk.cloneable", false);
        TestApps.install("com.c.hidden", "Hidden", optOut);
        // Installed without an activity, this package has nothing to launch.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.d.service";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = "com.d.service";
        shadowOf(application.getPackageManager()).installPackage(service);
        for (String packageName : Arrays.asList("com.c.hidden", "com.d.service", "com.b.note")) {
            manager.addAppFromUser(packageName, 0, onInstalled);
        }
        // Every add reports code 1 in user 10, yet only the launchable, cloneable Notes is listed.
        assertEquals(Arrays.asList("1 com.c.hidden 10", "1 com.d.service 10", "1 com.b.note 10"), results);
        assertEquals(Arrays.asList("com.b.note 10"), allApps());
    }

    @Test
    public void reportsAnUnknownPackage() {
        manager.addAppFromUser("com.x.unknown", 0, onInstalled);
        // An unknown package reports -3 with a null name, still naming user 10.
        assertEquals(Arrays.asList("-3 null 10"), results);
    }

    @Test
    public void launchesAnAppAsItsUser() {
        manager.addAppFromUser("com.b.note", 0, null);
        manager.launchAppAsUser("com.b.note", 10);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("com.b.note.Main", started.getComponent().getClassName());
        // Launching starts the app's Main activity and leaves user 10 running.
        assertTrue(application.getSystemService(UserManager.class).isUserRunning(UserHandle.of(10)));
    }

    @Test
    public void describesThePackageAsItsUserSeesIt() {
        manager.addAppFromUser("com.b.note", 0, null);
        HiddenPackageInfo info = HiddenPackageInfo.createHiddenPackageInfo(application, "com.b.note", 10);
        assertEquals(10, info.getUserId());
        assertEquals("com.b.note", info.getApplicationInfo().packageName);
        // A description exists only for a user the package was added to, so user 11 gives null.
        assertNull(HiddenPackageInfo.createHiddenPackageInfo(application, "com.b.note", 11));
    }

    @Test
    public void doesNotTakeAnotherNewUserForTheOneAskedFor() {
        // On a fresh device, asking for user 11 returns false.
        assertFalse(new MultiUserManager(application).createUserIfNeeded(11));
    }
}
