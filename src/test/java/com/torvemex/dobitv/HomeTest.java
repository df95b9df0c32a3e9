/*
 * Checks the home timeline's paging, card taps and back-button exit against the dobi server Host
 * runs. start() is shared with other tests: it launches MainActivity, waits for pages 1 and 2, and
 * returns with the list at the top and the popup notice's intent consumed. Some tests here stop
 * that server, so the @After method restarts it with its shipped data as well as destroying the
 * services.
 */
package com.torvemex.dobitv;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.torvemex.dobitv.MainActivityTest.timelineCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void restoreServer() throws Exception {
        Host.stopServices();
        Host.restartDobi(null, null);
    }

    /** Starts the app and scrolls to the end of page 1, so page 2 follows, then back to the top. */
    static MainActivity start() {
        final MainActivity activity = Host.launch(MainActivity_.class, null).get();
        final ListView list = activity.detectingListFragment.getListView();
        // Page 1 loaded: five timeline rows plus one header, as the next check's 10 rows and 11
        // entries show.
        assertTrue(Host.waitUntil(() -> list.getCount() == 6));
        // Selecting the last row, position 5, is what requests page 2.
        list.setSelection(5);
        // Page 2 adds five more rows: ten in the provider, eleven list entries with the header.
        assertTrue(Host.waitUntil(() -> timelineCount(activity) == 10 && list.getCount() == 11));
        list.setSelection(0);
        // the popup notice of the empty timeline
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    @Test
    public void scrollingToTheEndLoadsNextPageUntilNoMoreAndRetriesAfterNetworkFailure() throws Exception {
        final MainActivity activity = start();
        final ListView list = activity.detectingListFragment.getListView();

        // With the server down, reaching the end of the list requests page 3 and fails with the
        // network toast.
        Host.dobi.stop();
        list.setSelection(list.getCount() - 1);
        assertTrue(Host.waitUntil(() -> activity.getString(R.string.text_network_is_unavailable)
                .equals(ShadowToast.getTextOfLatestToast())));

        // Restarted on the same port with its shipped data, so a second scroll to the end retries
        // the same page.
        Host.restartDobi(null, null);
        list.setSelection(list.getCount() - 1);
        // Page 3 adds only two rows, 12 in all, and getLastPage then reports 3.
        assertTrue(Host.waitUntil(() -> timelineCount(activity) == 12));
        assertEquals(3, ((DobiApplication) activity.getApplication()).getLastPage());
    }

    @Test
    public void cardTapOpensItemWithRewrittenUrlAndRowWithoutUrlDoesNothing() {
        MainActivity activity = start();
        ListView list = activity.detectingListFragment.getListView();

        // row 1: CF001 with an event; row 6: the notice without url
        Intent item = DrawerMenuFragmentTest.tap(activity, list, 1);
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("http://tvcard.example/cf/CF001/event", item.getStringExtra(BaseWebActivity.EXTRA_URL));

        // Row 6 has no URL, so tapping it starts nothing.
        assertNull(DrawerMenuFragmentTest.tap(activity, list, 6));
    }

    @Test
    public void backOnceShowsHintTwiceExitsWithTimelineEmptied() {
        MainActivity activity = start();

        // The first press only shows the hint toast; the activity keeps running.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.text_killed_backpressed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second press finishes the activity, empties the timeline provider and resets the
        // last page to 0.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, timelineCount(activity));
        assertEquals(0, ((DobiApplication) activity.getApplication()).getLastPage());
    }
}
