/*
 * Installs apps into Robolectric's package manager, the way the tests expect to find them on a
 * device. Each package gets its label, its meta-data and this app's launcher icon, borrows this
 * app's resources, and gets a Main activity with a launcher filter.
 */
package com.netease.mumu.cloner;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Installs apps on the device stand-in, as they would be on the device before a test. */
public final class TestApps {
    /** A launchable app with this label and meta-data (or none), sharing this app's resources. */
    public static void install(String packageName, String label, Bundle metaData) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = R.mipmap.ic_launcher;
        info.applicationInfo.metaData = metaData;
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.installPackage(info);
        // Mapping the package to this app's resources lets label and icon lookups for it resolve.
        ShadowPackageManager.resources.put(packageName, RuntimeEnvironment.getApplication().getResources());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        device.addActivityIfNotPresent(main);
        // The MAIN/LAUNCHER filter gives the package a launch intent pointing at packageName.Main,
        // which the launch tests check.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        device.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Installs with no meta-data, so the app carries no opt-out flag.
     */
    public static void install(String packageName, String label) throws Exception {
        install(packageName, label, null);
    }
}
