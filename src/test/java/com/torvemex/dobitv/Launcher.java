/*
 * Drives the app once from a JUnit method and prints what it shows. A -Dlink value is resolved to
 * its activity through the package manager and the screen's loaded URL is printed; otherwise the
 * launcher intent opens the home screen, whose timeline is printed card by card, then, with
 * -Dsound, printed again after the WAV's samples are fed to the microphone. The helpers read a
 * WAV's samples, load the activity class an intent names through Host.launch, and format each card
 * from its views and cursor row.
 */
package com.torvemex.dobitv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, from its launcher entry, against the stand-in servers, and prints
 * what the home screen shows. With -Dlink=dobitv://... it opens that link instead, as a link
 * opened from outside the app, and prints the screen it reached and the URL that screen loaded. With -Dsound=FILE.wav (16-bit mono, 16 kHz) the microphone hears that
 * sound, and the home timeline is printed again after the detection. Run through the README's
 * start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link");
        if (link != null) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Added as a browser would; the intent must match some activity's filter, since
            // resolveActivity returns null otherwise and the field access throws.
            view.addCategory(Intent.CATEGORY_BROWSABLE);
            ActivityInfo target = app.getPackageManager().resolveActivity(view, 0).activityInfo;
            // Makes the intent explicit so launch() can load the activity class from its
            // component.
            view.setClassName(target.packageName, target.name);
            // The linked screen must be a BaseWebActivity, or the cast fails.
            BaseWebActivity screen = (BaseWebActivity) launch(view);
            System.out.println("Loaded " + shadowOf(screen.webView).getLastLoadedUrl());
            return;
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        MainActivity home = (MainActivity) activity;

        final ListView list = home.detectingListFragment.getListView();
        // Waits until at least one card follows the header rows; the result is ignored, so after
        // 30 s printing goes on with whatever has loaded.
        Host.waitUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
        // Reports a screen the home opened by itself, such as a popup notice; null means none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Opened " + next.getComponent().getShortClassName() + " "
                    + next.getStringExtra(BaseWebActivity.EXTRA_URL));
        }
        printCards(list);

        String sound = System.getProperty("sound");
        if (sound != null) {
            // Cards before the sound, so a detection shows up as a growing count.
            final int before = list.getAdapter().getCount();
            Host.hear(wavData(sound));
            System.out.println("Listening to " + sound);
            boolean detected = Host.waitUntil(() -> list.getAdapter().getCount() > before);
            System.out.println(detected ? "Detected:" : "Nothing detected.");
            printCards(list);
        }
    }

    /** The samples of a WAV file: what follows its "data" chunk header. */
    static byte[] wavData(String path) throws IOException {
        byte[] wav = Files.readAllBytes(Paths.get(path));
        // Starts at 12, past the RIFF header, and scans byte by byte for the chunk id; i + 8 <=
        // length keeps the id and its 4-byte size field inside the file.
        for (int i = 12; i + 8 <= wav.length; i++) {
            if (wav[i] == 'd' && wav[i + 1] == 'a' && wav[i + 2] == 't' && wav[i + 3] == 'a') {
                // Skips the 4-byte id and the 4-byte size; everything to the end of the file is
                // returned, whatever the size field says.
                return Arrays.copyOfRange(wav, i + 8, wav.length);
            }
        }
        throw new IOException("no data chunk in " + path);
    }

    static Activity launch(Intent intent) {
        Class<? extends Activity> activity;
        try {
            // The intent must name a component; asSubclass throws ClassCastException if the named
            // class is not an Activity.
            activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        System.out.println("Started " + activity.getSimpleName());
        // Host.launch also starts the servers and the bound service, so a linked screen gets the
        // same setup as the home screen.
        return Host.launch(activity, intent).get();
    }

    static void printCards(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Header rows come first in the adapter, so they are subtracted from the count and skipped
        // by the loop.
        System.out.println("Home timeline: " + (adapter.getCount() - list.getHeaderViewsCount()) + " cards");
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            // Each card view is built from the adapter with no view to reuse, so it need not be on
            // screen.
            View card = adapter.getView(i, null, list);
            Cursor row = (Cursor) adapter.getItem(i);
            // Numbers cards from 1: with one header, adapter position 1 prints as card 1.
            StringBuilder line = new StringBuilder("  card " + (i - list.getHeaderViewsCount() + 1) + ":");
            append(line, card, R.id.typeText, " [", "]");
            append(line, card, R.id.titleText, " ", "");
            append(line, card, R.id.subtitleText, " / ", "");
            if (card.findViewById(R.id.eventButton).getVisibility() == View.VISIBLE) {
                line.append(" (event)");
            }
            // The image is read from the cursor row, not from a view.
            line.append(" image ").append(row.getString(row.getColumnIndex("image")));
            System.out.println(line);
        }
    }

    private static void append(StringBuilder line, View card, int id, String before, String after) {
        TextView text = (TextView) card.findViewById(id);
        // A view missing from this card's layout, hidden or empty adds nothing, so a simple card
        // without a title view prints no title.
        if (text != null && text.getVisibility() == View.VISIBLE && text.length() > 0) {
            line.append(before).append(text.getText()).append(after);
        }
    }
}
