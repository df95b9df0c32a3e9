/*
 * Checks the event, cf and history list screens: each pages to its end, and a tap either opens the
 * item or shows a toast. loaded() is the shared waiting step, and the history test logs in first
 * through LoginActivityTest.
 */
package com.torvemex.dobitv;

import android.content.Intent;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListActivitiesTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    /** The screen's list once it has reached its end and holds all of count items. */
    static ListView loaded(EventListActivity activity, final int count) {
        final ListView list = ((CommonListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.itemListFragment)).getListView();
        assertTrue(Host.waitUntil(() -> {
            // Each poll jumps to the last row, which asks for the next page, until the count
            // equals the expected total; a count that passes it never matches, and waitUntil gives
            // up after 30 s.
            list.setSelection(list.getCount() - 1);
            return list.getCount() == count;
        }));
        return list;
    }

    @Test
    public void eventListPagesAndTapShowsCentredToast() {
        EventListActivity activity = Host.launch(EventListActivity_.class, null).get();
        ListView list = loaded(activity, 6);

        // An event row starts no screen; it shows a centred toast instead.
        assertNull(DrawerMenuFragmentTest.tap(activity, list, 0));
        assertEquals(activity.getString(R.string.text_you_can_apply_to_promotion_with_detecting),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void cfListPagesAndTapOpensTheCf() {
        EventListActivity activity = Host.launch(CfListActivity_.class, null).get();
        // CfListActivity_ is held as an EventListActivity, so loaded() finds its itemListFragment
        // the same way.
        ListView list = loaded(activity, 7);

        // Position 6, the last of the seven rows, opens CF007.
        Intent item = DrawerMenuFragmentTest.tap(activity, list, 6);
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("http://dobi.tv/cf/CF007", item.getStringExtra(BaseWebActivity.EXTRA_URL));
    }

    @Test
    public void historyListShowsTheLoggedInUsersItems() {
        // Logs in first; the list should then hold that user's items.
        LoginActivityTest.loginAsDemo();
        EventListActivity activity = Host.launch(HistoryListActivity_.class, null).get();
        ListView list = loaded(activity, 7);

        Intent item = DrawerMenuFragmentTest.tap(activity, list, 0);
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        // The item URL carries the cf id again in its md and mid query parameters.
        assertEquals("http://dobi.tv/cf/CF001?md=cf&mid=CF001", item.getStringExtra(BaseWebActivity.EXTRA_URL));
    }
}
