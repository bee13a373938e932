/*
 * Estimates a launcher icon size and label text size from the screen metrics, computed once and
 * cached in static fields. A zero icon size marks the values as not yet computed, so a result of
 * zero would be recomputed on every call.
 */
package com.netease.mumu.cloner;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

class DeviceProfile {
    private static final float HOT_SEAT_TO_HEIGHT = 0.25f;
    private static final float INDICATOR_TO_HEIGHT = 0.08f;
    private static final float ICON_TO_CELL = 0.50f;
    private static final float TITLE_TO_ICON = 0.22f;

    private static int iconSizePx;
    private static int iconTextSizePx;

    /**
     * The icon is half of the smaller of two cells: 67% of the screen height over 3 rows, or the
     * width minus two edge margins over 5 columns. Example: 1080x1920 with margin 16 gives
     * min(428.8, 209.6)*0.5 = 104 px and a label of 22 px.
     */
    private static void init(Context context) {
        if (iconSizePx != 0) return;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        Resources resources = context.getResources();
        float numColumns = 5.0f;
        int availableWidth = metrics.widthPixels;
        int availableHeight = metrics.heightPixels;
        int edgeMargin = resources.getDimensionPixelSize(R.dimen.dynamic_grid_edge_margin);
        int numRows=3;
        float cellHeight = availableHeight * 0.67f / numRows;
        float cellWidth = (availableWidth - edgeMargin * 2) / numColumns;
        iconSizePx = (int) (Math.min(cellHeight, cellWidth) * ICON_TO_CELL);
        iconTextSizePx = (int) (iconSizePx * TITLE_TO_ICON);
    }

    static int getLauncherIconSize(Context context) {
        init(context);
        return iconSizePx;
    }

    static int getLauncherIconTextSize(Context context) {
        init(context);
        return iconTextSizePx;
    }

}
