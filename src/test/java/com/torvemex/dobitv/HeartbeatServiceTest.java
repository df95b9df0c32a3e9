/*
 * Checks the path from microphone to home screen: a known tone fed to the recorder through
 * Host.hear is detected, stored in the timeline provider as a live row, and makes the overlay held
 * by the window's last decor child visible. The second test checks that an item screen stopped
 * before its service connection arrives leaves the application's bound connections as they were.
 */
package com.torvemex.dobitv;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torvemex.dobitv.db.Timeline;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatServiceTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    /** Two seconds of a 1000 Hz tone, the sound of the catalog's "Sunny Cola" spot. */
    static byte[] tone() {
        // 16000 samples a second, 2 bytes each, for 2 seconds gives 64000 bytes, so the loop
        // writes 32000 samples.
        byte[] pcm = new byte[16000 * 2 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Amplitude 16000 fits in a short; at i = 4 the phase is 2π·1000·4/16000 = π/2, giving
            // the peak 16000.
            short s = (short) (16000 * Math.sin(2 * Math.PI * 1000 * i / 16000.0));
            // Low byte first, then the high byte: little-endian order, as Host.hear expects.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    static Cursor liveRows(MainActivity activity) {
        // Filters on the live category only, so cards loaded for other categories don't count.
        return activity.getContentResolver().query(TimelineProvider.CONTENT_URI, null,
                Timeline.COLUMN_CATEGORY + " = ?", new String[] { String.valueOf(Timeline.CATEGORY_LIVE) }, null);
    }

    @Test
    public void detectedSoundBecomesLiveCardAndFlashesOverlay() {
        final MainActivity activity = Host.launch(MainActivity_.class, null).get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The overlay is the decor view's topmost child; it must start fully transparent.
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(0f, overlay.getAlpha(), 0f);

        Host.hear(tone());
        assertTrue(Host.waitUntil(() -> {
            Cursor c = liveRows(activity);
            int count = c.getCount();
            c.close();
            return count > 0;
        }));

        Cursor row = liveRows(activity);
        row.moveToFirst();
        assertEquals("Sunny Cola", row.getString(row.getColumnIndex("title")));
        assertEquals("cf", row.getString(row.getColumnIndex("type")));
        assertEquals("CF-COLA-15", row.getString(row.getColumnIndex("code")));
        row.close();

        // Advancing the looper clock by 200 ms lets the overlay's change run past its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(overlay.getAlpha() > 0f);
    }

    @Test
    public void aScreenStoppedBeforeTheServiceConnectsUnbindsIt() {
        // Starts the servers without launching an activity, so heartbeat() creates the services
        // and registers its binding before the screen binds.
        Host.servers();
        ShadowApplication app = shadowOf(Host.heartbeat().getApplication());
        // Counts connections already bound, so the check compares against this baseline rather
        // than zero.
        int bound = app.getBoundServiceConnections().size();
        Intent page = new Intent().putExtra(BaseWebActivity.EXTRA_URL, "http://dobi.tv/item/I1");
        // Created and started but never resumed; it is stopped at once, and idle() then delivers
        // any pending connection after the stop.
        ActivityController<ItemActivity> screen = Robolectric.buildActivity(ItemActivity.class, page).create().start();
        screen.stop();
        Host.idle();
        assertEquals(bound, app.getBoundServiceConnections().size());
    }
}
