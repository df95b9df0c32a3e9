/*
 * Drives the link handling of the web screens through the WebViewClient each screen installs, as
 * the WebView would when a page link is tapped. follow reports whether the client claimed the URL.
 * started then idles and pops the next intent the screen launched, so each handled link needs its
 * own started call or a leftover intent is read by the next check. dobitv links map to screens and
 * dobi.tv page URLs, other schemes map to system intents, and share and invoke commands run in the
 * app, including a share that has to finish across a re-creation.
 */
package com.torvemex.dobitv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    static WebView webView(BaseWebActivity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    /** Follows a page's link as the WebView would; true when the app took it. */
    static boolean follow(BaseWebActivity activity, String url) {
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is called directly; true means the app handled the link and the WebView would
        // not load it.
        return client.shouldOverrideUrlLoading(web, url);
    }

    static Intent started(BaseWebActivity activity) {
        // Pending work runs first, so intents started asynchronously are recorded before they are
        // read.
        Host.idle();
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheirScreensOrStayOnThePage() {
        Intent page = new Intent().putExtra(BaseWebActivity.EXTRA_URL, "http://dobi.tv/board/faq/");
        WebBrowserActivity browser = Host.launch(WebBrowserActivity_.class, page).get();
        String[][] routes = {
            {"dobitv://cf/", CfListActivity_.class.getName(), null},
            {"dobitv://event/", EventListActivity_.class.getName(), null},
            {"dobitv://user/history/", HistoryListActivity_.class.getName(), null},
            {"dobitv://board/appnotice/", NoticeListActivity.class.getName(), null},
            {"dobitv://board/appnotice/7", NoticeItemActivity.class.getName(), "http://dobi.tv/board/appnotice/7"},
            {"dobitv://board/faq/3", FaqItemActivity.class.getName(), "http://dobi.tv/board/faq/3"},
            {"dobitv://user/profile", MypageActivity.class.getName(), "http://dobi.tv/user/profile"},
            {"dobitv://login", LoginActivity_.class.getName(), "http://dobi.tv/login"},
            {"dobitv://event/EV1", ItemActivity.class.getName(), "http://dobi.tv/event/EV1"},
            {"dobitv://user/question/", QnaActivity.class.getName(), "http://dobi.tv/user/question/"},
            {"dobitv://user/join1", SignupActivity_.class.getName(), "http://dobi.tv/user/join1"},
            {"dobitv://user/+forgotpassword", ForgotpassActivity.class.getName(), "http://dobi.tv/user/+forgotpassword"},
            {"http://news.example/today", WebBrowserActivity_.class.getName(), "http://news.example/today"},
        };
        for (String[] route : routes) {
            // The link is passed as the assertion message, so a failure names its row.
            assertTrue(route[0], follow(browser, route[0]));
            Intent intent = started(browser);
            assertEquals(route[0], route[1], intent.getComponent().getClassName());
            assertEquals(route[0], route[2], intent.getStringExtra(BaseWebActivity.EXTRA_URL));
        }
        // the same list stays on its page
        assertFalse(follow(browser, "dobitv://board/faq/?page=2"));

        // an episode opens its item screen; there the same episode stays on the page, another opens
        assertTrue(follow(browser, "dobitv://program/P1/episode/E1"));
        // The intent for the episode is launched as a real screen, whose WebView must load the
        // link translated to http.
        ItemActivity item = Host.launch(ItemActivity.class, started(browser)).get();
        assertEquals("http://dobi.tv/program/P1/episode/E1", shadowOf(webView(item)).getLastLoadedUrl());
        // A path under the same episode is not taken (false), so it loads in place; E2 is a
        // different episode and opens a new screen.
        assertFalse(follow(item, "dobitv://program/P1/episode/E1/clips"));
        assertTrue(follow(item, "dobitv://program/P1/episode/E2"));
        assertEquals("http://dobi.tv/program/P1/episode/E2", started(item).getStringExtra(BaseWebActivity.EXTRA_URL));

        // other schemes
        follow(item, "sms:0101234?body=vote #3");
        // An sms link becomes ACTION_SENDTO on smsto:, and the # in the body is percent-encoded,
        // so "vote #3" is sent as "vote %233".
        Intent sms = started(item);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0101234?body=vote %233", sms.getDataString());
        follow(item, "tel:0212345678");
        assertEquals(Intent.ACTION_DIAL, started(item).getAction());
        follow(item, "mailto:help@dobi.tv");
        Intent mail = started(item);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@dobi.tv", mail.getDataString());

        // a link that no installed app takes is told
        shadowOf(item.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric refuses intents that no activity resolves; the link
        // still counts as handled, and the app shows its toast instead.
        assertTrue(follow(item, "tel:0212345678"));
        assertEquals(item.getString(R.string.text_cant_find_proper_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareInvokeAndStoreLinksAreHandledByTheApp() throws Exception {
        Intent page = new Intent().putExtra(BaseWebActivity.EXTRA_URL, "http://dobi.tv/item/I1");
        final ItemActivity item = Host.launch(ItemActivity.class, page).get();

        // share: the dialog shows while the URL is shortened, then the text message starts
        assertTrue(follow(item, "dobitv://share/sms?url=http%3A%2F%2Fdobi.tv%2Fitem%2FI1&title=Nice+item"));
        // The URL is shortened through Host.shortener off the main thread, so the test waits for
        // the SMS intent to appear.
        assertTrue(Host.waitUntil(() -> shadowOf(item).peekNextStartedActivity() != null));
        Intent share = started(item);
        assertEquals("smsto:", share.getDataString());
        // The SMS body is the title, a space, then the shortened URL under /s/ on the shortener's
        // host.
        assertTrue(share.getStringExtra("sms_body").startsWith("Nice item " + Host.shortener.url() + "/s/"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog was shown while shortening and is dismissed by the time the SMS
        // starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // calendar: an all-day event in UTC
        assertTrue(follow(item, "dobitv://invoke?cmd=calendar&title=Live&start=2015-03-01&end=2015-03-02&all_day=True"));
        Intent event = started(item);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Live", event.getStringExtra(CalendarContract.Events.TITLE));
        // Dates are read as UTC midnights: 2015-03-01T00:00Z is 1425168000000 ms, and the end a
        // day later adds 86400000 to give 1425254400000. all_day=True, with a capital T, counts as
        // true.
        assertEquals(1425168000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1425254400000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(event.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));

        // launch: the app that takes the link, else the store dialog, else the toast
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.playerk";
        player.activityInfo.name = "com.playerk.Main";
        shadowOf(item.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("playerk://open")), player);
        assertTrue(follow(item, "dobitv://invoke?cmd=launch&link=playerk%3A%2F%2Fopen"));
        // A resolvable launch link is started as a VIEW intent on the link itself.
        assertEquals("playerk://open", started(item).getDataString());
        // If the link resolves to nothing but a store URL is given, the store confirmation dialog
        // fragment appears after the idle.
        follow(item, "dobitv://invoke?cmd=launch&link=nothing%3A%2F%2Fopen&store=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.playerk");
        Host.idle();
        assertTrue(item.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG_STORE_CONFIRM") instanceof StoreConfirmDialogFragment);
        // With neither a resolvable link nor a store URL, the app shows only the toast.
        follow(item, "dobitv://invoke?cmd=launch&link=nothing%3A%2F%2Fopen");
        assertEquals(item.getString(R.string.text_cant_find_proper_app), ShadowToast.getTextOfLatestToast());

        // Play store: confirmed, the market opens
        assertTrue(follow(item, "https://play.google.com/store/apps/details?id=com.playerk"));
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("market://details?id=com.playerk", started(item).getDataString());

        assertTrue(follow(item, "dobitv://invoke?cmd=closeView"));
        // closeView finishes the screen.
        assertTrue(item.isFinishing());
    }

    @Test
    public void aShareUnderWayOutlivesTheScreensRecreation() {
        Intent page = new Intent().putExtra(BaseWebActivity.EXTRA_URL, "http://dobi.tv/item/I1");
        ActivityController<ItemActivity> screen = Host.launch(ItemActivity.class, page);
        final ItemActivity item = screen.get();
        // The shortener stand-in answers once the test lets go of it: after the re-creation.
        synchronized (Host.shortener) {
            assertTrue(follow(item, "dobitv://share/sms?url=http%3A%2F%2Fdobi.tv%2Fitem%2FI1&title=Nice+item"));
            // This commits the share dialog fragment now, so it already exists when the screen is
            // re-created.
            item.getSupportFragmentManager().executePendingTransactions();
            screen.recreate();
        }
        // Leaving the synchronized block lets the shortener answer; the SMS intent is recorded on
        // the old instance.
        assertTrue(Host.waitUntil(() -> shadowOf(item).peekNextStartedActivity() != null));
        assertEquals("smsto:", started(item).getDataString());
        ItemActivity again = screen.get();
        // The re-created instance started nothing, and the share dialog is gone from it.
        assertNull(started(again));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG_SHARE"));
    }
}
