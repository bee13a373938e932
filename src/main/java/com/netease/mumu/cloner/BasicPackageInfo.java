/*
 * Holds a package's label, icon, package name and user id, and orders these entries for display.
 * Every factory goes through fromApplicationInfo, which loads label and icon via
 * ApplicationResLoader and yields null when no icon loads. compareTo keeps clones of one app
 * together by original package name and clone index. Other entries sort by label: labels are split
 * into Chinese, letter and digit runs compared per kind, with Chinese runs ordered by pinyin. The
 * original name and clone index are computed lazily and reset by setPackageName.
 */
package com.netease.mumu.cloner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.netease.ps.nemu.nemu_cloner_sdk.HiddenPackageInfo;
import com.netease.ps.nemu.nemu_cloner_sdk.NemuClonerApi;

import java.util.ArrayList;

final class BasicPackageInfo implements Comparable<BasicPackageInfo>, Cloneable {

    /**
     * Returns null when the package isn't installed or no icon can be loaded for it.
     */
    @Nullable
    static BasicPackageInfo fromPackageName(@NonNull Context context, @NonNull String pkgName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return fromApplicationInfo(context, ai);
    }

    @Nullable
    static BasicPackageInfo fromHiddenPackageInfo(@NonNull Context context, @NonNull HiddenPackageInfo hpi) {
        BasicPackageInfo p = fromApplicationInfo(context, hpi.getApplicationInfo());
        if (p != null) {
            // Only clone records set a user id; the other factories leave DEFAULT_USER_ID.
            p.userId = hpi.getUserId();
        }
        return p;
    }

    @Nullable
    static BasicPackageInfo fromApplicationInfo(@NonNull Context context, @NonNull ApplicationInfo ai) {
        PackageManager pm = context.getPackageManager();
        BasicPackageInfo p = new BasicPackageInfo();
        p.label = ApplicationResLoader.loadLabel(ai, pm);
        p.setPackageName(ai.packageName);
        p.icon = ApplicationResLoader.loadIcon(context, ai);
        // Entries without a loadable icon are discarded rather than shown blank.
        if (p.icon == null) {
            return null;
        }
        return p;
    }

    @Override
    public int compareTo(@NonNull BasicPackageInfo other) {
        // Fills the lazy fields of both sides, including the other object, on first comparison.
        if (originalPackageName == null) {
            originalPackageName = NemuClonerApi.getOriginalPackageName(packageName);
            index = NemuClonerApi.getPackageCloneId(packageName);
        }
        if (other.originalPackageName == null) {
            other.originalPackageName = NemuClonerApi.getOriginalPackageName(other.packageName);
            other.index = NemuClonerApi.getPackageCloneId(other.packageName);
        }
        int result = originalPackageName.compareTo(other.originalPackageName);
        // Same original package: clones sort by clone index alone, ignoring labels.
        if (result == 0) {
            return Integer.compare(index, other.index);
        }

        // Different packages sort by label, falling back to original package name order when
        // labels tie.
        int labelResult = compareLabel(label.toString(), other.label.toString());
        if (labelResult != 0) {
            return labelResult;
        }
        return result;
    }

    /**
     * Only the CJK Unified Ideographs block counts here; ideographs outside it are treated as
     * letters because Character.isAlphabetic accepts them.
     */
    private static boolean isChinese(char c) {
        return (c >= 0x4e00 && c <= 0x9fff);
    }

    /**
     * Walks the runs pairwise with kinds ordered digits and others before letters before Chinese;
     * for example "App 10" and "App 9" split to [App, 10] and [App, 9], and 10 > 9 numerically
     * puts the first after.
     */
    private static int compareLabel(String x, String y) {
        ArrayList<String> xs = split(x);
        ArrayList<String> ys = split(y);

        int xsz = xs.size();
        int ysz = ys.size();
        for (int i = 0; i < xsz; ++i) {
            // x still has runs after all of y's tied, so x sorts after.
            if (i >= ysz) {
                return 1;
            }
            String xl = xs.get(i);
            String yl = ys.get(i);
            char c0 = xl.charAt(0);
            char c1 = yl.charAt(0);
            if (isChinese(c0)) {
                if (isChinese(c1)) {
                    int result = compareChinese(xl, yl);
                    if (result != 0) {
                        return result;
                    }
                } else {
                    return 1;
                }
            } else if (Character.isAlphabetic(c0)) {
                if (isChinese(c1)) {
                    return -1;
                }
                if (Character.isAlphabetic(c1)) {
                    int result = xl.compareTo(yl);
                    if (result != 0) {
                        return result;
                    }
                } else {
                    return 1;
                }
            } else {
                if (isChinese(c1) || Character.isAlphabetic(c1)) {
                    return -1;
                }
                // Digit runs compare numerically; a run too large for int throws and falls back to
                // string order.
                try {
                    int xlt = Integer.parseInt(xl, 10);
                    int ylt = Integer.parseInt(yl, 10);
                    if (xlt != ylt) {
                        return Integer.compare(xlt, ylt);
                    }
                } catch (NumberFormatException e) {
                    int result = xl.compareTo(yl);
                    if (result != 0) {
                        return result;
                    }
                }
            }
        }
        // Equal run counts with every run tied fall back to whole-string order; otherwise y has
        // more runs and x comes first.
        if (xsz == ysz) {
            return x.compareTo(y);
        }
        return -1;
    }

    /**
     * Removes '#' followed by one or two digits, then cuts the text into maximal runs of Chinese,
     * letters or digits; any other character ends a run and is discarded. Example: "Game #2 Pro"
     * becomes "Game  Pro" and splits to [Game, Pro]. An empty label yields an empty list.
     */
    private static ArrayList<String> split(String raw) {
        String x = raw.replaceAll("#[0-9]{1,2}", "");
        int lastb = 0;
        ArrayList<String> words = new ArrayList<>(4);
        char lastc = '\0';
        int len = x.length();
        for (int i = 0; i < len; ++i) {
            char c = x.charAt(i);

            if (isChinese(c)) {
                if (lastb < i && !isChinese(lastc)) {
                    words.add(x.substring(lastb, i));
                    lastb = i;
                }
            } else if (Character.isAlphabetic(c)) {
                if (lastb < i && (isChinese(lastc) || !Character.isAlphabetic(lastc))) {
                    words.add(x.substring(lastb, i));
                    lastb = i;
                }
            } else if (Character.isDigit(c)) {
                if (lastb < i && !Character.isDigit(lastc)) {
                    words.add(x.substring(lastb, i));
                    lastb = i;
                }
            } else {
                if (lastb < i) {
                    words.add(x.substring(lastb, i));
                }
                lastb = i + 1;
            }

            lastc = c;
        }

        if (lastb < len) {
            words.add(x.substring(lastb, len));
        }
        return words;
    }

    /**
     * Compares pinyin lists element by element; a null list for x sorts x first, checked before y,
     * and a list that is a prefix of the other sorts first.
     */
    private static int compareChinese(String xl, String yl) {
        ArrayList<String> xlp = PinyinUtil.getInstance().getPinyins(xl);
        ArrayList<String> ylp = PinyinUtil.getInstance().getPinyins(yl);
        if (xlp == null) {
            return -1;
        }
        if (ylp == null) {
            return 1;
        }
        for (int i = 0; i < xlp.size(); ++i) {
            if (i >= ylp.size()) {
                return 1;
            }
            int pr = xlp.get(i).compareTo(ylp.get(i));
            if (pr != 0) {
                return pr;
            }
        }
        return xlp.size() >= ylp.size() ? 0 : -1;
    }

    private int userId = DEFAULT_USER_ID;

    /**
     * 该应用apk包的原始图标
     */
    Bitmap icon;
    CharSequence label;

    /**
     * Lazy results of NemuClonerApi for packageName used by compareTo; null marks them as not yet
     * computed.
     */
    private String originalPackageName;
    private int index;
    private String packageName;

    public static final int DEFAULT_USER_ID = 0;

    /**
     * Shallow copy: the clone shares the icon bitmap and label object with this one.
     */
    @Override
    protected BasicPackageInfo clone() {
        try {
            return (BasicPackageInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Clearing the cached original name forces compareTo to recompute it and the clone index for
     * the new name.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        originalPackageName = null;
        index = -1;
    }

    String getPackageName() {
        return packageName;
    }

    int getUserId() {
        return userId;
    }
}
