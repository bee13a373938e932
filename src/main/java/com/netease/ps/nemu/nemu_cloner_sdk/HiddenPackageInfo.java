/*
 * Pairs an installed app's ApplicationInfo with the user id it was found under. The constants set
 * the user ids the rest of the SDK works with: 0 for the default user, 10 to 13 for managed users,
 * and -1 for none. createHiddenPackageInfo looks the app up for one user by calling the hidden
 * getApplicationInfo on the package manager's internal mPM object through reflection. It returns
 * null when the app is absent or any reflection step fails.
 */
package com.netease.ps.nemu.nemu_cloner_sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 可以隐藏包含UserId信息的包信息
 */
public class HiddenPackageInfo {

    /**
     * 管理App的起始UserId
     */
    public final static int START_USER_ID = 10;

    /**
     * 最多支持APP管理的账号个数
     * 目前仅支持最多4个（UserId为10到13）
     */
    public final static int END_USER_ID = 13;

    /**
     * 默认用户UserId
     */
    public final static int DEFAULT_USER_ID = 0;

    /**
     * 无效的用户UserId
     */
    public final static int INVALID_USER_ID = -1;

    /**
     * 自建用户名前缀
     */
    public final static String USER_NAME_PREFIX = "nemu_multi_user_";

    private final int mUserId;

    private final String mPackageName;

    private final ApplicationInfo mApplicationInfo;

    public HiddenPackageInfo(int userId, @NonNull ApplicationInfo applicationInfo) {
        // The name is read once here, so getPackageName keeps this value even if the packageName
        // field of the shared ApplicationInfo is later reassigned.
        mPackageName = applicationInfo.packageName;
        mUserId = userId;
        mApplicationInfo = applicationInfo;
    }

    /**
     * 获取包名字
     *
     * @return 包名字
     */
    @NonNull
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * 获取UserId
     *
     * @return UserId
     */
    public int getUserId() {
        return mUserId;
    }

    /**
     * 获取ApplicationInfo
     *
     * @return ApplicationInfo
     */
    @NonNull
    public ApplicationInfo getApplicationInfo() {
        return mApplicationInfo;
    }

    /**
     * 创建HiddenPackageInfo
     *
     * @param context 上下文
     * @param packageName 包名
     * @param userId UserId
     * @return 成功后返回创建好的HiddenPackageInfo，否则返回null
     */
    @Nullable
    public static HiddenPackageInfo createHiddenPackageInfo(Context context,
                                                            @NonNull String packageName,
                                                            int userId) {

        PackageManager packageManager = context.getPackageManager();

        // 通过反射实现
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses. A
            // missing field throws NoSuchFieldException, and the method then returns null.
            Field mPMField = packageManager.getClass().getDeclaredField("mPM");
            mPMField.setAccessible(true);

            Object mPM = mPMField.get(packageManager);

            Method getApplicationInfoMethod = mPM.getClass().getMethod("getApplicationInfo",
                    String.class, int.class, int.class);

            // Flags are 0, and the user id picks which user's copy of the package is queried.
            ApplicationInfo applicationInfo = (ApplicationInfo) getApplicationInfoMethod.
                    invoke(mPM, packageName, 0, userId);

            if (applicationInfo == null) {
                return null;
            }
            return new HiddenPackageInfo(userId, applicationInfo);

        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

}
