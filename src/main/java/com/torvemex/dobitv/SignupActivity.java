/*
 * Sign-up form that checks the e-mail, the password, its confirmation and two consent boxes in a
 * fixed order. It shows a toast for the first rule that fails, and only when all pass does it send
 * the e-mail and password through the REST client. The server's reply leads either to a success
 * dialog, whose button text is prepared in initializeViews, or to a toast with the server's
 * message or a network or service error. The annotation framework fills in the view and resource
 * fields before initializeViews runs.
 */
package com.torvemex.dobitv;

import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvemex.afplib.Result;
import com.torvemex.dobitv.client.DobiRestClient;
import com.torvemex.dobitv.client.SignupResponse;

import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.HtmlRes;
import org.androidannotations.annotations.res.StringRes;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.activity_signup)
public class SignupActivity extends DobiBaseActivity {

    /**
     * Allows 6 to 100 characters, each a letter, a digit or one of the listed symbols; a space or
     * a double quote makes the whole password fail.
     */
    private static final Pattern sPasswdPattern = Pattern.compile("[a-zA-Z0-9-_=+\\\\|()*&^%$#@!~`?></;,.:']{6,100}");
    /**
     * Used together with sOnlyNum to reject passwords made of only one kind of character.
     */
    private static final Pattern sOnlyChr = Pattern.compile("[a-zA-Z]+");
    private static final Pattern sOnlyNum = Pattern.compile("[0-9]+");

    @ViewById ImageButton drawerToggleButton;
    @ViewById TextView customTitleText;
    @ViewById ImageView customTitleImage;
    @ViewById ImageButton closeButton;

    @ViewById EditText emailEdit;
    @ViewById EditText passwordEdit;
    @ViewById EditText confirmEdit;
    @ViewById TextView acceptAgreementText;
    @ViewById CheckBox acceptAgreementCheck;
    @ViewById TextView acceptPrivacyPolicyText;
    @ViewById CheckBox acceptPrivacyPolicyCheck;

    @HtmlRes(R.string.text_accept_agreement) CharSequence acceptAgreementHtml;
    @HtmlRes(R.string.text_accept_privacy_policy) CharSequence acceptPrivacyPolicyHtml;

    @StringRes(R.string.dialog_text_invalid_email) String dialog_text_invalid_email;
    @StringRes(R.string.dialog_text_please_input_password) String dialog_text_please_input_password;
    @StringRes(R.string.dialog_text_incorrect_password) String dialog_text_incorrect_password;
    @StringRes(R.string.dialog_text_illegal_format_password) String dialog_text_illegal_format_password;
    @StringRes(R.string.dialog_text_check_agreement) String dialog_text_check_agreement;
    @StringRes(R.string.dialog_text_check_privacy_policy) String dialog_text_check_privacy_policy;
    @StringRes(R.string.dialog_button_signup_response_start) String dialog_button_signup_response_start;
    @StringRes(R.string.text_network_is_unavailable) String text_network_is_unavailable;
    @StringRes(R.string.text_service_is_unavailable) String text_service_is_unavailable;

    @Bean DobiRestClient mDobi;

    /**
     * Built once after the views are bound and reused as the button text of the success dialog.
     */
    CharSequence startDobiHtml;

    @AfterViews
    void initializeViews() {
        // This screen has no drawer toggle; the text title and the close button take its place.
        drawerToggleButton.setVisibility(View.GONE);
        customTitleText.setVisibility(View.VISIBLE);
        customTitleImage.setVisibility(View.GONE);
        customTitleText.setText(getTitle());
        closeButton.setVisibility(View.VISIBLE);

        acceptAgreementText.setText(acceptAgreementHtml);
        // LinkMovementMethod makes the links in the HTML text tappable.
        acceptAgreementText.setMovementMethod(LinkMovementMethod.getInstance());

        acceptPrivacyPolicyText.setText(acceptPrivacyPolicyHtml);
        acceptPrivacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

        // ResourceImageGetter resolves any image tags in the resource; no tag handler is passed.
        startDobiHtml = Html.fromHtml(dialog_button_signup_response_start, new ResourceImageGetter(), null);
    }

    /**
     * Results passed to onDetected are ignored on this screen.
     */
    @Override
    protected void onDetected(Result result) {
    }

    @Click(R.id.bottomButton)
    void onClick_signup() {
        // The checks run in this order and stop at the first failure; e.g. a bad e-mail with an
        // empty password reports only the e-mail.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString()).matches()) {
            Toast.makeText(this, R.string.dialog_text_invalid_email, Toast.LENGTH_SHORT).show();
        } else if (passwordEdit.length() == 0 || confirmEdit.length() == 0) {
            Toast.makeText(this, R.string.dialog_text_please_input_password, Toast.LENGTH_SHORT).show();
        } else if (!confirmEdit.getText().toString().equals(passwordEdit.getText().toString())) {
            Toast.makeText(this, R.string.dialog_text_incorrect_password, Toast.LENGTH_SHORT).show();
        } else if (!isValidPassword(passwordEdit.getText().toString())) {
            Toast.makeText(this, R.string.dialog_text_illegal_format_password, Toast.LENGTH_SHORT).show();
        } else if (!acceptAgreementCheck.isChecked()) {
            Toast.makeText(this, R.string.dialog_text_check_agreement, Toast.LENGTH_SHORT).show();
        } else if (!acceptPrivacyPolicyCheck.isChecked()) {
            Toast.makeText(this, R.string.dialog_text_check_privacy_policy, Toast.LENGTH_SHORT).show();
        } else {
            // Reached only when every check has passed; the password sent is the one already
            // matched against the confirmation.
            mDobi.getDobi().signup(
                    emailEdit.getText().toString(),
                    passwordEdit.getText().toString(),
                    new Callback<SignupResponse>() {
                        @Override
                        public void success(SignupResponse res, Response response) {
                            // success is a Boolean, so a missing value counts as failure. A failed
                            // reply without a message shows nothing.
                            if (res.success != null && res.success) {
                                showDialog(null, res.message, true, startDobiHtml);
                            } else if (res.message != null) {
                                Toast.makeText(SignupActivity.this, res.message, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            Log.d("SignupActivity", retrofitError.toString());
                            int messageId;
                            // Network errors get their own message; any other failure, such as an
                            // HTTP error status, is reported as the service being unavailable.
                            if (retrofitError.isNetworkError()) {
                                messageId = R.string.text_network_is_unavailable;
                            } else {
                                messageId = R.string.text_service_is_unavailable;
                            }
                            Toast.makeText(SignupActivity.this, messageId, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Traced: "abcdef" fails as letters only, "123456" fails as digits only and "abc12" fails as
     * too short, while "abc123" passes all three matches.
     */
    private boolean isValidPassword(String passwd) {
        return sPasswdPattern.matcher(passwd).matches()
                && !sOnlyChr.matcher(passwd).matches()
                && !sOnlyNum.matcher(passwd).matches();
    }

    /**
     * Short form that passes afterFinish as false and no button text.
     */
    private void showDialog(String title, String content) {
        showDialog(title, content, false, null);
    }

    /**
     * Each call creates a new fragment under the tag "dialog"; afterFinish and buttonText are
     * passed to CommonDialogFragment unchanged.
     */
    private void showDialog(String title, String content, boolean afterFinish, CharSequence buttonText) {
        FragmentManager fm = getSupportFragmentManager();
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(title, content, afterFinish, buttonText);
        dialog.show(fm, "dialog");
    }
}
