/*
 * Checks the guest drawer menu on the home screen: the toggle button opens it, its entries come in
 * a fixed order, each entry starts its screen, and the toggle glyph follows the drawer's slide.
 * The static helpers menu, menuIds, tap and settle are shared with the other screen tests, which
 * reach a list's rows and started intents through them.
 */
package com.torvemex.dobitv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuFragmentTest {

    @After
    public void stopServices() {
        // Clears Host's service controllers; heartbeat() only creates services when its field is
        // null, so without this the next test would get this test's services.
        Host.stopServices();
    }

    static ListView menu(Activity activity) {
        // Looks the drawer up in the support fragment manager, so the activity must be a
        // FragmentActivity whose layout holds drawerMenuFragment, or a cast fails.
        return ((DrawerMenuFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.drawerMenuFragment)).getListView();
    }

    static long[] menuIds(Activity activity) {
        ListView menu = menu(activity);
        long[] ids = new long[menu.getCount()];
        for (int i = 0; i < ids.length; i++) {
            // Ids come from the adapter by position, so rows not yet laid out are included.
            ids[i] = menu.getItemIdAtPosition(i);
        }
        return ids;
    }

    /** Taps the list's row at position and returns the intent it started, if any. */
    static Intent tap(Activity activity, ListView list, int position) {
        // getChildAt takes an index among laid-out rows, hence the subtraction of the first
        // visible position; a row outside the visible range gives a null view.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        // getNextStartedActivity removes the intent it returns, so each tap sees only its own
        // start; null means the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets the drawer's slide run its course, as the frames drawn meanwhile would. */
    static void settle(Activity activity) {
        // Advances the main looper's clock by a second so the slide's timed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        // Runs whatever the draw pass posted back to the main looper.
        Host.idle();
    }

    @Test
    public void guestEntriesOpenTheirScreensAndToggleGlyphFollowsDrawer() {
        MainActivity activity = HomeTest.start();

        // The glyph's offset is 1 with the drawer open and 0 with it closed, read after each
        // settle.
        SlideDrawable glyph = (SlideDrawable) activity.drawerToggleButton.getDrawable();
        assertTrue(activity.drawerToggleButton.isShown());
        activity.drawerToggleButton.performClick();
        settle(activity);
        assertTrue(activity.menuLayer.isDrawerOpen(Gravity.RIGHT));
        assertEquals(1f, glyph.getOffset(), 0f);

        // A guest sees two login rows, so positions 2 and 3 both lead to LoginActivity_; the home
        // row at position 0 starts nothing.
        assertArrayEquals(new long[] {R.id.menu_home, R.id.menu_event, R.id.menu_login, R.id.menu_login,
                R.id.menu_notice, R.id.menu_help}, menuIds(activity));
        assertNull(tap(activity, menu(activity), 0));
        Class<?>[] screens = {EventListActivity_.class, LoginActivity_.class, LoginActivity_.class,
                NoticeListActivity.class, QnaActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Taps position i + 1 because screens skips the home row.
            assertEquals(screens[i].getName(), tap(activity, menu(activity), i + 1).getComponent().getClassName());
        }

        // After the taps, settling lets the closing slide finish before the closed state and the
        // glyph offset are checked.
        settle(activity);
        assertFalse(activity.menuLayer.isDrawerOpen(Gravity.RIGHT));
        assertEquals(0f, glyph.getOffset(), 0f);
    }
}
