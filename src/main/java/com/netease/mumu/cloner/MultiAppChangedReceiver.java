/*
 * Turns package broadcasts into four abstract callbacks for subclasses. A fresh install triggers
 * onAddPackage, and a full removal triggers onRemovePackage. A custom action reporting a package
 * event for another user triggers onClone or onCloneDelete with that user's id.
 */
package com.netease.mumu.cloner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract  class  MultiAppChangedReceiver extends BroadcastReceiver {
    public static final String MULTI_APP_ACTION="nemu.intent.action.PACKAGE_OCCUR_ON_NOT_DEVICE_OWNER_USER" ;
    public static final String EXTRA_USERID="nemu.intent.extra.package.occur.USERID" ;
    public static final String EXTRA_ACTION="nemu.intent.extra.package.occur.ACTION" ;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            boolean isReplace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // Updates also arrive as ACTION_PACKAGE_ADDED with EXTRA_REPLACING set, so only fresh
            // installs reach onAddPackage.
            if (!isReplace) {
                onAddPackage(packageName);
            }
        } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            onRemovePackage(packageName);
        } else if (MULTI_APP_ACTION.equals(action)) {
            String packageAction = intent.getStringExtra(EXTRA_ACTION);
            // The user id is 0 if the extra is missing.
            int userId = intent.getIntExtra(EXTRA_USERID, 0);
            String packageName = intent.getData().getSchemeSpecificPart();
            // A missing inner action or package name, or any inner action other than added or
            // removed, is ignored.
            if (packageAction != null && packageName != null) {
                switch (packageAction) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        onClone(packageName,userId);
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        onCloneDelete(packageName,userId);
                        break;
                }
            }
        }
    }

    public abstract void onAddPackage(String packageName);

    public abstract void onRemovePackage(String packageName);

    public abstract void onClone(String packageName,int userId);

    public abstract void onCloneDelete(String packageName,int userId);

}
