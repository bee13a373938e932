package android.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the package manager of the customised Android system that the SDK was made for:
 * the hidden calls that Android 15 under Robolectric lacks, on top of Robolectric's package
 * manager. It keeps the packages added for users 10 to 13; its field mPM holds the system's
 * package service, with the hidden calls that the SDK reaches there.
 */
public class DevicePackageManager extends ApplicationPackageManager {
    private static DevicePackageManager current;
    private static Object currentThread;

    private final Map<Integer, Set<String>> userPackages = new HashMap<>();
    private final PackageService mPM = new PackageService();

    private DevicePackageManager(ContextImpl context) {
        super(context, ActivityThread.getPackageManager());
    }

    /** One package manager for each run of the application, shared by all its contexts. */
    public static DevicePackageManager of(Object contextImpl) {
        Object thread = RuntimeEnvironment.getActivityThread();
        if (current == null || currentThread != thread) {
            current = new DevicePackageManager((ContextImpl) contextImpl);
            currentThread = thread;
        }
        return current;
    }

    private Set<String> packagesOf(int userId) {
        return userPackages.computeIfAbsent(userId, id -> new HashSet<>());
    }

    private boolean isInstalled(String packageName) {
        try {
            getPackageInfo(packageName, 0);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /** User 0 has the packages installed; users 10 to 13 those added for them. */
    public List<PackageInfo> getInstalledPackages(int flags, int userId) {
        if (userId == 0) {
            return getInstalledPackages(flags);
        }
        List<PackageInfo> packages = new ArrayList<>();
        for (String packageName : packagesOf(userId)) {
            try {
                packages.add(getPackageInfo(packageName, flags));
            } catch (NameNotFoundException e) {
                // removed from the device meanwhile
            }
        }
        return packages;
    }

    /**
     * Installs again the package whose APK that is, named by its original name and the clone id
     * in bits 24 to 31 of the flags, with the same resources and launcher activities.
     */
    public void installPackage(Uri apk, IPackageInstallObserver observer, int flags, String installer)
            throws RemoteException, NameNotFoundException {
        for (PackageInfo source : getInstalledPackages(0)) {
            if (source.applicationInfo == null || !apk.getPath().equals(source.applicationInfo.sourceDir)) {
                continue;
            }
            String name = source.packageName.replaceFirst("\\.p71bHrVo_[0-9]+$", "")
                    + ".p71bHrVo_" + ((flags >>> 24) & 0xff);
            PackageInfo clone = new PackageInfo();
            clone.packageName = name;
            clone.applicationInfo = new ApplicationInfo(source.applicationInfo);
            clone.applicationInfo.packageName = name;
            ShadowPackageManager shadow = Shadow.extract(this);
            shadow.installPackage(clone);
            ShadowPackageManager.resources.put(name, getResourcesForApplication(source.applicationInfo));
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo activity : queryIntentActivities(launcher.setPackage(source.packageName), 0)) {
                ComponentName component = new ComponentName(name, activity.activityInfo.name);
                shadow.addActivityIfNotPresent(component);
                shadow.addIntentFilterForActivity(component, filter);
            }
            observer.packageInstalled(name, 1);
            return;
        }
        observer.packageInstalled(null, -2);
    }

    /** Removes the package from the device and from every user. */
    @Override
    public void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
        int result = -1;
        if (isInstalled(packageName)) {
            ((ShadowPackageManager) Shadow.extract(this)).deletePackage(packageName);
            for (Set<String> packages : userPackages.values()) {
                packages.remove(packageName);
            }
            result = 1;
        }
        try {
            observer.packageDeleted(packageName, result);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /** The system's package service, as the SDK reaches it through the field mPM. */
    public class PackageService {
        public int installExistingPackageAsUser(String packageName, int userId) {
            if (!isInstalled(packageName)) {
                return -3;
            }
            packagesOf(userId).add(packageName);
            return 1;
        }

        public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
            if (userId != 0 && !packagesOf(userId).contains(packageName)) {
                return null;
            }
            try {
                return DevicePackageManager.this.getApplicationInfo(packageName, flags);
            } catch (NameNotFoundException e) {
                return null;
            }
        }

        public void deletePackageAsUser(String packageName, IPackageDeleteObserver observer, int userId, int flags)
                throws RemoteException {
            observer.packageDeleted(packageName, packagesOf(userId).remove(packageName) ? 1 : -1);
        }
    }
}
