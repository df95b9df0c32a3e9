/*
 * Checks what the home screen does on launch: a version below the server's minimum shows an update
 * dialog whose button opens the store listing and finishes the app, and an empty timeline opens
 * the popup notice and loads page 1 into cards of two layouts. timelineCount, also used by
 * HomeTest, counts the provider's rows. The restart after each test undoes the version.json the
 * first test replaces.
 */
package com.torvemex.dobitv;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void restoreServer() throws Exception {
        Host.stopServices();
        Host.restartDobi(null, null);
    }

    static int timelineCount(MainActivity activity) {
        // No selection, so rows of every category are counted; the cursor is closed before
        // returning.
        Cursor c = activity.getContentResolver().query(TimelineProvider.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void versionBelowServerMinimumShowsUpdateDialogThatOpensMarket() throws Exception {
        // Replaces version.json in a copy of the server's data; the test relies on 109000000 as
        // the minimum being above the app's own version code.
        Host.restartDobi("version.json",
                "{\"version\":\"9.0\",\"version_android\":109000000,\"version_android_min\":109000000}");
        final MainActivity activity = Host.launch(MainActivity_.class, null).get();

        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the market intent is recorded.
        Host.idle();

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.torvemex.dobitv", market.getDataString());
        assertTrue(activity.isFinishing());
        // The update path also empties the timeline.
        assertEquals(0, timelineCount(activity));
    }

    @Test
    public void emptyTimelineOpensPopupNoticeAndShowsFirstHomePage() {
        final MainActivity activity = Host.launch(MainActivity_.class, null).get();

        // The notice and page 1 are two requests, answered in either order.
        assertTrue(Host.waitUntil(() -> timelineCount(activity) >= 5
                && shadowOf(activity).peekNextStartedActivity() != null));
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupNoticeActivity_.class.getName(), popup.getComponent().getClassName());
        assertEquals("http://dobi.tv/board/appnotice/7", popup.getStringExtra(BaseWebActivity.EXTRA_URL));
        // The extra carries the notice's do-not-show-again key.
        assertEquals("7-20150301", popup.getStringExtra("BaseWebActivity.Extra.DoNotShowAgain"));

        final ListView list = activity.detectingListFragment.getListView();
        // Waits until the adapter shows every provider row plus the headers, so the child lookups
        // below find cards.
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == timelineCount(activity) + list.getHeaderViewsCount()));
        // Measuring and laying out in a 480 by 4000 area creates child views for the rows, which
        // getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // CF001 (cf): the simple card, labelled, without title; E12 (episode): the normal card
        View cf = list.getChildAt(1);
        // A simple card has no title view at all, so the lookup returns null.
        assertNull(cf.findViewById(R.id.titleText));
        assertEquals("CF", ((TextView) cf.findViewById(R.id.typeText)).getText().toString());
        assertEquals("Sunny Cola", ((TextView) cf.findViewById(R.id.subtitleText)).getText().toString());
        View episode = list.getChildAt(2);
        assertEquals("Episode", ((TextView) episode.findViewById(R.id.typeText)).getText().toString());
        assertEquals("Morning Drama, episode 12", ((TextView) episode.findViewById(R.id.titleText)).getText().toString());
    }
}
