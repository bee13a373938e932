/*
 * Decides whether a package is hidden by matching its original package name against a fixed list
 * of regular expressions, held by a lazily created shared instance.
 */
package com.netease.mumu.cloner;

import com.netease.ps.nemu.nemu_cloner_sdk.NemuClonerApi;

import java.util.ArrayList;
import java.util.regex.Pattern;

class BlackList {
    private static final String PATTERN_QIANNVYOUHUN = ".*com\\.netease\\.l10.*";

    private ArrayList<Pattern> patterns = new ArrayList<>(1);
    private static BlackList instance;

    /**
     * Takes the lock only while no instance exists yet.
     */
    static BlackList get() {
        if (instance != null) {
            return instance;
        }

        synchronized (BlackList.class) {
            if (instance != null) {
                return instance;
            }

            instance = new BlackList();
        }

        return instance;
    }

    private BlackList() {
        patterns.add(Pattern.compile(PATTERN_QIANNVYOUHUN));
    }

    /**
     * Clone names map back to the original, so every clone of a matching package is filtered too;
     * matches() requires the whole name to fit the pattern.
     */
    boolean shouldFilter(String packageName) {
        String pkgName = NemuClonerApi.getOriginalPackageName(packageName);
        for (Pattern pattern : patterns) {
            if (pattern.matcher(pkgName).matches()) {
                return true;
            }
        }
        return false;
    }
}
