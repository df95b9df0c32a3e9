/*
 * Base screen for the app's activities: while started, it binds to HeartbeatService and listens
 * for that service's local result broadcast, and each matching broadcast goes through onDetected,
 * which by default briefly fades in a notification view laid over the whole window. It also shows
 * a different up-button image when the screen was opened from a dobitv URI whose from parameter is
 * playerk. The image is chosen once per creation and reset to the back image in onStop. Cookie
 * syncing runs only between onResume and onPause, and subclasses read the live service binder
 * through mBound and mBinder.
 */
package com.torvemex.dobitv;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;

import com.torvemex.afplib.Result;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.lang.ref.WeakReference;

public abstract class DobiBaseActivity extends ActionBarActivity
{
    /**
     * Holds only the service's result action; ResultReceiver also uses it to double-check each
     * incoming intent's action.
     */
    private static final IntentFilter BROADCAST_INTENT_FILTER = new IntentFilter(
            HeartbeatService.BROADCAST_RESULT);

    /**
     * Static holders are shared by every instance; each flash builds fresh ObjectAnimators around
     * them, so no animator state is shared between activities.
     */
    private static final PropertyValuesHolder sPvhAlphaShowAnime = PropertyValuesHolder
            .ofFloat("alpha", 0f, 1f);
    private static final PropertyValuesHolder sPvhAlphaHideAnime = PropertyValuesHolder
            .ofFloat("alpha", 1f, 0f);

    /**
     * Keeps mBound and mBinder in step: mBinder is non-null only between onServiceConnected and an
     * unbind or disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            mBound = true;
            mBinder = (HeartbeatService.HeartbeatBinder)service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mBound = false;
            mBinder = null;
        }
    };
    protected boolean mBound = false;
    protected HeartbeatService.HeartbeatBinder mBinder = null;

    private BroadcastReceiver mReceiver = null;
    private View mDetectNotifView = null;
    private AnimatorSet mDetectAnimatorSet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created once per instance and registered in onStart, unregistered in onStop.
        mReceiver = new ResultReceiver(this);

        // Load mDetectNotifView
        ViewGroup decorView = (ViewGroup)getWindow().getDecorView();
        // The decor view is passed only so the layout's params are resolved (attachToRoot is
        // false); the view is then added explicitly, so it draws over the activity content.
        mDetectNotifView = getLayoutInflater().inflate(
                R.layout.view_detcting_notif, decorView, false);
        // setPadding takes raw pixels, so the 50 top offset is not scaled by screen density.
        mDetectNotifView.setPadding(0, 50, 0, 0);
        decorView.addView(mDetectNotifView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Hidden by default; drawer screens such as EventListActivity make it visible again.
        ImageButton drawerToggleButton = (ImageButton)findViewById(R.id.drawerToggleButton);
        drawerToggleButton.setVisibility(View.GONE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The flag is written by onSaveInstanceState, so a recreated activity skips this and the
        // image stays as it was last set. The scheme must equal dobitv exactly, while the from
        // value is compared ignoring case, so from=PlayerK also matches.
        if ((savedInstanceState == null)
                || !savedInstanceState.getBoolean("upButtonImageAlreadyChanged"))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                Uri uri = intent.getData();
                if ((uri != null)
                        && "dobitv".equals(uri.getScheme()))
                {
                    String from = uri
                            .getQueryParameter("from");
                    if ("playerk".equalsIgnoreCase(from))
                    {
                        ImageButton upButton = (ImageButton)findViewById(R.id.upButton);
                        if (upButton != null)
                        {
                            upButton.setImageResource(R.drawable.button_to_playerk);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Bind Service
        Intent intent = new Intent(this, HeartbeatService.class);
        // BIND_AUTO_CREATE starts the service if needed; mBinder stays null until
        // onServiceConnected fires asynchronously, so callers must check mBound first.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                BROADCAST_INTENT_FILTER);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // CookieSyncManager.getInstance throws unless createInstance was called earlier in the
        // process.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onPostCreate to keep the up-button image from being recomputed after
        // recreation.
        outState.putBoolean("upButtonImageAlreadyChanged", true);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Unbind from the service, also when the connection has not been reported yet
        unbindService(mConnection);
        // Cleared by hand because onServiceDisconnected is called only when the service dies
        // unexpectedly, not on a normal unbind.
        mBound = false;
        mBinder = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        // onPostCreate does not run on restart, so after stop and restart the screen keeps the
        // back image even if it was opened from playerk.
        ImageButton upButton = (ImageButton)findViewById(R.id.upButton);
        if (upButton != null)
        {
            upButton.setImageResource(R.drawable.button_back);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mReceiver = null;
        // Backs supportIsDestroyed on platforms without Activity.isDestroyed.
        mDestroyed = true;
    }

    private boolean mDestroyed = false;
    public boolean supportIsDestroyed()
    {
        // isDestroyed exists from API 17 (JELLY_BEAN_MR1); older devices fall back to the flag set
        // in onDestroy.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? mDestroyed : isDestroyed();
    }

    public void onClick_up(View v)
    {
        onBackPressed();
    }

    public void onClick_close(View v)
    {
        finish();
    }

    /**
     * Static, with a weak reference, so a pending broadcast cannot keep a finished activity in
     * memory; once the activity is collected, broadcasts are ignored.
     */
    static class ResultReceiver extends BroadcastReceiver
    {
        private WeakReference<DobiBaseActivity> mSelf = null;

        public ResultReceiver(DobiBaseActivity activity)
        {
            mSelf = new WeakReference<DobiBaseActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            DobiBaseActivity self = mSelf.get();
            if (self == null)
            {
                return;
            }

            if (BROADCAST_INTENT_FILTER.matchAction(intent.getAction()))
            {
                // Always passes null, so overrides of onDetected must accept a null result.
                self.onDetected(null);
            }
        }
    }

    protected void showDetectingNotifView()
    {
        // Stops any ViewPropertyAnimator running on the view; the ObjectAnimators of an earlier
        // flash are cancelled through mDetectAnimatorSet below.
        ViewPropertyAnimator.animate(mDetectNotifView).cancel();
        // Show view with animation
        ObjectAnimator showAni = ObjectAnimator.ofPropertyValuesHolder(
                mDetectNotifView, sPvhAlphaShowAnime);
        ObjectAnimator hideAni = ObjectAnimator.ofPropertyValuesHolder(
                mDetectNotifView, sPvhAlphaHideAnime);
        showAni.setDuration(300);
        hideAni.setDuration(300);
        // Timeline: fade in over 0–300 ms; the fade-out starts when the fade-in ends, waits 1000
        // ms, then runs from 1300 to 1600 ms.
        hideAni.setStartDelay(1000);
        // A flash still running is cancelled, so its fade-out does not hide this one.
        if (mDetectAnimatorSet != null)
        {
            mDetectAnimatorSet.cancel();
        }
        AnimatorSet animatorSet = new AnimatorSet();
        mDetectAnimatorSet = animatorSet;
        // after() orders the fade-out behind the fade-in, so the delay counts from the end of the
        // fade-in.
        animatorSet.play(hideAni).after(showAni);
        animatorSet.start();
    }

    /**
     * Hook for subclasses; the base ignores the result and only flashes the notification view.
     */
    protected void onDetected(Result result)
    {
        showDetectingNotifView();
    }

    private String getRealPackageName()
    {
        // Strips build-variant suffixes so drawable names resolve against the base package; for
        // example "com.torvemex.dobitv.debug" becomes "com.torvemex.dobitv".
        return getPackageName().replace(".debug", "").replace(".ci", "")
                .replace(".release", "");
    }

    /**
     * Inner class so it can use the activity's resources; suited to Html image tags whose source
     * is a drawable name.
     */
    class ResourceImageGetter implements Html.ImageGetter
    {
        @Override
        public Drawable getDrawable(String source)
        {
            Drawable result = null;
            // Looks the name up under the base package first, then under the actual package, and
            // gives null when neither has a drawable of that name.
            int id = getResources().getIdentifier(source, "drawable",
                    getRealPackageName());
            if (id == 0)
            {
                id = getResources().getIdentifier(source, "drawable",
                        getPackageName());

                if (id == 0)
                {
                    return null;
                }
            }

            result = getResources().getDrawable(id);
            int width = result.getIntrinsicWidth();
            int height = result.getIntrinsicHeight();

            // Drawable bounds start empty, so without this the image would draw at zero size; it
            // is sized to its intrinsic dimensions.
            result.setBounds(0, 0, width, height);
            return result;
        }
    }
}
