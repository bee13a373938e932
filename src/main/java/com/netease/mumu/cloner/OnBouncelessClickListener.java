/*
 * Drops clicks that arrive within an interval (300 ms by default) of the last accepted click and
 * passes the others to onBouncelessClick. The interval is measured from the last accepted click on
 * the elapsedRealtime clock, so wall-clock changes do not affect it.
 */
package com.netease.mumu.cloner;

import android.os.SystemClock;
import android.view.View;

//防止View重复点击的EventListener
abstract class OnBouncelessClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    private  long mShiverInterval;

    private OnBouncelessClickListener(long shiverInterval) {
        mShiverInterval = shiverInterval;
    }

    OnBouncelessClickListener() {
        this(300L);
    }

    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < mShiverInterval) {
            return;
        } else {
            lastClickTime = SystemClock.elapsedRealtime();
            onBouncelessClick(v);
        }
    }

    protected abstract void onBouncelessClick(View v);
}
