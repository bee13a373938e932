/*
 * Callback for package removal results, with the codes NemuClonerApi reports or turns into text.
 */
package com.netease.ps.nemu.nemu_cloner_sdk;

public interface OnPackageDeleteResult {
    int DELETE_FAILED_DEVICE_POLICY_MANAGER = -2;
    int DELETE_FAILED_USER_RESTRICTED = -3;
    int DELETE_FAILED_INTERNAL_ERROR = -1;
    int DELETE_SUCCEEDED = 1;

    void onUninstallResult(int resultCode, int resultDesc);
}
