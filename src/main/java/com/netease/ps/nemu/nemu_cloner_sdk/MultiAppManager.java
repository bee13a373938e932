/*
 * Lists, clones, removes and launches apps across the default user and managed users 10 to 13,
 * driving hidden PackageManager and Context methods through reflection. Listing goes through
 * getAppsAsUser, which keeps enabled, non-system, cloneable packages that resolve a startable
 * activity. Adding first picks a target user with getTargetUserId and makes sure that user exists
 * through the shared MultiUserManager. It then confirms the package is present for the source user
 * and installs the existing package for the target user, reporting through the callback. Activity
 * starts first make sure the user is running. Reflection failures are printed and become empty
 * lists, null intents, silent returns or an internal-error callback.
 */
package com.netease.ps.nemu.nemu_cloner_sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 多App管理类
 */
public class MultiAppManager {

    private final Context mContext;

    /**
     * Shared by every add and start call of this manager, so its caches of existing and running
     * users last for the manager's lifetime.
     */
    private final MultiUserManager mMultiUserManager;

    /**
     * 构造MultiAppManager
     *
     * @param context 上下文
     */
    public MultiAppManager(Context context) {
        mContext = context.getApplicationContext();
        mMultiUserManager = new MultiUserManager(mContext);
    }

    /**
     * 获取所有App
     *
     * @param includedDefaultUser 是否包含默认用户UserId:0的App
     * @return 返回App列表
     */
    @NonNull
    public List<HiddenPackageInfo> getAllApps(boolean includedDefaultUser) {

        // Results are joined in user order: the default user first when requested, then 10 through
        // 13. One package can therefore appear several times with different user ids, and with
        // includedDefaultUser false this makes four per-user scans.
        List<HiddenPackageInfo> appList = new ArrayList<>();

        if (includedDefaultUser) {
            List<HiddenPackageInfo> pkgList = getAppsAsUser(
                    HiddenPackageInfo.DEFAULT_USER_ID);
            for (int i = 0; i < pkgList.size(); i++) {
                appList.add(pkgList.get(i));
            }
        }

        for (int id = HiddenPackageInfo.START_USER_ID;
             id <= HiddenPackageInfo.END_USER_ID; id++) {

            List<HiddenPackageInfo> pkgList = getAppsAsUser(id);
            for (int i = 0; i < pkgList.size(); i++) {
                appList.add(pkgList.get(i));
            }
        }

        return appList;
    }

    /**
     * Lists the packages of one user that are enabled, are neither system nor updated-system apps,
     * are not marked uncloneable, and have a startable activity. A reflection failure yields an
     * empty list rather than null.
     */
    @NonNull
    private List<HiddenPackageInfo> getAppsAsUser(int userId) {

        List<HiddenPackageInfo> hiddenPackageInfos = new ArrayList<>();

        PackageManager pm = mContext.getPackageManager();

        // 通过反射实现
        try {
            Method gipMethod = pm.getClass().getMethod("getInstalledPackages",
                    int.class, int.class);

            // GET_META_DATA is requested so that metaData is filled in for the cloneable check
            // below.
            List<PackageInfo> packageInfos =
                    (List<PackageInfo>) gipMethod.invoke(pm, PackageManager.GET_META_DATA,
                            userId);

            for (PackageInfo packageInfo : packageInfos) {

                if (packageInfo.applicationInfo == null) {
                    continue;
                }

                ApplicationInfo appInfo = packageInfo.applicationInfo;

                // 仅处理可用的非系统包
                if (!appInfo.enabled
                        || (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM
                        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    continue;
                }

                // 判断此包是否可以克隆
                if (appInfo.metaData != null) {

                    // A missing key defaults to true, and a null metaData skips the check, so only
                    // an explicit false excludes the app.
                    boolean cloneable = appInfo.metaData.getBoolean(
                            "com.netease.ps.nemu.nemu_cloner_sdk.cloneable",
                            true);

                    if (!cloneable) {
                        continue;
                    }
                }

                // 判断是否存在启动器
                boolean hasInfo = false;

                Intent intent = getLaunchIntentForPackageAsUser(appInfo.packageName, userId);
                if (intent != null) {
                    // resolveActivity takes no user id, so the explicit component is also checked
                    // against the user of this context.
                    ResolveInfo ri = pm.resolveActivity(intent, 0);
                    if (ri != null) hasInfo = true;
                }

                if (hasInfo) {
                    HiddenPackageInfo pkg =
                            new HiddenPackageInfo(userId, packageInfo.applicationInfo);
                    hiddenPackageInfos.add(pkg);
                }
            }

        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return hiddenPackageInfos;
    }

    /**
     * 添加一个App
     *
     * @param packageName        包名
     * @param userId             添加当前包名的UserId
     * @param onPackageInstalled 添加App的回调接口，成功后会回调InstallationResult的值，可为null
     */
    public void addAppFromUser(@NonNull String packageName,
                               int userId,
                               @Nullable OnPackageInstallationResult onPackageInstalled) {
        PackageManager pm = mContext.getPackageManager();

        // Chosen before anything else. getTargetUserId picks either the default user or the first
        // free managed user.
        int targetUserId = getTargetUserId(packageName, userId);

        // 是否找到了合法的UserId
        if (targetUserId == HiddenPackageInfo.INVALID_USER_ID) {
            // With no free user id, the method returns without calling the callback at all.
            return;
        }

        // The target user must exist before a package can be installed into it, and failure to
        // create it is reported as an internal error.
        boolean isValid = mMultiUserManager.createUserIfNeeded(targetUserId);
        if (!isValid) {
            if (onPackageInstalled != null) {
                onPackageInstalled.onInstallationResult(
                        OnPackageInstallationResult.INSTALL_FAILED_INTERNAL_ERROR, packageName,
                        targetUserId);
            }
            return;
        }

        // 确认包存在
        PackageInfo packageInfo = null;
        try {
            // The existence check queries the source user, not the target, because the package is
            // copied from there. A reflection failure leaves packageInfo null and ends in the
            // INSTALL_FAILED_INVALID_URI callback.
            Method gipMethod = pm.getClass().getMethod("getInstalledPackages",
                    int.class, int.class);

            // Searches the packages of the source userId with flags 0, so no filtering is applied.
            // If the list holds the name more than once, the last match wins.
            List<PackageInfo> packageInfos =
                    (List<PackageInfo>) gipMethod.invoke(pm, 0, userId);

            for (PackageInfo pi : packageInfos) {
                if (pi.packageName.equals(packageName)) {
                    packageInfo = pi;
                }
            }

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        if ((packageInfo == null) || (packageInfo.applicationInfo == null)) {
            if (onPackageInstalled != null) {
                // INSTALL_FAILED_INVALID_URI is reported with a null package name and the chosen
                // target user.
                onPackageInstalled.onInstallationResult(
                        OnPackageInstallationResult.INSTALL_FAILED_INVALID_URI,
                        null,
                        targetUserId);
            }
            return;
        }

        // On reflection errors the callback gets INSTALL_FAILED_INTERNAL_ERROR.
        installExistingPackageAsUser(packageName, targetUserId, onPackageInstalled);
    }

    /**
     * 删除一个App
     *
     * @param packageName           包名
     * @param userId                当前包名的UserId
     * @param onPackageDeleteResult 删除App的回调接口，成功后会回调UninstallResult的值，可为null
     */
    public void deleteAppAsUser(@NonNull final String packageName,
                                final int userId,
                                @Nullable final OnPackageDeleteResult onPackageDeleteResult) {

        // The observer's packageName parameter shadows the method argument and is ignored. The
        // callback gets the return code and the userId captured from this call.
        IPackageDeleteObserver.Stub observer = new IPackageDeleteObserver.Stub() {

            @Override
            public void packageDeleted(String packageName, int returnCode) {
                if (onPackageDeleteResult != null) {
                    onPackageDeleteResult.onUninstallResult(returnCode, userId);
                }
            }

        };

        PackageManager packageManager = mContext.getPackageManager();

        try {
            Field mPMField = packageManager.getClass().getDeclaredField("mPM");
            mPMField.setAccessible(true);

            Object mPM = mPMField.get(packageManager);

            Method deletePackageAsUserMethod = mPM.getClass().getMethod(
                    "deletePackageAsUser",
                    String.class,
                    IPackageDeleteObserver.class,
                    int.class,
                    int.class);

            // Delete flags are 0. On a reflection failure the observer is never called, so
            // onPackageDeleteResult gets no result.
            deletePackageAsUserMethod.invoke(mPM, packageName, observer, userId,
                    0);

        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动App
     *
     * @param packageName 包名
     * @param userId      当前包名的UserId
     */
    public void launchAppAsUser(@NonNull String packageName, int userId) {

        // A package with no info or launcher activity for this user gives null, and nothing is
        // started.
        Intent launchIntent = getLaunchIntentForPackageAsUser(packageName, userId);

        if (launchIntent != null) {
            startActivityAsUser(launchIntent, userId);
        }
    }

    /**
     * 显示App详情
     *
     * @param intent App详情所需要的Intent
     * @param userId 当前UserId
     */
    public void showAppDetailsAsUser(@NonNull Intent intent, int userId) {
        startActivityAsUser(intent, userId);
    }

    /**
     * 开启PackageUninstaller
     *
     * @param intent 开启PackageUninstaller所需要的Intent
     * @param userId 当前UserId
     */
    public void startPackageUninstallerAsUser(@NonNull Intent intent, int userId) {
        startActivityAsUser(intent, userId);
    }

    /**
     * Shared by launch, details and uninstaller starts. The user is started first when not already
     * running, and if that fails the intent is dropped without error.
     */
    private void startActivityAsUser(@NonNull Intent intent, int userId) {
        // auto start user if it is necessary.
        if (!mMultiUserManager.startUserIfNeeded(userId)) {
            return;
        }

        try {
            Method startActivityAsUserMethod = ContextWrapper.class.getMethod("startActivityAsUser",
                    Intent.class, UserHandle.class);
            // UserHandle(int) builds a handle for the raw user id, and the hidden
            // startActivityAsUser then starts the intent in that user from the application
            // context.
            Constructor<?> userHandleConstructor = UserHandle.class.getConstructor(
                    int.class
            );
            Object userHandle = userHandleConstructor.newInstance(userId);
            startActivityAsUserMethod.invoke(mContext, intent, userHandle);
        } catch (InstantiationException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an explicit start intent for the package under the given user, preferring an
     * ACTION_MAIN activity in CATEGORY_INFO and falling back to CATEGORY_LAUNCHER. The first match
     * of the query that succeeds is used. Returns null when neither query matches or reflection
     * fails.
     */
    @Nullable
    private Intent getLaunchIntentForPackageAsUser(@NonNull String packageName, int userId) {

        Intent launchIntent = null;
        PackageManager pm = mContext.getPackageManager();

        try {
            Method queryIntentActivitiesAsUserMethod =
                    pm.getClass().getMethod("queryIntentActivitiesAsUser",
                            Intent.class, int.class, int.class);

            Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
            intentToResolve.addCategory(Intent.CATEGORY_INFO);
            intentToResolve.setPackage(packageName);
            List<ResolveInfo> ris = (List<ResolveInfo>) queryIntentActivitiesAsUserMethod.
                    invoke(pm, intentToResolve, 0, userId);

            // Otherwise, try to find a main launcher activity.
            if (ris == null || ris.size() <= 0) {
                // reuse the intent instance
                intentToResolve.removeCategory(Intent.CATEGORY_INFO);
                intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
                intentToResolve.setPackage(packageName);
                ris = (List<ResolveInfo>) queryIntentActivitiesAsUserMethod.
                        invoke(pm, intentToResolve, 0, userId);
            }

            if (ris == null || ris.size() <= 0) {
                return null;
            }

            // The copy keeps ACTION_MAIN, the category that matched and the package, and gains the
            // resolved class name.
            launchIntent = new Intent(intentToResolve);
            // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
            // context, not from an Activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setClassName(ris.get(0).activityInfo.packageName,
                    ris.get(0).activityInfo.name);

        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return launchIntent;
    }

    /**
     * Makes an already installed package available to another user through the hidden
     * installExistingPackageAsUser on mPM. The callback receives its integer result unchanged, or
     * INSTALL_FAILED_INTERNAL_ERROR when any reflection step fails.
     */
    private void installExistingPackageAsUser(@NonNull String packageName, int userId,
                                              @Nullable OnPackageInstallationResult onPackageInstalled) {

        PackageManager packageManager = mContext.getPackageManager();

        try {
            Field mPMField = packageManager.getClass().getDeclaredField("mPM");
            mPMField.setAccessible(true);

            Object mPM = mPMField.get(packageManager);

            Method installExistingPackageAsUserMethod = mPM.getClass().getMethod(
                    "installExistingPackageAsUser",
                    String.class,
                    int.class);

            // 返回值为INSTALL_SUCCEEDED或者对应的错误码
            int installResult = (Integer) installExistingPackageAsUserMethod.invoke(mPM,
                    packageName, userId);

            if (onPackageInstalled != null) {
                onPackageInstalled.onInstallationResult(installResult, packageName, userId);
            }

        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            e.printStackTrace();
            if (onPackageInstalled != null) {
                onPackageInstalled.onInstallationResult(
                        OnPackageInstallationResult.INSTALL_FAILED_INTERNAL_ERROR, packageName,
                        userId);
            }
        }
    }

    /**
     * Picks where a clone goes. From a non-default source, the default user comes first if the
     * package is not already listed there; otherwise the first of users 10 to 13 not listing it
     * wins. Example: cloning from user 0 a package already listed in users 10 and 11 returns 12,
     * and if all four list it the result is -1. Listing goes through getAppsAsUser, so a package
     * that is present but disabled or without a startable activity counts as absent.
     */
    private int getTargetUserId(@NonNull String packageName, int srcUserId) {
        // 判断克隆的应用是否存在于普通用户，如果不存在，则安装到普通用户
        if (srcUserId != HiddenPackageInfo.DEFAULT_USER_ID) {
            boolean hasInDefaultUser = false;

            List<HiddenPackageInfo> defaultUserPackages = getAppsAsUser(
                    HiddenPackageInfo.DEFAULT_USER_ID);

            for (int i = 0; i < defaultUserPackages.size(); i++) {
                if (defaultUserPackages.get(i).getPackageName().equals(packageName)) {
                    hasInDefaultUser = true;
                    break;
                }
            }

            if (!hasInDefaultUser) {
                return HiddenPackageInfo.DEFAULT_USER_ID;
            }
        }

        // 检索从START_USER_ID到END_USER_ID并选择一个合适的UserId
        for (int id = HiddenPackageInfo.START_USER_ID;
             id <= HiddenPackageInfo.END_USER_ID; id++) {

            boolean hasInTargetUserId = false;
            // Each id triggers a full package scan, so one call can scan up to five users.
            List<HiddenPackageInfo> packages = getAppsAsUser(id);

            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i).getPackageName().equals(packageName)) {
                    hasInTargetUserId = true;
                    break;
                }
            }

            if (!hasInTargetUserId) {
                return id;
            }
        }

        // 没有找到合法的UserId,返回
        return HiddenPackageInfo.INVALID_USER_ID;
    }
}
