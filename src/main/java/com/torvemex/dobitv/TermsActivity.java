/*
 * Shows a full-screen page of terms text, chosen by the launching intent's data URI and fetched
 * over REST. After views are bound, the URI is matched against the agreement and privacy-policy
 * paths on host dobi.tv. A match sets the title and starts an asynchronous request with this
 * activity as the callback. success decodes the response body into the text view, failure shows a
 * toast, and the OK button closes the activity.
 */
package com.torvemex.dobitv;

import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torvemex.dobitv.client.DobiRestClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.activity_terms)
public class TermsActivity extends FragmentActivity implements
        retrofit.Callback<Response> {
    @Bean
    DobiRestClient mDobi;
    @ViewById
    TextView termText;
    @ViewById
    TextView titleText;

    private static final int TERMS_AGREEMENT = 1;
    private static final int TERMS_PRIVACY_POLICY = 2;
    /**
     * Maps the two paths under host dobi.tv to the codes handled in initializeViews.
     */
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("dobi.tv", "user/agreement",
                TERMS_AGREEMENT);
        sUriMatcher.addURI("dobi.tv", "user/privacy_policy",
                TERMS_PRIVACY_POLICY);
    }

    // Android 15's Activity.findViewById is generic; the generated subclass needs the plain form.
    @Override
    public android.view.View findViewById(int id) {
        return super.findViewById(id);
    }

    @AfterViews
    void initializeViews() {
        // Stretches the window to fill the screen in both directions.
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.gravity = Gravity.FILL;
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wlp);

        final Intent intent = getIntent();
        final Uri uri = intent.getData();

        int matchedCode = sUriMatcher.match(uri);
        // A URI that matches neither path keeps the title from the layout and sends no request, so
        // the text stays empty.
        switch (matchedCode) {
        case TERMS_AGREEMENT:
            titleText.setText(R.string.text_agreement);
            mDobi.getDobi().getAgreement(this);
            break;
        case TERMS_PRIVACY_POLICY:
            titleText.setText(R.string.text_privacy_policy);
            mDobi.getDobi().getPrivacyPolicy(this);
            break;
        }
    }

    @Click(R.id.ok)
    void onClick_ok() {
        finish();
    }

    @Override
    public void success(Response result, Response response) {
        try {
            // Retrofit passes the raw Response as result, and its body stream is read fully and
            // decoded as UTF-8. An IOException only prints a stack trace and leaves the text
            // unchanged.
            String textString = streamToString(result.getBody().in(), "utf-8");
            termText.setText(textString);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failure(RetrofitError error) {
        Toast.makeText(this, "Loading is failed", Toast.LENGTH_LONG).show();
    }

    /**
     * Copies the stream into memory in 4096-byte chunks and decodes the whole buffer at once, so
     * multi-byte characters split across chunks still decode correctly. A null stream gives an
     * empty string, and the stream is not closed here.
     */
    static String streamToString(InputStream is, String encoding)
            throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buf = new byte[4096];
            int r;
            while ((r = is.read(buf)) != -1) {
                os.write(buf, 0, r);
            }
        }

        return os.toString(encoding);
    }
}
