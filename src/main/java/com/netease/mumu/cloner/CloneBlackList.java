/*
 * Exposes a shared, mutable list of package names, preset with two entries.
 */
package com.netease.mumu.cloner;

import java.util.ArrayList;

public class CloneBlackList {

    public static ArrayList<String> blackList = new ArrayList<String>(2) {
        {
            add("com.mumu.launcher");
            add("com.mumu.store");
        }
    };
}
