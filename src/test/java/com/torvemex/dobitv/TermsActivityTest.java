/*
 * Taps the clickable span in each of the sign-up screen's two consent texts and checks that the
 * resulting intent resolves to the terms screen. That screen must show the matching title and,
 * once loaded, exactly the text of the file the test server serves.
 */
package com.torvemex.dobitv;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    @Test
    public void signupAcceptanceLinksOpenTermsWithServerText() throws Exception {
        SignupActivity signup = Host.launch(SignupActivity_.class, null).get();
        Object[][] links = {
            {R.id.acceptAgreementText, R.string.text_agreement, "agreement.txt"},
            {R.id.acceptPrivacyPolicyText, R.string.text_privacy_policy, "privacy_policy.txt"},
        };
        for (Object[] link : links) {
            TextView text = (TextView) signup.findViewById((Integer) link[0]);
            ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
            // Only the intent is recorded here; it is launched by hand below.
            Intent view = shadowOf(signup).getNextStartedActivity();
            assertEquals(TermsActivity_.class.getName(),
                    signup.getPackageManager().resolveActivity(view, 0).activityInfo.name);

            final TermsActivity terms = Host.launch(TermsActivity_.class, view).get();
            assertEquals(terms.getString((Integer) link[1]), terms.titleText.getText().toString());
            // The path is relative to the working directory; the file is read as UTF-8 so it
            // matches the text the screen shows.
            final String expected = new String(Files.readAllBytes(Paths.get("stubs/data/server", (String) link[2])),
                    StandardCharsets.UTF_8);
            // The terms text loads asynchronously, so the test waits until it equals the file.
            assertTrue(Host.waitUntil(() -> expected.equals(terms.termText.getText().toString())));
        }
    }
}
