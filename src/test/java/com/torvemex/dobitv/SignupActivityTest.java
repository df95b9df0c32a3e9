/*
 * Tests the sign-up form through submit, which fills the email, password and confirmation fields
 * and the two consent boxes, then presses the bottom button. One test goes to the server: a
 * registered address is refused with a toast, and a new one gets a welcome dialog whose button
 * finishes the screen. The other test walks the form checks, each of which reports a failure as a
 * toast, in the order they run.
 */
package com.torvemex.dobitv;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    static void submit(SignupActivity signup, String email, String password, String confirm,
            boolean agreement, boolean privacyPolicy) {
        ((EditText) signup.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) signup.findViewById(R.id.passwordEdit)).setText(password);
        ((EditText) signup.findViewById(R.id.confirmEdit)).setText(confirm);
        ((CheckBox) signup.findViewById(R.id.acceptAgreementCheck)).setChecked(agreement);
        ((CheckBox) signup.findViewById(R.id.acceptPrivacyPolicyCheck)).setChecked(privacyPolicy);
        // The click runs the checks, so every field and box must be set before it.
        signup.findViewById(R.id.bottomButton).performClick();
    }

    @Test
    public void takenEmailIsToldAndNewUserGetsWelcomeDialogThatFinishes() {
        final SignupActivity signup = Host.launch(SignupActivity_.class, null).get();

        submit(signup, "test@dobi.tv", "abc123", "abc123", true, true);
        assertTrue(Host.waitUntil(() -> "This email is already registered.".equals(ShadowToast.getTextOfLatestToast())));

        // nanoTime makes an address that should not exist yet; the welcome message repeats the
        // part before the @.
        String name = "new" + System.nanoTime();
        submit(signup, name + "@dobi.tv", "abc123", "abc123", true, true);
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to dobi.tv, " + name + "!", shadowOf(dialog).getMessage().toString());
        assertEquals(signup.getString(R.string.dialog_button_signup_response_start),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the finish caused by the click take effect.
        Host.idle();
        assertTrue(signup.isFinishing());
    }

    @Test
    public void checksRunInOrderWithTheirRules() {
        SignupActivity signup = Host.launch(SignupActivity_.class, null).get();
        // Each row holds an email, a password, a confirmation and the expected toast, with both
        // boxes unchecked. Each row must therefore fail at its own check, which shows the order:
        // email format first, even with an empty password, then an empty password, then a
        // mismatch, then the format rule. ab1 (three characters), abcdef (letters only) and 123456
        // (digits only) all fail the format rule, while abc-123! passes it and reaches the
        // agreement check.
        Object[][] cases = {
            {"not-an-email", "", "x", R.string.dialog_text_invalid_email},
            {"a@dobi.tv", "", "", R.string.dialog_text_please_input_password},
            {"a@dobi.tv", "abc123", "abc124", R.string.dialog_text_incorrect_password},
            {"a@dobi.tv", "ab1", "ab1", R.string.dialog_text_illegal_format_password},
            {"a@dobi.tv", "abcdef", "abcdef", R.string.dialog_text_illegal_format_password},
            {"a@dobi.tv", "123456", "123456", R.string.dialog_text_illegal_format_password},
            {"a@dobi.tv", "abc-123!", "abc-123!", R.string.dialog_text_check_agreement},
        };
        for (Object[] c : cases) {
            submit(signup, (String) c[0], (String) c[1], (String) c[2], false, false);
            assertEquals(c[0] + "/" + c[1], signup.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
        }
        // With the agreement checked and the privacy box unchecked, the privacy policy check is
        // the last one left to fail.
        submit(signup, "a@dobi.tv", "abc123", "abc123", true, false);
        assertEquals(signup.getString(R.string.dialog_text_check_privacy_policy), ShadowToast.getTextOfLatestToast());
    }
}
