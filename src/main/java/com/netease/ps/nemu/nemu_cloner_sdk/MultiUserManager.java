/*
 * Makes sure a user id exists and is running before the app manager installs into it or starts
 * activities in it, using hidden UserManager and ActivityManagerNative methods through reflection.
 * Each check asks the system only when the id is not yet in its cache set. Ids are only ever added
 * to those sets, never removed, so a later check for a cached id returns true without asking the
 * system again.
 */
package com.netease.ps.nemu.nemu_cloner_sdk;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 多用户管理类
 */
public class MultiUserManager {

    private final UserManager mUserManager;

    private Set<Integer> mExistedUsers;
    private Set<Integer> mRunningUsers;

    /**
     * 构造MultiUserManager
     *
     * @param context 上下文
     */
    public MultiUserManager(Context context) {
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        // An initial capacity of 4 fits the four managed ids 10 to 13.
        mExistedUsers = new HashSet<>(4);
        mRunningUsers = new HashSet<>(4);
    }

    /**
     * 如果需要，则创建用户
     *
     * @param userId 用户Id
     * @return 用户存在或者创建成功时返回true，否则返回false
     */
    public boolean createUserIfNeeded(int userId) {

        // 本地缓存加速
        if (mExistedUsers.contains(userId)) {
            return true;
        }

        // 通过反射实现
        try {

            // getDeclaredMethod searches only UserManager's runtime class. The hidden getUsers
            // returns UserInfo objects whose id field is read below.
            Method getUsersMethod = mUserManager.getClass().getDeclaredMethod("getUsers");

            // A null list is treated like an empty one and falls through to creation.
            List<Object> userList = (List<Object>) getUsersMethod.invoke(mUserManager);

            // 检测UserId是否已存在列表中
            if (userList != null) {
                for (int i = 0; i < userList.size(); i++) {
                    Object userInfo = userList.get(i);
                    Field idField = userInfo.getClass().getDeclaredField("id");
                    idField.setAccessible(true);

                    int curId = (int) idField.get(userInfo);
                    if (curId == userId) {
                        // 更新到本地缓存
                        mExistedUsers.add(userId);
                        // Id已存在
                        return true;
                    }
                }
            }

        } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
            // If the existing users cannot be read, no creation is attempted.
            return false;
        }

        // 创建新的用户
        try {
            Method createUserMethod = mUserManager.getClass().getDeclaredMethod("createUser",
                    String.class, int.class);

            // userId is used only in the name, for example nemu_multi_user_10, with flags 0. The
            // system picks the new user's id, so userId counts as created only when the two match.
            Object userInfo =
                    createUserMethod.invoke(mUserManager, HiddenPackageInfo.USER_NAME_PREFIX + userId,
                            0);

            // Example: asking for 11 when the system assigns 12 returns false and leaves 11
            // uncached, so the next call checks and tries creation again.
            if (userInfo != null
                    && userInfo.getClass().getDeclaredField("id").getInt(userInfo) == userId) {
                // 更新到本地缓存
                mExistedUsers.add(userId);
                // 用户创建成功
                return true;
            }

        } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 如果需要，则启动用户
     *
     * @param userId 用户Id
     * @return 用户开机成功返回true，否则返回false
     */
    public boolean startUserIfNeeded(int userId) {

        // 本地缓存加速
        if (mRunningUsers.contains(userId)) {
            return true;
        }

        // 检测UserId是否正在运行
        try {
            Constructor<?> userHandleConstructor = UserHandle.class.getConstructor(
                    int.class
            );
            // The hidden UserHandle(int) constructor wraps the raw id for the isUserRunning query.
            Object userHandle = userHandleConstructor.newInstance(userId);

            if (mUserManager.isUserRunning((UserHandle) userHandle)) {

                // 更新到本地缓存
                mRunningUsers.add(userId);
                // 正在运行
                return true;
            }
        } catch (InstantiationException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
            // A failure to build the handle returns false without trying to start the user.
            return false;
        }

        // 启动此用户
        try {
            // The user is started through
            // ActivityManagerNative.getDefault().startUserInBackground(userId). Only a true result
            // marks it as running.
            Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");

            Method getDefaultMethod = activityManagerNativeClass.getDeclaredMethod("getDefault");

            // getDefault is static, so it is invoked with a null receiver.
            Object activityManagerNative = getDefaultMethod.invoke(null);

            // Looked up with getDeclaredMethod on the runtime class of the returned object, so
            // only methods declared there are found.
            Method startUserInBackgroundMethod = activityManagerNative.getClass()
                    .getDeclaredMethod("startUserInBackground", int.class);

            boolean result = (boolean) startUserInBackgroundMethod.invoke(activityManagerNative, userId);

            if (result) {
                // 更新到本地缓存
                mRunningUsers.add(userId);
                // 启动成功
                return true;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }

        // A false result or a reflection failure is not cached, so the next call queries and tries
        // to start the user again.
        return false;
    }
}
