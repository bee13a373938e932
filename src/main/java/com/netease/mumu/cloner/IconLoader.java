/*
 * Loads an activity's icon as a bitmap no larger than a given side length. A target density is
 * chosen on the first call and kept in a static field for all later calls. The resources are then
 * asked which density actually exists for the icon, the drawable is loaded at that density and
 * rasterised if needed, and the result is passed to ImageDownSampler. A single TypedValue is
 * pooled under a lock for the density lookups.
 */
package com.netease.mumu.cloner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

class IconLoader {
    // Candidate screen densities, in ascending order.
    private static final int[] densities = {120, 160, 213, 240, 320, 400, 480, 640};

    // The desired density of app icon assets, picked at a later time
    private static int appIconDesiredDensity = -1;

    /**
     * Returns null when the owning app's resources cannot be found (the exception is swallowed) or
     * when the activity declares no icon resource.
     */
    public static Bitmap loadIcon(Context context, ResolveInfo info, int sidePx) {
        PackageManager packageManager = context.getPackageManager();
        Resources resources = null;
        try {
            resources = packageManager.getResourcesForApplication(info.activityInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (resources != null) {
            int iconId = info.activityInfo.getIconResource();
            if (iconId != 0) {
                return loadIcon(context, resources, iconId, sidePx);
            }
        }
        return null;
    }

    /**
     * Returns null if the drawable cannot be loaded.
     */
    @Nullable
    static Bitmap loadIcon(@NonNull Context context,
                           @NonNull Resources resources, int drawableResource, int sidePx) {
        // The density is chosen only once, from the sidePx of the first call, and then reused for
        // every side length. The loop walks the ascending list and stops at the exact match for a
        // 48dp icon or at the first density reaching the threshold; otherwise it ends on the
        // largest, 640. Example: sidePx 96 gives an exact density of 320, which is in the list,
        // while sidePx 100 gives 333, which is not, so the result is 640.
        if (appIconDesiredDensity == -1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            int current_densityDpi=metrics.densityDpi;
            // Density at which a 48dp icon has exactly sidePx pixels
            int accurateDensity= DisplayMetrics.DENSITY_DEFAULT * sidePx / 48;
            // The threshold is the suggested oversampling factor (3.4) converted to a density per
            // pixel of a 48dp icon (160/48).
            float thresholdDensity=ImageDownSampler.getSuggestedOriginalScale()*(DisplayMetrics.DENSITY_DEFAULT / 48f);
            int matchingDensity = current_densityDpi;
            for (int density : densities)
            {
                matchingDensity = density;
                if(density==accurateDensity||density>=sidePx*thresholdDensity) break;
            }

            appIconDesiredDensity = matchingDensity;
        }

        // The density of the resource actually chosen for the desired one may differ, and that
        // density is the one used to load the drawable.
        int actualDensity = getActualResourceDensity(resources, drawableResource, appIconDesiredDensity);

        Drawable drawable =resources.getDrawableForDensity(drawableResource, actualDensity);
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        // Bitmap drawables are used as they are; any other drawable is rendered at its intrinsic
        // size into a new ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        else {
            drawable.setFilterBitmap(true);
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(canvas);
        }

        return ImageDownSampler.downscaleImageToFit(bitmap, sidePx);
    }

    private static TypedValue mTmpTypedValue;
    private static final Object mTmpValueLock = new Object();

    /**
     * A non-positive density in the resolved value falls back to the desired density; otherwise
     * the resource's own density is returned. The finally block returns the TypedValue to the pool
     * even when the lookup throws.
     */
    private static int getActualResourceDensity(Resources resources, int id, int desiredDensity) {
        TypedValue value = obtainTempTypedValue();
        try {
            resources.getValueForDensity(id, desiredDensity, value, true);
            if (value.density <= 0) return desiredDensity;
            if (value.density == desiredDensity) return desiredDensity;
            return value.density;
        } finally {
            releaseTempTypedValue(value);
        }
    }

    /**
     * Takes the pooled instance if one is free and empties the slot; concurrent callers that find
     * it empty get a fresh TypedValue.
     */
    private static TypedValue obtainTempTypedValue() {
        TypedValue typedValue = null;
        synchronized (mTmpValueLock) {
            if (mTmpTypedValue != null) {
                typedValue = mTmpTypedValue;
                mTmpTypedValue = null;
            }
        }
        if (typedValue == null) {
            typedValue = new TypedValue();
        }
        return typedValue;
    }

    /**
     * Keeps at most one instance, so a value released while the slot is full is simply dropped.
     */
    private static void releaseTempTypedValue(TypedValue value) {
        synchronized (mTmpValueLock) {
            if (mTmpTypedValue == null) {
                mTmpTypedValue = value;
            }
        }
    }

}
