/*
 * Login screen flow: one click sends the two fields to the REST client's login call, and the
 * callback that arrives when the request completes updates the cookie store, the application's
 * token and the bound heartbeat service before closing the screen.
 */
package com.torvemex.dobitv;

import android.widget.EditText;
import android.widget.Toast;

import com.torvemex.dobitv.client.DobiRestClient;
import com.torvemex.dobitv.client.LoginResponse;
import com.torvemex.dobitv.util.Helper;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Log-in form. On success the user's token is kept, the detection service gets the user and the
 * screen closes; a refusal shows the server's message.
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends DobiBaseActivity {

    @ViewById EditText emailEdit;
    @ViewById EditText passwordEdit;

    @Bean DobiRestClient mDobi;

    @Click(R.id.loginButton)
    void onClick_login() {
        mDobi.getDobi().login(
                emailEdit.getText().toString(),
                passwordEdit.getText().toString(),
                new Callback<LoginResponse>() {
                    @Override
                    public void success(LoginResponse res, Response response) {
                        // The answer can arrive after the screen is gone, and then nothing more is
                        // done with it.
                        if (supportIsDestroyed()) return;
                        // The server answers a refusal with a message and no user.
                        if (res.user != null) {
                            // Cookies are copied before finish, so web pages opened afterwards
                            // already carry the session.
                            Helper.setCookieWithResponse(response);
                            ((DobiApplication) getApplication()).setUserToken(res.user.token);

                            // mBound and mBinder are inherited from the base activity; if the
                            // service is not bound yet, the new user id is not passed on here.
                            if (mBound) {
                                HeartbeatService service = mBinder.getService();
                                // The id is stored first because refreshUserId takes no argument
                                // and can only act on what was set before it.
                                service.setUserId(res.user.id);
                                service.refreshUserId();
                            }

                            finish();
                        } else if (res.message != null) {
                            Toast.makeText(LoginActivity.this, res.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Only network errors are reported; other failures end silently, with the
                        // form left open.
                        if (retrofitError.isNetworkError()) {
                            Toast.makeText(LoginActivity.this, R.string.text_network_is_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
