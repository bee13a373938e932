/*
 * Checks the rules the screen rests on: how BasicPackageInfo entries order (by clone id within a
 * family, by label otherwise), how PinyinUtil parses and looks up pinyin, how both loggers tag
 * messages, and how TimeUtil formats time and runs WaitTill callbacks on the main looper. sorted()
 * sorts by the entries' natural order and returns their labels, so each ordering case is a single
 * list comparison.
 */
package com.netease.mumu.cloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.netease.ps.nemu.nemu_cloner_sdk.NemuClonerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules that the screen's jobs rest on, and the logging and time helpers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static BasicPackageInfo app(String packageName, String label) {
        // Only the package name and label are set.
        BasicPackageInfo info = new BasicPackageInfo();
        info.setPackageName(packageName);
        info.label = label;
        return info;
    }

    private static List<String> sorted(BasicPackageInfo... apps) {
        List<BasicPackageInfo> list = new ArrayList<>(Arrays.asList(apps));
        Collections.sort(list);
        List<String> labels = new ArrayList<>();
        for (BasicPackageInfo info : list) {
            labels.add(info.label.toString());
        }
        return labels;
    }

    @Test
    public void ordersAFamilyByCloneIdAndOthersByLabel() {
        // Within one family the original (clone id 0) comes first and then clones by id, _1 before
        // _2, whatever their labels say.
        assertEquals(Arrays.asList("Game", "Z clone", "A clone"),
                sorted(app("p.game.p71bHrVo_2", "A clone"), app("p.game", "Game"), app("p.game.p71bHrVo_1", "Z clone")));
        PinyinUtil.init(RuntimeEnvironment.getApplication());
        // Digits sort before letters, "Game#2" before "Game 9", numbers in labels compare by value
        // (9 before 10), and Chinese labels follow the Latin ones, 淘宝 before 微信.
        assertEquals(Arrays.asList("2048", "Abc", "Game", "Game#2", "Game 9", "Game 10", "Game Pro", "淘宝", "微信"),
                sorted(app("p.wei", "微信"), app("p.tao", "淘宝"), app("p.game10", "Game 10"), app("p.game9", "Game 9"),
                        app("p.pro", "Game Pro"), app("p.hash", "Game#2"), app("p.x", "2048"), app("p.abc", "Abc"),
                        app("p.game", "Game")));
    }

    @Test
    public void parsesAPinyinTable() throws Exception {
        // Reflection reaches the constructor directly, giving a table separate from the one
        // PinyinUtil.init sets up.
        Constructor<PinyinUtil> constructor = PinyinUtil.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        PinyinUtil table = constructor.newInstance(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("wei", "xin"), table.getPinyins("微信"));

        // The input alternates character lines and pinyin lines, split on the given separator; the
        // trailing empty lines add nothing.
        table.parse("一\nyi\n丁\nding\n\n", '\n');
        // Pinyins come back in the order of the characters.
        assertEquals(Arrays.asList("ding", "yi"), table.getPinyins("丁一"));
        // One character missing from the table makes the whole lookup null.
        assertNull(table.getPinyins("丁x"));
        // Parsing only separators replaces the table, so 一 is no longer found.
        table.parse("\n\n", '\n');
        assertNull(table.getPinyin('一'));
    }

    @Test
    public void logsTagTheCallerWithItsMethodAndLine() {
        Logger.logInfo("from the app");
        NemuClonerApi.log("from the sdk");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(logs.size() - 2, logs.size())) {
            assertEquals(RulesTest.class.getName(), item.tag);
            // Both loggers tag each entry with the calling class and prefix the message with the
            // calling method and line number.
            assertTrue(item.msg, item.msg.matches("logsTagTheCallerWithItsMethodAndLine:\\d+: from the (app|sdk)"));
        }
    }

    @Test
    public void formatsTimeAndWaitsTillAConditionHolds() {
        assertEquals("2023-07-15", TimeUtil.strftime("%Y-%m-%d", 1689422400000L));
        final boolean[] ready = {false};
        final List<String> calls = new ArrayList<>();
        new TimeUtil.WaitTill(50, 1000) {
            @Override
            public boolean checkIfDone() {
                return ready[0];
            }

            @Override
            public void onDone() {
                calls.add("done");
            }
        };
        // Its condition never holds, so the 200 ms bound runs out and only onCancel fires.
        new TimeUtil.WaitTill(50, 200) {
            @Override
            public boolean checkIfDone() {
                return false;
            }

            @Override
            public void onDone() {
                calls.add("never");
            }

            @Override
            public void onCancel() {
                calls.add("cancelled");
            }
        };
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms neither waiter has finished: the first is not yet ready and the second's
        // 200 ms have not passed.
        assertTrue(calls.isEmpty());
        ready[0] = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The first waiter sees ready and calls onDone; the second has timed out; onDone and
        // onCancel each ran once.
        assertEquals(Arrays.asList("done", "cancelled"), calls);
    }
}
