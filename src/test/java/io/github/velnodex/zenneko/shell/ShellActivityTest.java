/*
 * Starts the launcher activity with the shipped settings and drives it the way the framework
 * would. Each test calls the WebViewClient, the pull container or the configuration directly, then
 * checks what the shadow WebView loaded or reloaded, which activity was started and the chip's
 * state. The helpers find the WebView and the chip inside the activity's content view and build
 * touch events and requests that stand in for real ones.
 */
package io.github.velnodex.zenneko.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The jobs, through ShellActivity as the launcher starts it with the shipped settings. */
@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView web;
    private ShadowWebView shadowWeb;

    @Before
    public void start() throws Exception {
        // A fresh activity is launched before every test, so the guard's repeat window starts
        // empty each time.
        controller = ShellStart.launch();
        activity = controller.get();
        web = ShellStart.webView(activity);
        shadowWeb = shadowOf(web);
    }

    @Test
    public void opensStartUrlRewrittenByRules() {
        assertEquals("https://example.com/", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void decidesEachLink() {
        assertFalse(link("https://example.com/page", true));

        // A plain http link is not loaded as requested; the WebView loads the https form instead.
        assertTrue(link("http://example.com/news", true));
        assertEquals("https://example.com/news", shadowWeb.getLastLoadedUrl());

        // With a gesture, an intent link whose scheme is an app's is not sent out: its
        // percent-encoded fallback URL is decoded and loaded in the WebView.
        assertTrue(link("intent://shop.example.org/item#Intent;scheme=app;"
                + "S.browser_fallback_url=https%3A%2F%2Fshop.example.org%2Fitem;end", true));
        assertEquals("https://shop.example.org/item", shadowWeb.getLastLoadedUrl());

        // Without a user gesture, a tel: link is consumed and no activity is started; the same
        // link with a gesture starts a VIEW intent.
        assertTrue(link("tel:123", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(link("tel:123", true));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:123", started.getDataString());

        // An unknown scheme is consumed, and the last URL loaded is still the fallback page from
        // above.
        assertTrue(link("weird:nothing-here", true));
        assertEquals("https://shop.example.org/item", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void blocksRepeatedRewriteWithinWindow() {
        // The same rewrite is requested twice in a row; the second time the link is consumed but
        // nothing is loaded, so about:blank stays.
        assertTrue(link("http://example.com/loop", false));
        web.loadUrl("about:blank");
        assertTrue(link("http://example.com/loop", false));
        assertEquals("about:blank", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void pullReloadsAndPageFinishedRetractsChip() {
        // As the framework does once the WebView has taken the down: it asks the container to
        // intercept each move, and sends it the rest of the gesture once it has.
        ShellPullToRefresh pull = (ShellPullToRefresh) web.getParent();
        View chip = indicator();
        // Distances are scaled by the display density, so the gesture covers the same physical
        // length on any screen.
        float dp = activity.getResources().getDisplayMetrics().density;
        assertFalse(pull.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 0)));
        // A 20 dp downward move after the down is enough for the container to take over the
        // gesture.
        assertTrue(pull.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 20 * dp)));
        // Moves from 40 to 300 dp in 20 dp steps stand in for a long pull, ending with the finger
        // at 300 dp.
        for (int y = 40; y <= 300; y += 20) pull.onTouchEvent(touch(MotionEvent.ACTION_MOVE, y * dp));
        pull.onTouchEvent(touch(MotionEvent.ACTION_UP, 300 * dp));
        // Exactly one reload shows that releasing the pull triggered the refresh listener once.
        assertEquals(1, shadowWeb.getReloadInvocations());
        assertEquals(View.VISIBLE, chip.getVisibility());

        shadowWeb.getWebViewClient().onPageFinished(web, "https://example.com/");
        // One second of main-looper time lets the chip's retract finish before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, chip.getVisibility());
    }

    @Test
    public void chipFollowsNightMode() {
        // In day mode the chip background is opaque white; after switching to the night qualifier
        // it uses the dark colour.
        assertEquals(0xFFFFFFFF, chipColor());
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(0xFF26262B, chipColor());
    }

    private static MotionEvent touch(int action, float y) {
        // Down time and event time are both 0, x is fixed at 100, and only y varies.
        return MotionEvent.obtain(0, 0, action, 100, y, 0);
    }

    private int chipColor() {
        return ((GradientDrawable) indicator().getBackground()).getColor().getDefaultColor();
    }

    private View indicator() {
        // The chip is a sibling of the WebView inside the same pull container.
        return ShellStart.child((ViewGroup) web.getParent(), ShellRefreshIndicator.class);
    }

    private boolean link(final String url, final boolean gesture) {
        // Every request is a main-frame GET that is not a redirect, so only the URL and the
        // gesture flag vary.
        return shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
