/*
 * Robolectric tests that drive ClonerActivity the way a user would and read back what the screen
 * shows. setUp installs a game, a clone of it and a notes app. open() builds the activity and
 * stores its controller, and every view helper reads through that controller, so they must run
 * after open. settle() advances the main looper so posted work reaches the views. rows() flattens
 * the nested lists into strings for a single equality check. tap, broadcast and lastToast feed
 * touches and package intents in and read toasts back.
 */
package com.netease.mumu.cloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.ps.nemu.nemu_cloner_sdk.MultiAppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen's jobs, run from ClonerActivity on the device stand-in as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ClonerActivityTest {
    /**
     * The row this app's own package shows as: its label, a clone button, then three blank cells.
     */
    private static final String SELF = "App Cloner|+|_|_|_";

    private Application application;
    private MultiAppManager multiAppManager;
    private ActivityController<ClonerActivity> controller;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Lets tests add or delete copies in other users directly, bypassing the screen.
        multiAppManager = new MultiAppManager(application);
        // taps count only once the clock is past OnBouncelessClickListener's interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApps.install("com.a.game", "Game");
        // The suffix gives this package clone id 1 of com.a.game, so it shares Game's row as a
        // second cell.
        TestApps.install("com.a.game.p71bHrVo_1", "Game 2");
        TestApps.install("com.b.note", "Notes");
    }

    private ClonerActivity open() {
        // setup() takes the activity through create, start and resume before settle lets the list
        // load.
        controller = Robolectric.buildActivity(ClonerActivity.class).setup();
        settle();
        return controller.get();
    }

    private static void settle() {
        // Runs every main-looper task posted within the next three seconds, so delayed loading and
        // result handling have reached the views before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.list);
    }

    private static View cell(RecyclerView list, int row, int column) {
        // Each outer row's item view is itself a RecyclerView of cells, so a cell takes two
        // adapter lookups; a position with no bound holder gives null here, and the line throws
        // NullPointerException.
        RecyclerView apps = (RecyclerView) list.findViewHolderForAdapterPosition(row).itemView;
        return apps.findViewHolderForAdapterPosition(column).itemView;
    }

    private View icon(int row, int column) {
        return cell(list(), row, column).findViewById(R.id.icon);
    }

    private TextView label(int row, int column) {
        return cell(list(), row, column).findViewById(R.id.label);
    }

    private List<String> rows() {
        return rows(list());
    }

    /** Each row of the list as its cells: an app's label, + for the clone button, _ for a blank. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            View item = list.findViewHolderForAdapterPosition(row).itemView;
            // The footer is a bare HighContrastTextView rather than a nested list, so it is
            // reported with its text and not split into cells.
            if (item instanceof HighContrastTextView) {
                rows.add("footer: " + ((TextView) item).getText());
                continue;
            }
            StringBuilder cells = new StringBuilder();
            // Every family row is read as exactly five cells: Game with its one clone gives
            // "Game|Game 2|+|_|_".
            for (int column = 0; column < 5; column++) {
                View cell = cell(list, row, column);
                cells.append(column == 0 ? "" : "|");
                // The clone button is checked first, so a cell showing icon_clone reads '+'
                // whatever its icon shows; only after that does a hidden icon mark a blank.
                if (cell.findViewById(R.id.icon_clone).getVisibility() == View.VISIBLE) {
                    cells.append('+');
                } else if (cell.findViewById(R.id.icon).getVisibility() != View.VISIBLE) {
                    cells.append('_');
                } else {
                    cells.append(((TextView) cell.findViewById(R.id.label)).getText());
                }
            }
            rows.add(cells.toString());
        }
        return rows;
    }

    private boolean emptyShown() {
        return controller.get().findViewById(R.id.empty).getVisibility() == View.VISIBLE;
    }

    private static void tap(View view) {
        // Dispatches a real down/up pair instead of calling performClick, so the tap goes through
        // the view's touch handling; the 1-pixel move and 50 ms hold keep it a tap rather than a
        // drag or a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 11, 10, 0));
    }

    private void broadcast(String action, String packageName, String extraAction, int userId) {
        // The package travels as a package: URI, and the MultiAppChangedReceiver extras carry the
        // inner action and the user the change happened in.
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        intent.putExtra(MultiAppChangedReceiver.EXTRA_ACTION, extraAction);
        intent.putExtra(MultiAppChangedReceiver.EXTRA_USERID, userId);
        application.sendBroadcast(intent);
        settle();
    }

    private String lastToast(int duration) {
        // Checks the toast's length before returning its text, so one call verifies both.
        assertEquals(duration, ShadowToast.getLatestToast().getDuration());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensWithTheFamiliesSortedByTheirSizeThenLabel() throws Exception {
        // The two Chinese labels check ordering by pinyin; Hidden opts out through meta-data, and
        // the expected rows below list none of Hidden, Launcher or Filtered.
        TestApps.install("com.c.wei", "微信");
        TestApps.install("com.c.tao", "淘宝");
        Bundle optOut = new Bundle();
        optOut.putBoolean("com.netease.mumu.cloner.cloneable", false);
        TestApps.install("com.d.hidden", "Hidden", optOut);
        TestApps.install("com.mumu.launcher", "Launcher");
        TestApps.install("com.netease.l10.game", "Filtered");
        // A copy of Notes in another user turns Notes into a two-cell family.
        multiAppManager.addAppFromUser("com.b.note", 0, null);
        open();

        TextView title = controller.get().findViewById(R.id.title);
        assertEquals("App Cloner beta", title.getText().toString());
        Spanned spanned = (Spanned) title.getText();
        TextAppearanceSpan stage = spanned.getSpans(0, title.length(), TextAppearanceSpan.class)[0];
        // The span starts right after "App Cloner", so only " beta" is styled.
        assertEquals("App Cloner".length(), spanned.getSpanStart(stage));
        // Two-member families come first, ordered by label. Single apps follow by label, with "App
        // Cloner" first and then 淘宝 (tao) before 微信 (wei). The footer closes the list.
        assertEquals(Arrays.asList("Game|Game 2|+|_|_", "Notes|Notes|+|_|_", SELF, "淘宝|+|_|_|_", "微信|+|_|_|_",
                "footer: " + application.getString(R.string.footer)), rows());
        int even = application.getColor(R.color.list_item_even);
        int odd = application.getColor(R.color.list_item_odd);
        // All six rows, the footer among them, alternate colours, starting with the even colour at
        // row 0.
        for (int row = 0; row < 6; row++) {
            View item = list().findViewHolderForAdapterPosition(row).itemView;
            assertEquals(row % 2 == 0 ? even : odd, ((ColorDrawable) item.getBackground()).getColor());
        }
        assertTrue(!emptyShown());
    }

    @Test
    public void scrollsBackToTheTopOnAToolbarTap() throws Exception {
        // Ten more single apps give 14 rows (13 families plus the footer), so position 12 exists
        // to scroll to.
        for (char letter = 'a'; letter <= 'j'; letter++) {
            TestApps.install("com.f." + letter, "App " + letter);
        }
        open();
        list().scrollToPosition(12);
        settle();
        controller.get().findViewById(R.id.toolbar).performClick();
        settle();
        assertEquals(0, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void showsTheEmptyViewWhenNoAppIsOrStaysListed() {
        List<String> hidden = Arrays.asList("com.netease.mumu.cloner", "com.a.game", "com.b.note", "com.a.game.p71bHrVo_1");
        // blackList is static and shared by every test, so the finally block must take the names
        // back out.
        CloneBlackList.blackList.addAll(hidden);
        try {
            open();
            // With all four installed apps hidden there are no rows at all, not even the footer.
            assertTrue(rows().isEmpty() && emptyShown());

            CloneBlackList.blackList.remove("com.a.game.p71bHrVo_1");
            open();
            // The clone shown without its original has a single cell and no clone button.
            assertEquals(Arrays.asList("Game 2|_|_|_|_"), rows());
            assertTrue(!emptyShown());
            // A long click removes the clone, which leaves nothing listed and brings the empty
            // view back.
            icon(0, 0).performLongClick();
            settle();
            assertTrue(rows().isEmpty() && emptyShown());

            CloneBlackList.blackList.remove("com.b.note");
            // Pausing and resuming reloads the list, which now includes the unhidden Notes.
            controller.pause().resume();
            settle();
            assertTrue(!emptyShown() && list().getVisibility() == View.VISIBLE);
            assertEquals(Arrays.asList("Notes|+|_|_|_"), rows());
        } finally {
            CloneBlackList.blackList.removeAll(hidden);
        }
    }

    @Test
    public void clonesAnAppIntoTheNextUserThenLaunchesTheCopy() {
        open();
        // Row 2 is Notes: the two-member Game family sorts first, then "App Cloner" before
        // "Notes". Column 1 is its clone button.
        tap(icon(2, 1));
        settle();
        assertEquals("Notes|Notes|+|_|_", rows().get(2));
        // The first copy lands in user 10.
        assertEquals(10, multiAppManager.getAllApps(false).get(0).getUserId());
        // The copy's label takes the same colour as the original's.
        assertEquals(label(2, 0).getCurrentTextColor(), label(2, 1).getCurrentTextColor());

        icon(2, 1).performClick();
        // A copy in another user is started through the application, not the activity.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("com.b.note.Main", started.getComponent().getClassName());
    }

    @Test
    public void aFailedCloneShowsItsCodeAndBringsTheButtonBack() {
        open();
        // Removing Notes after the list is shown makes the clone fail with the invalid-URI
        // message.
        shadowOf(application.getPackageManager()).deletePackage("com.b.note");
        tap(icon(2, 1));
        settle();
        assertEquals(application.getString(R.string.com_netease_mumu_cloner_sdk__install_failed_invalid_uri),
                lastToast(Toast.LENGTH_LONG));
        assertEquals("Notes|+|_|_|_", rows().get(2));
        // The button comes back at alpha 0.3.
        assertEquals(0.3f, icon(2, 1).getAlpha(), 0.001f);
    }

    @Test
    public void launchesAnAppOfTheOwnerAndACopyInAnotherUser() {
        multiAppManager.addAppFromUser("com.b.note", 0, null);
        open();
        // Row 1 is Notes here, because its copy makes it a two-member family that follows Game by
        // label.
        icon(1, 0).performClick();
        // The owner's app is started from the activity itself.
        assertEquals("com.b.note", shadowOf(controller.get()).getNextStartedActivity().getComponent().getPackageName());

        icon(1, 1).performClick();
        assertEquals("com.b.note.Main", shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removesACopyInAnotherUserAndARenamedClone() throws Exception {
        multiAppManager.addAppFromUser("com.b.note", 0, null);
        open();
        // Removes Notes' copy in user 10.
        icon(1, 1).performLongClick();
        settle();
        // Removes the renamed clone Game 2, which uninstalls its package.
        icon(0, 1).performLongClick();
        settle();
        assertEquals(Arrays.asList("Game|+|_|_|_", "Notes|+|_|_|_", SELF), rows());
        assertTrue(multiAppManager.getAllApps(false).isEmpty());
        assertNull(application.getPackageManager().getLaunchIntentForPackage("com.a.game.p71bHrVo_1"));

        // A long click on an original app changes nothing and shows no toast.
        icon(0, 0).performLongClick();
        settle();
        assertEquals(Arrays.asList("Game|+|_|_|_", "Notes|+|_|_|_", SELF), rows());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedRemovalShowsAShortToastAndKeepsTheRow() {
        multiAppManager.addAppFromUser("com.b.note", 0, null);
        open();
        // The copy is deleted behind the screen's back, so the removal through the screen fails.
        multiAppManager.deleteAppAsUser("com.b.note", 10, null);
        icon(1, 1).performLongClick();
        settle();
        // A failed removal uses a short toast and the internal-error message.
        assertEquals(application.getString(R.string.com_netease_mumu_cloner_sdk__delete_failed_internal_error),
                lastToast(Toast.LENGTH_SHORT));
        assertEquals("Notes|Notes|+|_|_", rows().get(1));
    }

    @Test
    public void followsPackageBroadcastsWhileOpen() {
        multiAppManager.addAppFromUser("com.b.note", 0, null);
        open();
        // Fully removing Game leaves its clone alone in the first row.
        broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.a.game", null, 0);
        // A multi-app broadcast for user 10 with an inner REMOVED action drops Notes' copy.
        broadcast(MultiAppChangedReceiver.MULTI_APP_ACTION, "com.b.note", Intent.ACTION_PACKAGE_REMOVED, 10);
        assertEquals(Arrays.asList("Game 2|_|_|_|_", "Notes|+|_|_|_"), rows().subList(0, 2));

        multiAppManager.addAppFromUser("com.b.note", 0, null);
        // Adding the copy again and announcing it with an inner ADDED action brings the second
        // Notes cell back.
        broadcast(MultiAppChangedReceiver.MULTI_APP_ACTION, "com.b.note", Intent.ACTION_PACKAGE_ADDED, 10);
        assertEquals("Notes|Notes|+|_|_", rows().get(1));
    }

    @Test
    public void refreshesOnReturn() throws Exception {
        open();
        controller.pause();
        // Installed while paused, Zoo must appear after resume, ordered by label among the single
        // apps.
        TestApps.install("com.e.zoo", "Zoo");
        controller.resume();
        settle();
        assertEquals(Arrays.asList("Game|Game 2|+|_|_", SELF, "Notes|+|_|_|_", "Zoo|+|_|_|_"), rows());
    }
}
