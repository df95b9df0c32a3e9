/*
 * Wraps the "dobitv" SharedPreferences. onCreate must fill mPrefs before any getter runs, and it
 * also sets up CookieSyncManager and the default ImageLoader configuration. Writes use apply,
 * which stores them in the background.
 */
package com.torvemex.dobitv;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.CookieSyncManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.UUID;

/**
 * Starts the image loader and the cookie sync manager, and keeps the last home page and the
 * user's token. A guest's token is the anonymous id, so getUserToken never returns null.
 */
public class DobiApplication extends Application {
    private static final String PREFS = "dobitv";
    private static final String KEY_LAST_PAGE = "lastPage";
    private static final String KEY_USER_TOKEN = "userToken";
    private static final String KEY_ANONYMOUS_ID = "anonymousId";

    private SharedPreferences mPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        CookieSyncManager.createInstance(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public int getLastPage() {
        return mPrefs.getInt(KEY_LAST_PAGE, 0);
    }

    public void setLastPage(int page) {
        mPrefs.edit().putInt(KEY_LAST_PAGE, page).apply();
    }

    /**
     * Created and stored on first demand, so later calls return the same id.
     */
    public String getAnonymousId() {
        String id = mPrefs.getString(KEY_ANONYMOUS_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_ANONYMOUS_ID, id).apply();
        }
        return id;
    }

    public String getUserToken() {
        // The default argument is evaluated on every call, so even with a stored token this
        // creates and stores an anonymous id if none exists yet.
        return mPrefs.getString(KEY_USER_TOKEN, getAnonymousId());
    }

    public void setUserToken(String token) {
        mPrefs.edit().putString(KEY_USER_TOKEN, token).apply();
    }

    public void resetUserToken() {
        // After the removal, getUserToken falls back to the anonymous id.
        mPrefs.edit().remove(KEY_USER_TOKEN).apply();
    }
}
