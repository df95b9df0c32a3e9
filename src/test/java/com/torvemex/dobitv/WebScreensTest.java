/*
 * Tests the item screen opened from an outside dobitv link: its resolution through the manifest,
 * the loaded URL and extra header, the up button image chosen for the calling app, and a top
 * button that follows scrolling. PageShadow replaces the WebView shadow for every test in the
 * class through @Config. It gives the WebView real View measuring and layout and a page three view
 * heights tall, so there is room to scroll.
 */
package com.torvemex.dobitv;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.torvemex.dobitv.web.JavascriptImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebScreensTest.PageShadow.class)
public class WebScreensTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    /** The renderer's part: WebView's provider sizes the view as any View, the page is three screens high. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * Robolectric injects the WebView this shadow belongs to.
         */
        @RealObject WebView real;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // This calls View's own onMeasure on the WebView, skipping WebView's override, so the
            // view takes its size from the layout specs.
            Shadow.directlyOn(real, View.class, "onMeasure",
                    ClassParameter.from(int.class, widthSpec), ClassParameter.from(int.class, heightSpec));
        }

        @Implementation
        protected boolean setFrame(int l, int t, int r, int b) {
            // Layout goes through View's setFrame in the same way, so getHeight returns the
            // laid-out height.
            return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, l),
                    ClassParameter.from(int.class, t), ClassParameter.from(int.class, r), ClassParameter.from(int.class, b));
        }

        @Implementation
        protected int getContentHeight() {
            // The page is three view heights tall, for example 2400 px for an 800 px view.
            return 3 * real.getHeight();
        }

        @Implementation
        protected float getScale() {
            // A scale of 1 makes content height and scroll offsets the same pixels.
            return 1f;
        }
    }

    static int upImage(ActivityController<ItemActivity> controller) {
        ImageButton up = (ImageButton) controller.get().findViewById(R.id.upButton);
        // getCreatedFromResId names the drawable resource the up button shows.
        return shadowOf(up.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dobitvLinkFromOutsideOpensItemScreenWithItsUpButtonAndTopButton() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dobitv://program/P1?from=playerk"));
        // Without the BROWSABLE category the link would not match as one coming from a browser; it
        // must resolve to ItemActivity.
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(ItemActivity.class.getName(), info.activityInfo.name);

        ActivityController<ItemActivity> controller = Host.launch(ItemActivity.class, link);
        WebView web = (WebView) controller.get().findViewById(R.id.webView);
        // The dobitv link is loaded as its http form, with its query kept.
        assertEquals("http://dobi.tv/program/P1?from=playerk", shadowOf(web).getLastLoadedUrl());
        assertEquals("en", shadowOf(web).getLastAdditionalHttpHeaders().get("Force-Language"));
        // from=playerk makes the screen show the button that returns to the calling app.
        assertEquals(R.drawable.button_to_playerk, upImage(controller));
        assertTrue(shadowOf(web).getJavascriptInterface("DobiHandler") instanceof JavascriptImpl);

        View top = controller.get().findViewById(R.id.topButton);
        int height = web.getHeight();
        // Scrolling down a view height and a half shows the top button.
        web.scrollTo(0, height * 3 / 2);
        Host.idle();
        assertEquals(View.VISIBLE, top.getVisibility());
        web.scrollTo(0, height);
        // The hide is expected within a second of main-looper time, so the looper is advanced by
        // that much instead of only idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, top.getVisibility());

        // the choice was made once: a re-created screen keeps the plain image that onStop restored
        controller.recreate();
        Host.idle();
        // The re-created screen shows the plain back button image.
        assertEquals(R.drawable.button_back, upImage(controller));
    }
}
