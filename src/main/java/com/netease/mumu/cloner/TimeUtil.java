/*
 * Formats times with android.text.format.Time and polls a condition on a Handler until it holds or
 * a timeout passes. strftime formats the given millisecond timestamp, or the current time when
 * that is null. The WaitTill constructor runs its first check at once, then reposts itself every
 * mCheckInterval ms. The first true checkIfDone calls onDone; otherwise onCancel runs once the
 * elapsed time passes mMaxWaitTime.
 */
package com.netease.mumu.cloner;

import android.os.Handler;
import android.os.SystemClock;
import android.text.format.Time;

/**
 * 时间操作工具类
 */

public class TimeUtil {

    /**
     * 格式化当前时间
     */
    public static String strftime(String fmt) {
        return strftime(fmt, null);
    }

    /**
     * 格式化一个时间戳
     */
    public static String strftime(String fmt, Long time) {
        Time t = new Time();
        t.set(time == null ? System.currentTimeMillis() : time);
        return t.format(fmt);
    }

    /**
     * 一个用等待到某函数返回 true 后运行 onDone() 的工具类
     */
    public static abstract class WaitTill {
        /** 检查条件是否满足 */
        public abstract boolean checkIfDone();

        /** 修改检查间隔 */
        protected void setInterval(long nw) {
            mCheckInterval = nw;
        }

        /** 条件满足后调用此函数 */
        public abstract void onDone();

        /** 条件不满足且事件超时后调用此函数 */
        public void onCancel() {}

        /**
         * <pre>
         * 构造函数，根据 一个等待间隔 与 最大等待时间 轮询等待，如果超过 最大等待时间 则
         *    调用 onCancel() 终止任务。
         *
         * 注意，轮询通过在创建对象的线程上建立的 Handler 进行
         *
         * 应注意超时时应当回收资源
         * </pre>
         */
        public WaitTill(long checkInterval, long maxWaitTime) {
            // new Handler() binds to the constructing thread's Looper, so that thread needs one,
            // and every later check runs there.
            final Handler h = new Handler();
            // A one-element array, so the anonymous Runnable can post itself again.
            final Runnable[] r = new Runnable[1];

            mStartTime = SystemClock.elapsedRealtime();
            mCheckInterval = checkInterval;
            mMaxWaitTime = maxWaitTime;

            r[0] = new Runnable() {
                @Override
                public void run() {
                    if(checkIfDone()) {
                        onDone();
                        return;
                    }

                    // The condition is tested before the timeout, so a condition met at the last
                    // poll still calls onDone. Because the timeout is checked only at poll times,
                    // onCancel can come up to one interval late.
                    if(mStartTime + mMaxWaitTime < SystemClock.elapsedRealtime()) {
                        onCancel();
                        return;
                    }

                    // mCheckInterval is read on each repost, so setInterval takes effect from the
                    // next poll.
                    h.postDelayed(r[0], mCheckInterval);
                }
            };

            // Runs synchronously inside this constructor, so checkIfDone and onDone may be called
            // before a subclass's own fields and constructor body are initialized.
            r[0].run();
        }

        /** 短的构造函数，默认检查间隔为 30ms，超时时间为 10s */
        public WaitTill() {
            this(30);
        }

        /** 短的构造函数，默认设置超时时间为 10s，checkInterval 为检查的间隔 */
        public WaitTill(long checkInterval) {
            this(checkInterval, 10 * 1000);
        }

        /** 获取等待事件实际已经进行的时间 */
        protected long getPassedTime() {
            return SystemClock.elapsedRealtime() - mStartTime;
        }

        /** 获取剩余的超时时间 */
        protected long getRemainingTime() {
            return Math.max(0, mStartTime + mMaxWaitTime - SystemClock.elapsedRealtime());
        }

        private long mStartTime;
        private long mMaxWaitTime; // in ms
        private long mCheckInterval; // in ms
    }
}
