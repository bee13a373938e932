/*
 * Clones installed Android apps by reinstalling their APK with a clone index packed into the
 * install flags, and removes packages; both actions use hidden PackageManager methods found by
 * reflection. A clone package is recognised by a name suffix made of a dot, PACKAGE_INDEX_SEP and
 * a decimal id. getOriginalPackageName and getPackageCloneId split that suffix, and clonePackage
 * uses them to gather the ids already taken before picking the lowest free one below
 * getMaxAppCopyCount. Results reach the caller through OnPackageInstallationResult or
 * OnPackageDeleteResult, either at once on a local failure or later through the observer handed to
 * the hidden call. The translate methods turn those codes into string resources, and the log
 * helpers tag messages with the calling class, method and line.
 */
package com.netease.ps.nemu.nemu_cloner_sdk;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NemuClonerApi {
    /**
     * Also the id reported for a package without the clone suffix, so an installed original
     * occupies id 0 in clonePackage's search and clones then start at 1.
     */
    public static final int ID_NOT_CLONED = 0;
    private static final String PACKAGE_INDEX_SEP = "p71bHrVo_";
    /**
     * The clone id goes into the top byte of the install flags (bits 24 to 31), so ids 0 to 255
     * fit, which matches getMaxAppCopyCount.
     */
    private static final int INSTALL_INDEX_MASK_SHIFT = 24;
    private static final int INSTALL_INDEX_MASK = 0xff;
    /**
     * Sits in the low bits of the install flags and is ORed with the shifted clone index in
     * installPackage.
     */
    private static final int INSTALL_REPLACE_EXISTING = 2;

    /**
     * Get id of a (cloned) app. Return ID_NOT_CLONED if the app isn't cloned. Extract the id from
     * cloned package name (e.g., com.tencent.mm.p71bHrVo_1 => 1).
     *
     * @param packageName Package name to be parsed.
     * @return Id of the cloned app.
     */
    public static int getPackageCloneId(String packageName) {
        // The pattern needs a dot before the separator and digits running to the end; for example
        // "com.example.app." + PACKAGE_INDEX_SEP + "3" yields 3, while a name without the suffix
        // yields ID_NOT_CLONED.
        Pattern CLONE_ID_PATTERN = Pattern.compile("^.*\\." + PACKAGE_INDEX_SEP + "([0-9]+)$");
        Matcher m = CLONE_ID_PATTERN.matcher(packageName);
        if (!m.find()) return ID_NOT_CLONED;
        String id = m.group(1);
        try {
            // Digits too long for an int, such as eleven nines, throw here and fall back to
            // ID_NOT_CLONED; leading zeros are dropped, so a suffix of 007 gives 7.
            return Integer.valueOf(id);
        } catch (final NumberFormatException e) {
            return ID_NOT_CLONED;
        }
    }

    /**
     * Extract original package name from a cloned app
     *
     * @param packageName Package name to be parsed.
     * @return Original package name.
     */
    public static String getOriginalPackageName(String packageName) {
        // The greedy (.+) keeps everything before the last dot-separator-digits suffix, so "a.b."
        // + PACKAGE_INDEX_SEP + "12" gives "a.b"; a name without the suffix, or with nothing
        // before its dot, comes back unchanged.
        Pattern CLONED_PACKAGE_NAME_PATTERN
                = Pattern.compile("^(.+)\\." + PACKAGE_INDEX_SEP + "[0-9]+$");
        Matcher m = CLONED_PACKAGE_NAME_PATTERN.matcher(packageName);
        if (!m.find()) return packageName;
        return m.group(1);
    }

    /**
     * Extract original package name from a cloned app
     *
     * @param packageInfo {@link PackageInfo} object of a (cloned) app
     * @return Original package name of the given cloned app.
     */
    public static String getOriginalPackageName(@NonNull PackageInfo packageInfo) {
        return getOriginalPackageName(packageInfo.packageName);
    }

    /**
     * Clone an installed app.
     *
     * @param context            Context
     * @param packageName        Package name to be cloned.
     * @param installationResult Result of installation.
     * @see OnPackageInstallationResult
     */
    public static void clonePackage(Context context, String packageName,
                                    final OnPackageInstallationResult installationResult) {
        final PackageManager pm = context.getPackageManager();
        final List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        PackageInfo pkgInfo = null;
        // Using the original name means cloning a clone counts the same family of ids as cloning
        // the original.
        String originalPackageName = getOriginalPackageName(packageName);
        ArrayList<Integer> existingIds = new ArrayList<>(256);
        // A single pass finds the source package by exact name and collects the id of every
        // installed package in the same family; the original itself contributes ID_NOT_CLONED.
        for (PackageInfo pi : packageInfos) {
            if (pi.packageName.equals(packageName))
                pkgInfo = pi;
            String pkgName = getOriginalPackageName(pi.packageName);
            if (pkgName.equals(originalPackageName)) {
                int id = getPackageCloneId(pi.packageName);
                existingIds.add(id);
            }
        }
        // Only an exact installed match with application info can be cloned; this path reports
        // INSTALL_FAILED_INVALID_URI synchronously and calls installationResult without a null
        // check, so the callback must not be null here.
        if (pkgInfo == null || pkgInfo.applicationInfo == null) {
            log("Failed to clone package " + packageName);
            installationResult.onInstallationResult(
                    OnPackageInstallationResult.INSTALL_FAILED_INVALID_URI, null, 0);
            return;
        }

        // Picks the lowest id from 0 to 255 that is not yet taken; for example, with the original
        // and clones 1 and 3 installed, existingIds is [0, 1, 3] and cloneId becomes 2.
        int cloneId = -1;
        for (int i = 0; i < NemuClonerApi.getMaxAppCopyCount(); i++) {
            if (!existingIds.contains(i)) {
                cloneId = i;
                break;
            }
        }
        // Reached when every id from 0 to 255 is already taken; the method then stops without
        // installing anything.
        if (cloneId == -1) {
            installationResult.onInstallationResult(
                    OnPackageInstallationResult.INSTALL_FAILED_MAX_CLONE_REACHED, null, 0);
            return;
        }

        // The clone is installed from the source app's own APK path, as a file URI, with no
        // installer package name.
        String sourceDir = pkgInfo.applicationInfo.sourceDir;
        File apkFile = new File(sourceDir);
        Uri apkUri = Uri.fromFile(apkFile);
        installPackage(pm, apkUri, installationResult, cloneId, null);
    }

    /**
     * Removes a package through the hidden deletePackage method with flags 0. If the method cannot
     * be found or invoked, the callback gets DELETE_FAILED_INTERNAL_ERROR.
     */
    public static void uninstall(final Context context, String packageName,
                                 final OnPackageDeleteResult onPackageDeleteResult) {
        final PackageManager pm = context.getPackageManager();
        // Passes on only the return code; the package name argument is ignored and resultDesc is
        // always 0.
        IPackageDeleteObserver observer = new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                if (onPackageDeleteResult != null) {
                    onPackageDeleteResult.onUninstallResult(returnCode, 0);
                }
            }
        };
        try {
            Method deletePackage = pm.getClass().getMethod(
                    "deletePackage", String.class, IPackageDeleteObserver.class, int.class);
            deletePackage.invoke(pm, packageName, observer, 0);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            if (onPackageDeleteResult != null) {
                onPackageDeleteResult.onUninstallResult(
                        OnPackageDeleteResult.DELETE_FAILED_INTERNAL_ERROR, 0);
            }
        }
    }

    /**
     * Install a package.
     *
     * @param pm        Package manager
     * @param apkUri    URI of the apk to be install.
     * @param installationResult Result of installation.
     * @param cloneId   Clone id of the package.
     * @param installerPackageName Name of the package to be regarded as the installer of target
     *                             app.
     * @see OnPackageInstallationResult
     */
    private static void installPackage(
            PackageManager pm, Uri apkUri,
            final OnPackageInstallationResult installationResult,
            int cloneId, String installerPackageName) {

        // Forwards the result code and package name given to the observer, with errorDesc always
        // 0.
        IPackageInstallObserver observer = new IPackageInstallObserver.Stub() {
            @Override
            public void packageInstalled(String packageName, int resultCode)
                    throws RemoteException {
                if (installationResult != null) {
                    installationResult.onInstallationResult(resultCode, packageName, 0);
                }
            }
        };

        // For example, cloneId 5 gives 2 | (5 << 24) = 0x05000002; the mask keeps only the low 8
        // bits of the id, so an id of 256 would wrap to 0.
        int installFlags = INSTALL_REPLACE_EXISTING | (
                (cloneId & INSTALL_INDEX_MASK) << INSTALL_INDEX_MASK_SHIFT);

        // installPackage is looked up at runtime on the concrete PackageManager class. If the
        // lookup or call fails, the caller gets INSTALL_FAILED_INTERNAL_ERROR.
        try {
            // getMethod searches the public methods of the runtime class and its superclasses, and
            // any exception thrown inside the invoked method arrives wrapped in
            // InvocationTargetException.
            Method installPackage = pm
                    .getClass()
                    .getMethod("installPackage", Uri.class,
                            IPackageInstallObserver.class,
                            int.class, String.class);
            installPackage.invoke(pm, apkUri, observer, installFlags, installerPackageName);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            if (installationResult != null) {
                installationResult.onInstallationResult(
                        OnPackageInstallationResult.INSTALL_FAILED_INTERNAL_ERROR, null, 0);
            }
        }
    }

    /**
     * Size of the id space for cloned apps.
     *
     * @return The limit of cloned apps.
     */
    public static int getMaxAppCopyCount() {
        // Must not exceed INSTALL_INDEX_MASK + 1, because installPackage masks higher ids down so
        // that they collide with lower ones.
        return 256;
    }

    public static void log(String text) {
        String[] prefix = getLogPrefix();
        Log.i(prefix[0], prefix[1] + ": " + text);
    }

    private static String[] getLogPrefix() {
        // The trace begins with the frames of the capture itself and of this class's log helpers,
        // which are skipped so that the first remaining frame is the real caller.
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        for (StackTraceElement ste : stes) {
            String cln = ste.getClassName();
            String mtd = ste.getMethodName();
            // These are the frames of the stack capture itself, on the Android runtime and on
            // standard Java.
            if (cln.equals("dalvik.system.VMStack") && mtd.equals("getThreadStackTrace")
                    || cln.equals("java.lang.Thread") && mtd.equals("getStackTrace")) {
                continue;
            } else if (cln.equals(NemuClonerApi.class.getCanonicalName()) && (
                    mtd.equals("log") || mtd.equals("getLogPrefix") || mtd.equals("logCallStack")
            )) {
                continue;
            }
            // getLineNumber is negative when the line is unknown, so the message can read, for
            // example, "bar:-1".
            return new String[]{
                    ste.getClassName(),
                    String.format(Locale.ENGLISH, "%s:%d",
                            ste.getMethodName(),
                            ste.getLineNumber())
            };
        }
        // Reached only if every frame was skipped.
        return new String[]{
                NemuClonerApi.class.getCanonicalName(),
                "Method XXX, Line XXX"
        };
    }

    /**
     * Throwing and catching an Exception captures the current stack, and its printed trace is
     * logged as one message tagged with the caller of logCallStack, because getLogPrefix skips
     * this method.
     */
    public static void logCallStack() {
        try {
            throw new Exception();
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            sw.flush();
            log(sw.toString());
        }
    }

    /**
     * Resolves a result code to text from the app's string resources; codes without a case below,
     * including INSTALL_FAILED_INTERNAL_ERROR, get the unknown-failure text.
     */
    public static CharSequence translateInstallationResultCode(
            Context context, int resultCode) {
        return context.getText(translateInstallationResultCodeToResId(resultCode));
    }

    private static int translateInstallationResultCodeToResId(int resultCode) {
        switch (resultCode) {
            case OnPackageInstallationResult.INSTALL_FAILED_MAX_CLONE_REACHED:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_max_clone_reached;
            case OnPackageInstallationResult.INSTALL_FAILED_SOURCE_PACKAGE_NOT_FOUND:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_source_package_not_found;
            case OnPackageInstallationResult.INSTALL_SUCCEEDED:
                return R.string.com_netease_mumu_cloner_sdk__install_succeeded;
            case OnPackageInstallationResult.INSTALL_FAILED_ALREADY_EXISTS:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_already_exists;
            case OnPackageInstallationResult.INSTALL_FAILED_INVALID_APK:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_invalid_apk;
            case OnPackageInstallationResult.INSTALL_FAILED_INVALID_URI:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_invalid_uri;
            case OnPackageInstallationResult.INSTALL_FAILED_INSUFFICIENT_STORAGE:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_insufficient_storage;
            case OnPackageInstallationResult.INSTALL_FAILED_DUPLICATE_PACKAGE:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_duplicate_package;
            case OnPackageInstallationResult.INSTALL_FAILED_NO_SHARED_USER:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_no_shared_user;
            case OnPackageInstallationResult.INSTALL_FAILED_UPDATE_INCOMPATIBLE:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_update_incompatible;
            case OnPackageInstallationResult.INSTALL_FAILED_SHARED_USER_INCOMPATIBLE:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_shared_user_incompatible;
            case OnPackageInstallationResult.INSTALL_FAILED_MISSING_SHARED_LIBRARY:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_missing_shared_library;
            case OnPackageInstallationResult.INSTALL_FAILED_REPLACE_COULD_NOT_DELETE:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_replace_couldnt_delete;
            case OnPackageInstallationResult.INSTALL_FAILED_DEXOPT:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_dexopt;
            case OnPackageInstallationResult.INSTALL_FAILED_OLDER_SDK:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_older_sdk;
            case OnPackageInstallationResult.INSTALL_FAILED_CONFLICTING_PROVIDER:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_conflicting_provider;
            case OnPackageInstallationResult.INSTALL_FAILED_NEWER_SDK:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_newer_sdk;
            case OnPackageInstallationResult.INSTALL_FAILED_TEST_ONLY:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_test_only;
            case OnPackageInstallationResult.INSTALL_FAILED_CPU_ABI_INCOMPATIBLE:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_cpu_abi_incompatible;
            case OnPackageInstallationResult.INSTALL_FAILED_MISSING_FEATURE:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_missing_feature;
            case OnPackageInstallationResult.INSTALL_FAILED_CONTAINER_ERROR:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_container_error;
            case OnPackageInstallationResult.INSTALL_FAILED_INVALID_INSTALL_LOCATION:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_invalid_install_location;
            case OnPackageInstallationResult.INSTALL_FAILED_MEDIA_UNAVAILABLE:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_media_unavailable;
            case OnPackageInstallationResult.INSTALL_FAILED_VERIFICATION_TIMEOUT:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_verification_timeout;
            case OnPackageInstallationResult.INSTALL_FAILED_VERIFICATION_FAILURE:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_verification_failure;
            case OnPackageInstallationResult.INSTALL_FAILED_PACKAGE_CHANGED:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_package_changed;
            case OnPackageInstallationResult.INSTALL_FAILED_UID_CHANGED:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_uid_changed;
            case OnPackageInstallationResult.INSTALL_FAILED_VERSION_DOWNGRADE:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_version_downgrade;
            default:
                return R.string.com_netease_mumu_cloner_sdk__install_failed_unknown;
        }
    }

    /**
     * Uses the same scheme for deletion codes, where any code other than the four in
     * OnPackageDeleteResult maps to the unknown-failure text.
     */
    public static CharSequence translateDeletionResultCode(
            Context context, int resultCode) {
        return context.getText(translateDeletionResultCodeToResId(resultCode));
    }

    private static int translateDeletionResultCodeToResId(int resultCode) {
        switch (resultCode) {
            case OnPackageDeleteResult.DELETE_FAILED_DEVICE_POLICY_MANAGER:
                return R.string.com_netease_mumu_cloner_sdk__delete_failed_device_policy_manager;
            case OnPackageDeleteResult.DELETE_FAILED_USER_RESTRICTED:
                return R.string.com_netease_mumu_cloner_sdk__delete_failed_user_restricted;
            case OnPackageDeleteResult.DELETE_FAILED_INTERNAL_ERROR:
                return R.string.com_netease_mumu_cloner_sdk__delete_failed_internal_error;
            case OnPackageDeleteResult.DELETE_SUCCEEDED:
                return R.string.com_netease_mumu_cloner_sdk__delete_succeeded;
            default:
                return R.string.com_netease_mumu_cloner_sdk__delete_failed_unknown;
        }
    }
}
