/*
 * Callback for clone installation results, with the result codes that NemuClonerApi passes to it
 * or turns into text.
 */
package com.netease.ps.nemu.nemu_cloner_sdk;

public interface OnPackageInstallationResult {
    // Result code specific to cloning an app.
    int INSTALL_FAILED_MAX_CLONE_REACHED = -101;
    // Result code specific to cloning an app.
    int INSTALL_FAILED_SOURCE_PACKAGE_NOT_FOUND = -100;
    /**
     * 1 is the only success value and every failure is negative; NemuClonerApi itself sets -101
     * when no clone id is free and -110 when the reflective call fails.
     */
    int INSTALL_SUCCEEDED = 1;
    int INSTALL_FAILED_ALREADY_EXISTS = -1;
    int INSTALL_FAILED_INVALID_APK = -2;
    int INSTALL_FAILED_INVALID_URI = -3;
    int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;
    int INSTALL_FAILED_DUPLICATE_PACKAGE = -5;
    int INSTALL_FAILED_NO_SHARED_USER = -6;
    int INSTALL_FAILED_UPDATE_INCOMPATIBLE = -7;
    int INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = -8;
    int INSTALL_FAILED_MISSING_SHARED_LIBRARY = -9;
    int INSTALL_FAILED_REPLACE_COULD_NOT_DELETE = -10;
    int INSTALL_FAILED_DEXOPT = -11;
    int INSTALL_FAILED_OLDER_SDK = -12;
    int INSTALL_FAILED_CONFLICTING_PROVIDER = -13;
    int INSTALL_FAILED_NEWER_SDK = -14;
    int INSTALL_FAILED_TEST_ONLY = -15;
    int INSTALL_FAILED_CPU_ABI_INCOMPATIBLE = -16;
    int INSTALL_FAILED_MISSING_FEATURE = -17;
    int INSTALL_FAILED_CONTAINER_ERROR = -18;
    int INSTALL_FAILED_INVALID_INSTALL_LOCATION = -19;
    int INSTALL_FAILED_MEDIA_UNAVAILABLE = -20;
    int INSTALL_FAILED_VERIFICATION_TIMEOUT = -21;
    int INSTALL_FAILED_VERIFICATION_FAILURE = -22;
    int INSTALL_FAILED_PACKAGE_CHANGED = -23;
    int INSTALL_FAILED_UID_CHANGED = -24;
    int INSTALL_FAILED_VERSION_DOWNGRADE = -25;
    int INSTALL_FAILED_INTERNAL_ERROR = -110;

    /**
     * packageName is null when NemuClonerApi reports a failure before reaching the system, and
     * errorDesc is 0 on every call it makes.
     */
    void onInstallationResult(int resultCode, String packageName, int errorDesc);
}
