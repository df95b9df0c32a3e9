/*
 * Checks that the notice popup, which the main screen starts once its timeline has loaded, no
 * longer appears after its do-not-show-again button is pressed, even after the main screen is
 * closed and launched again.
 */
package com.torvemex.dobitv;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.torvemex.dobitv.MainActivityTest.timelineCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopupNoticeActivityTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    @Test
    public void doNotShowAgainSkipsTheNoticeAtNextEmptyTimelineStart() {
        final MainActivity main = Host.launch(MainActivity_.class, null).get();
        // The test waits for both the timeline (at least five entries) and a started activity,
        // because the notice intent comes only after loading.
        assertTrue(Host.waitUntil(() -> timelineCount(main) >= 5
                && shadowOf(main).peekNextStartedActivity() != null));
        Intent notice = shadowOf(main).getNextStartedActivity();

        PopupNoticeActivity popup = Host.launch(PopupNoticeActivity_.class, notice).get();
        assertEquals("http://dobi.tv/board/appnotice/7", shadowOf(popup.webView).getLastLoadedUrl());
        popup.findViewById(R.id.doNotShowAgainButton).performClick();
        assertTrue(popup.isFinishing());

        // The first main screen is ended before the second launch, so the skip choice has to last
        // past it.
        main.fakeExit();
        final MainActivity again = Host.launch(MainActivity_.class, null).get();
        assertTrue(Host.waitUntil(() -> timelineCount(again) >= 5));
        // null means the second launch started no notice.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
