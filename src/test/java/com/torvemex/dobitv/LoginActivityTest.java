/*
 * Checks login and logout against the dobi server Host runs. submit fills the two fields and
 * presses the button, toasted waits for a toast text, and loginAsDemo, also used by
 * ListActivitiesTest, logs in and waits for the screen to finish. The first test walks through a
 * network failure, a wrong password and a correct login, then checks the token, the session cookie
 * and the menu a registered user sees; the second follows the logout link.
 */
package com.torvemex.dobitv;

import android.webkit.CookieManager;
import android.widget.EditText;

import com.torvemex.dobitv.client.DobiRestClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    static boolean toasted(String text) {
        // Looks only at the latest toast, so an earlier toast with the same text, if still the
        // latest, also satisfies it.
        return Host.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEdit)).setText(password);
        // The click only starts the request; callers wait on a toast or on isFinishing for the
        // answer.
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in as the shipped demo user. */
    static void loginAsDemo() {
        final LoginActivity login = Host.launch(LoginActivity_.class, null).get();
        submit(login, "demo@dobi.tv", "demo1234");
        // Finishing is the sign of a successful login.
        assertTrue(Host.waitUntil(login::isFinishing));
    }

    @Test
    public void loginFromMenuKeepsTokenAndRegisteredMenuShows() throws Exception {
        ActivityController<EventListActivity_> events = Host.launch(EventListActivity_.class, null);
        EventListActivity activity = events.get();
        // Row 2 of the guest menu is the first login entry; its started intent launches the login
        // screen.
        final LoginActivity login = Host.launch(LoginActivity_.class, DrawerMenuFragmentTest.tap(activity, DrawerMenuFragmentTest.menu(activity), 2)).get();

        // With the server down the right credentials fail with the network toast; the restart
        // brings it back on the same port.
        Host.dobi.stop();
        submit(login, "demo@dobi.tv", "demo1234");
        assertTrue(toasted(login.getString(R.string.text_network_is_unavailable)));
        Host.restartDobi(null, null);

        // A wrong password shows the server's own message.
        submit(login, "demo@dobi.tv", "wrong-password");
        assertTrue(toasted("The password is incorrect."));

        submit(login, "demo@dobi.tv", "demo1234");
        assertTrue(Host.waitUntil(login::isFinishing));
        DobiApplication app = (DobiApplication) login.getApplication();
        // After login the user token differs from the anonymous id used before.
        assertNotEquals(app.getAnonymousId(), app.getUserToken());
        // The WebView cookie store holds the session cookie for the API URL.
        assertTrue(CookieManager.getInstance().getCookie(DobiRestClient.API_URL).contains("dobi_session="));

        // Pausing and resuming the first screen rebuilds its menu for the logged-in user: my page
        // and history replace the two login rows.
        events.pause().resume();
        assertArrayEquals(new long[] {R.id.menu_home, R.id.menu_event, R.id.menu_mypage, R.id.menu_history,
                R.id.menu_notice, R.id.menu_help}, DrawerMenuFragmentTest.menuIds(activity));
    }

    @Test
    public void logoutLinkResetsTokenAndClosesScreen() {
        loginAsDemo();
        final MypageActivity page = Host.launch(MypageActivity.class, null).get();
        DobiApplication app = (DobiApplication) page.getApplication();

        // Calls the WebView client directly with the logout link, as a page link to it would.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "dobitv://logout");
        assertTrue(toasted(page.getString(R.string.dialog_text_logout)));
        assertTrue(page.isFinishing());
        // Logout sets the user token back to the anonymous id.
        assertEquals(app.getAnonymousId(), app.getUserToken());
    }
}
