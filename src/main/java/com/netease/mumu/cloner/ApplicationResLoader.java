/*
 * Loads an app's launcher icon as a bitmap sized for the launcher and caches it; labels are read
 * through the package manager. loadIcon first checks an LRU bitmap cache. On a miss it picks a
 * density bucket once per process, then asks getActualResourceDensity which density the package
 * really supplies. It then draws the drawable into a bitmap and downscales it. Both caches key on
 * the original package name plus icon id, so clones of one app share entries. A one-slot pool
 * reuses a TypedValue across density lookups.
 */
package com.netease.mumu.cloner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.netease.ps.nemu.nemu_cloner_sdk.NemuClonerApi;

import java.util.HashMap;

class ApplicationResLoader {

    private static final String LOG_TAG = "ApplicationResLoader";
    private static final boolean DEBUG = false;

    /**
     * Budget and per-entry cost are in kilobytes; both are set in the static initializer.
     */
    private static LruCache<String, Bitmap> cachedBitmaps;
    /**
     * Maps original package plus icon id to the density the package really supplies; filled only
     * when that differs from the requested density.
     */
    private static HashMap<String, Integer> cachedDensities;
    /**
     * Single-slot pool: mTmpTypedValue holds at most one spare TypedValue and is only swapped
     * under mTmpValueLock.
     */
    private static final Object mTmpValueLock = new Object();
    private static TypedValue mTmpTypedValue;

    /**
     * Shared by all packages; stays -1 until the first loadIcon call that gets past the cache and
     * the resources lookup.
     */
    private static int appIconDisplayDensity = -1;

    /**
     * Candidate dpi buckets in ascending order; the selection loop relies on this order.
     */
    private static final int densities[] = new int[] {
            120, 160, 213, 240, 320, 400, 480, 640,
    };

    @Nullable
    static Bitmap loadIcon(@NonNull Context context, @NonNull ApplicationInfo info) {
        // Icon id 0 means the app declares no icon; BasicPackageInfo.fromApplicationInfo then
        // drops the package.
        if (info.icon == 0) {
            return null;
        }
        Bitmap cachedBitmap = getCachedBitmap(info.packageName, info.icon);
        if (cachedBitmap != null) {
            return cachedBitmap;
        }

        PackageManager pm = context.getPackageManager();
        Resources res = null;
        try {
            res = pm.getResourcesForApplication(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to this app's own launcher icon when the package's resources can't be
            // found; this result is not cached.
            return ((BitmapDrawable) ContextCompat.getDrawable(context, R.mipmap.ic_launcher)).getBitmap();
        }

        int requiredIconSize = DeviceProfile.getLauncherIconSize(context);

        if (appIconDisplayDensity == -1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            int srcIconDisplayDensity = metrics.densityDpi;
            // Example: requiredIconSize 96 gives 96 * 160 / 48 = 320 dpi.
            int requiredIconDensity = requiredIconSize * DisplayMetrics.DENSITY_DEFAULT / 48;
            // density needed per pixel of icon size, taking the suggested source scale into account
            float densityIconSizeRatio = ImageDownSampler.getSuggestedOriginalScale() * (10.f / 3.f);

            appIconDisplayDensity = srcIconDisplayDensity;
            // Takes the first bucket that equals requiredIconDensity or reaches requiredIconSize *
            // densityIconSizeRatio; for size 96 with a suggested scale of 1 the ratio is about
            // 3.33 and both tests stop at 320, and when no bucket matches the loop ends on 640.
            for (int d : densities) {
                appIconDisplayDensity = d;
                if (d == requiredIconDensity) {
                    break;
                }
                if (d >= requiredIconSize * densityIconSizeRatio) {
                    break;
                }
            }
        }
        // Repeat lookups of the same icon reuse the cached resolved density instead of querying
        // resources again.
        int density = getActualResourceDensity(res, info.packageName, info.icon, appIconDisplayDensity);
        Drawable d = res.getDrawableForDensity(info.icon, density);
        if (d == null) {
            return null;
        }

        Bitmap b;
        // Any other drawable type is drawn onto a new ARGB_8888 bitmap at its intrinsic size.
        if (d instanceof BitmapDrawable) {
            b = ((BitmapDrawable)d).getBitmap();
        } else {
            d.setFilterBitmap(true); // set filter
            b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            d.setBounds(0, 0, c.getWidth(), c.getHeight());
            d.draw(c);
        }
        // The downscaled bitmap is cached, so later calls return it without touching the package's
        // resources.
        b = ImageDownSampler.downscaleImageToFit(b, requiredIconSize);
        cacheBitmap(info.packageName, info.icon, b);
        return b;
    }

    static {
        // maxMemory is in bytes, so this is the heap limit in kilobytes; an eighth of it becomes
        // the cache budget, in the same units sizeOf returns.
        int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int scaleRate = 8;
        int cacheSize = memoryClass / scaleRate;
        cachedBitmaps = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Whole kilobytes at 4 bytes per pixel, each edge rounded up to a multiple of 4: a
                // 100 x 101 bitmap counts as 100 * 104 * 4 = 41600 bytes, rounded up to 41 KB.
                return (4 * roundEdge(value.getWidth()) * roundEdge(value.getHeight()) + 1024 - 1) / 1024;
            }

            private int roundEdge(int edgeLength) {
                return (edgeLength + 3) / 4 * 4;
            }
        };

        cachedDensities = new HashMap<>(20);
    }

    private static String getBitmapCacheKey(String packageName, int iconId) {
        // Mapping clone names to the original package lets every clone of an app share one cached
        // icon.
        return NemuClonerApi.getOriginalPackageName(packageName) + " " + iconId;
    }

    private static void cacheBitmap(String packageName, int iconId, Bitmap icon) {
        cachedBitmaps.put(getBitmapCacheKey(packageName, iconId), icon);
    }

    @Nullable
    private static Bitmap getCachedBitmap(String packageName, int iconId) {
        return cachedBitmaps.get(getBitmapCacheKey(packageName, iconId));
    }

    private static int getActualResourceDensity(Resources res, String packageName, int iconId, int density) {
        String key = NemuClonerApi.getOriginalPackageName(packageName) + " " + iconId;
        Integer saved = cachedDensities.get(key);
        if (saved != null) {
            return saved;
        }

        TypedValue value = obtainTempTypedValue();
        try {
            // With resolveRefs true, references are followed to the final value, whose density
            // field tells which bucket actually matched.
            res.getValueForDensity(iconId, density, value, true);
            int d = value.density;
            // A non-positive density, or one equal to the request, is returned without caching;
            // only a differing positive density is remembered.
            if (d <= 0) {
                return density;
            }
            if (d == density) {
                return density;
            }
            cachedDensities.put(key, d);
            return d;
        } finally {
            // Released in finally so every return path puts the value back.
            releaseTempTypedValue(value);
        }
    }

    static CharSequence loadLabel(PackageItemInfo info, PackageManager packageManager) {
        return info.loadLabel(packageManager);
    }

    /**
     * Takes the pooled value if free, otherwise allocates; the lock covers only the swap, so
     * concurrent callers each work on their own instance.
     */
    private static TypedValue obtainTempTypedValue() {
        TypedValue tmp = null;
        synchronized (mTmpValueLock) {
            if (mTmpTypedValue != null) {
                tmp = mTmpTypedValue;
                mTmpTypedValue = null;
            }
        }
        if (tmp == null) {
            return new TypedValue();
        }
        return tmp;
    }

    /**
     * Keeps the value only when the slot is empty; surplus values are dropped.
     */
    private static void releaseTempTypedValue(TypedValue value) {
        synchronized (mTmpValueLock) {
            if (mTmpTypedValue == null) {
                mTmpTypedValue = value;
            }
        }
    }

}
