/*
 * Drives WBManager under Robolectric the way Unity would, and checks the views it builds and the
 * messages it sends back. setUp builds a resumed Activity and calls onInit, which appends a
 * full-screen layer to the content view. addWebView then puts the WebView inside the layer's first
 * child and places a WBDragProgressView badge beside it in the layer. Tests play touches on those
 * views and advance the main looper's clock so that timers and animations run, then read Unity's
 * messages from log entries tagged UnityPlayer. Every test uses one site key, which tearDown
 * removes so the next test starts without its web view.
 */
package com.tools.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each call Unity makes and each message it gets back, through WBManager as Unity calls it, then
 * the rules they rest on. What Unity receives is read from the UnityPlayer stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class WBManagerTest {

    /**
     * Site key that each test opens; Unity's messages come back addressed to it, as
     * KEY.Method(message).
     */
    private static final String KEY = "site";
    private static final String URL = "https://example.com/";
    /**
     * Web view size in pixels; the badge position checks are computed from these.
     */
    private static final int W = 300, H = 400;

    private Activity activity;
    private FrameLayout layer;
    /**
     * Full display height is needed because the web view sits at the bottom of the layer, so its
     * top edge is at screenHeight - H.
     */
    private int screenHeight;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so its content view exists
        // before onInit attaches to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layer = init(false);
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
    }

    @After
    public void tearDown() {
        WBManager.removeWebView(KEY);
    }

    /**
     * Takes the last child of the content view as the layer onInit just added; calling this again
     * attaches another layer rather than reusing the first.
     */
    private FrameLayout init(boolean runInBackground) {
        WBManager.onInit(activity, runInBackground);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * The new WebView is expected as the last child of the layer's first child, while the badge
     * goes into the layer itself.
     */
    private WebView open(int touchSeconds, String rewardTasks) {
        WBManager.addWebView(KEY, URL, W, H, touchSeconds, rewardTasks);
        ViewGroup web = (ViewGroup) layer.getChildAt(0);
        return (WebView) web.getChildAt(web.getChildCount() - 1);
    }

    /**
     * Finds the badge among the layer's children and returns null once no badge is attached, which
     * the removal test relies on.
     */
    private WBDragProgressView badge() {
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof WBDragProgressView) {
                return (WBDragProgressView) layer.getChildAt(i);
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both zero; only the action and position matter to the code
        // under test.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void run(long millis) {
        // Moves the paused main looper's clock forward and runs every task due by then, which is
        // how WBManager's timers and animations advance here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gathers what Unity received, in the order sent. Across these tests, OnCountdownDone carries
     * 1 when another reward item follows and -1 after the last one.
     */
    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void onInitAttachesFullScreenLayer() {
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getLayoutParams().height);
        assertTrue(layer.getChildAt(0) instanceof FrameLayout);
        assertEquals(0f, layer.getTranslationZ(), 0f);
        // A second onInit with runInBackground true adds a new layer placed behind, at
        // translationZ -1, while the first layer stays at 0.
        assertEquals(-1f, init(true).getTranslationZ(), 0f);
    }

    @Test
    public void addWebViewOpensPageAndPlacesBadgeOnTheRight() {
        WebView webView = open(5, "[{\"reward\":5,\"duration\":2}]");
        FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(W, webParams.width);
        assertEquals(H, webParams.height);
        assertEquals(Gravity.BOTTOM, webParams.gravity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(URL, lastUrl(webView));
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof WBChromeClient);

        WBDragProgressView badge = badge();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge.getLayoutParams();
        // The badge is a 130 px square. Its left margin W - 160 leaves 30 px from the web view's
        // right edge, giving 140 for W 300. Its top, H / 4 - 65, centers it at a quarter of the
        // web view's height (35 for H 400), shifted down by screenHeight - H.
        assertEquals(130, params.width);
        assertEquals(130, params.height);
        assertEquals(W - 160, params.leftMargin);
        assertEquals(H / 4 - 65 + screenHeight - H, params.topMargin);
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void showProgressOverlayReplacesBadgeOnTheLeft() {
        WebView webView = open(5, "[{\"reward\":5,\"duration\":2}]");
        WBDragProgressView old = badge();
        // One second of the first item is counted before the overlay is replaced.
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        run(1000);
        // Passing true moves the new badge to the left side. With the new 10 s duration, the
        // roughly 4 s counted by the next check earn nothing.
        WBManager.showProgressOverlay(KEY, true, W, 200, 5, "[{\"reward\":5,\"duration\":10}]");
        assertNull(old.getParent());
        run(3000);
        assertTrue(unity().isEmpty());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge().getLayoutParams();
        // Left placement is 30 px from the left edge and 30 px below the top of the 200 px tall
        // web view area.
        assertEquals(30, params.leftMargin);
        assertEquals(30 + screenHeight - 200, params.topMargin);
    }

    @Test
    public void loadUrlNavigatesThatWebView() {
        WebView webView = open(5, "[]");
        WBManager.loadUrl(KEY, "https://example.org/next");
        assertEquals("https://example.org/next", lastUrl(webView));
    }

    @Test
    public void loadHtmlShowsHtmlUnderBaseUrl() {
        WebView webView = open(5, "[]");
        WBManager.loadHtml(KEY, "https://base/", "<p>hi</p>");
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("https://base/", data.baseUrl);
        assertEquals("<p>hi</p>", data.data);
        assertEquals("text/html", data.mimeType);
        assertEquals("UTF-8", data.encoding);
    }

    @Test
    public void injectJavaScriptLoadsJavascriptUrl() {
        WebView webView = open(5, "[]");
        WBManager.injectJavaScript(KEY, "go()");
        // The script runs by being loaded as a javascript: URL, so it shows up as the last loaded
        // URL.
        assertEquals("javascript:go()", lastUrl(webView));
    }

    @Test
    public void removeWebViewDestroysItAndTheBadge() {
        WebView webView = open(5, "[{\"reward\":5,\"duration\":2}]");
        WBManager.removeWebView(KEY);
        // The web view is blanked with about:blank, destroyed and detached, and its badge is
        // removed with it.
        assertEquals("about:blank", lastUrl(webView));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(webView.getParent());
        assertNull(badge());
        // Once removed, the key no longer reaches the destroyed view, so a late loadUrl leaves
        // about:blank as the last URL.
        WBManager.loadUrl(KEY, "https://example.org/late");
        assertEquals("about:blank", lastUrl(webView));
    }

    @Test
    public void setRewardQueueFromJsonStopsTimerAndRestartsFromZero() {
        WebView webView = open(10, "[{\"reward\":1,\"duration\":10}]");
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        // Three of the ten seconds are counted before the queue is replaced.
        run(3000);
        WBManager.setRewardQueueFromJson("[{\"reward\":9,\"duration\":2}]");
        // No touch follows the replacement, so five seconds pass with the timer stopped and no
        // reward.
        run(5000);
        assertTrue(unity().isEmpty());
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        // After a new touch, the 2 s item still needs its full 2 s: at 1.5 s nothing has come, so
        // the earlier 3 s were dropped rather than carried over.
        run(1500);
        assertTrue(unity().isEmpty());
        run(1000);
        // At 2.5 s the single item is done, and it is reported with -1 because it was the last.
        assertEquals(Arrays.asList(KEY + ".OnCountdownDone(-1)"), unity());
        // Replaced in the 100 ms between the full ring and the reward: nothing is granted.
        WBManager.setRewardQueueFromJson("[{\"reward\":3,\"duration\":1}]");
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        run(950);
        WBManager.setRewardQueueFromJson("[]");
        run(1000);
        assertEquals(Arrays.asList(KEY + ".OnCountdownDone(-1)"), unity());
    }

    @Test
    public void touchingEarnsRewardAndTellsUnity() {
        WebView webView = open(10, "[{\"reward\":5,\"duration\":2},{\"reward\":7,\"duration\":3}]");
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        run(2500);
        // The first 2 s item completes within 2.5 s, and its argument is 1 because a second item
        // waits.
        assertEquals(Arrays.asList(KEY + ".OnCountdownDone(1)"), unity());
    }

    @Test
    public void pageEventsReachUnityUnderTheSiteKey() {
        WebView webView = open(5, "[]");
        // Calls the installed client directly, as the WebView would during a page load.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, URL, null);
        client.onPageFinished(webView, URL);
        // OnPageStarted carries an empty message, while OnPageFinished joins key, URL, progress
        // and title with | separators.
        assertEquals(Arrays.asList(KEY + ".OnPageStarted()", KEY + ".OnPageFinished(" + KEY + "|" + URL + "|"
                + webView.getProgress() + "|" + webView.getTitle() + ")"), unity());

        // A dynamic proxy answers every WebResourceRequest call with false, so no real request
        // object is needed.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
        client.onReceivedError(webView, request, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "unreachable"; }
        });
        // The error is checked in the WBManager log tag, whose last entry must begin with
        // onReceivedError.
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("WBManager");
        assertTrue(log.get(log.size() - 1).msg.startsWith("onReceivedError"));
    }

    @Test
    public void draggedBadgeFollowsTheFingerAndSnapsToTheNearerSide() {
        open(5, "[{\"reward\":5,\"duration\":2}]");
        WBDragProgressView badge = badge();
        // Lets the badge's placement settle before its start position is read.
        run(100);
        float x = badge.getX(), y = badge.getY();
        touch(badge, MotionEvent.ACTION_DOWN, 200, 200);
        // A move of -100, -50 from the down point shifts the badge by the same amount.
        touch(badge, MotionEvent.ACTION_MOVE, 100, 150);
        assertEquals(x - 100, badge.getX(), 0f);
        assertEquals(y - 50, badge.getY(), 0f);
        touch(badge, MotionEvent.ACTION_UP, 100, 150);
        // On release it snaps left: x was 140 and is now 40, so its center at 105 is left of the
        // web view's middle at 150. Its y, at screenHeight - 415, lay above the web view area and
        // is clamped to 30 px below its top. run(300) lets the snap animation finish first.
        run(300);
        assertEquals(30, badge.getX(), 0f);
        assertEquals(screenHeight - H + 30, badge.getY(), 0f);
    }

    /**
     * Native graphics mode makes drawing produce real pixels to sample.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void badgeDrawsBackgroundRingIconAndRewardDigits() {
        WebView webView = open(10, "[{\"reward\":5,\"duration\":2}]");
        run(100);
        Bitmap idle = draw(badge(), 0);
        // While idle, a pixel near the top of the ring and one at the center icon each have a
        // fixed color.
        assertEquals(0xFF263238, idle.getPixel(67, 5));
        assertEquals(0xFF4FC3F7, idle.getPixel(65, 65));

        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        run(1000);
        // Halfway through the 2 s item, the top of the ring shows a different color.
        assertEquals(0xFFFFD004, draw(badge(), 0).getPixel(67, 5));

        // Robolectric would run the clock on through the whole reward animation; paused frames
        // come only as the clock is run on, so the digits are still there when drawn.
        ShadowChoreographer.setPaused(true);
        // Steps 100 ms at a time until the reward reaches Unity, then draws with 200 px of room
        // above the badge for the floating digits.
        while (unity().isEmpty()) {
            run(100);
        }
        Bitmap reward = draw(badge(), 200);
        assertTrue(hasColor(reward, 0xFFFFFFFF) && hasColor(reward, 0xFF00ACC1));
    }

    /** Draws the view with room above it for the "+N" digits that float out of its square. */
    private static Bitmap draw(View view, int above) {
        // The extra height above the view, together with the canvas shifted down by the same
        // amount, keeps content drawn above the view's top inside the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight() + above, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, above);
        view.draw(canvas);
        return bitmap;
    }

    private static boolean hasColor(Bitmap bitmap, int color) {
        // Scans every pixel and returns true on the first exact ARGB match.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    @Test
    public void timeRunsOnlyForTouchSecondsAfterTheLatestTouchAndBadgeHidesAfterTheLastItem() {
        // Robolectric runs the clock on through each animation frame; without animations the 1.6 s
        // before the badge hides can be seen.
        ValueAnimator.setDurationScale(0);
        // The touch window is 2 s, and the items need 3 s and 1 s.
        WebView webView = open(2, "[{\"reward\":1,\"duration\":3},{\"reward\":2,\"duration\":1}]");
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        run(500);
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        // Touches at 0 and 0.5 s keep time running only until 2.5 s, so five seconds of waiting
        // count just 2.5 of the 3 s needed.
        run(5000);
        assertTrue(unity().isEmpty());
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        run(1500);
        // A fresh touch supplies the missing half second and finishes the first item.
        assertEquals(Arrays.asList(KEY + ".OnCountdownDone(1)"), unity());
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        run(1500);
        // The 1 s second item then completes within 1.5 s, reported with -1 as the last.
        assertEquals(Arrays.asList(KEY + ".OnCountdownDone(1)", KEY + ".OnCountdownDone(-1)"), unity());
        assertEquals(View.VISIBLE, badge().getVisibility());
        run(1700);
        // The badge stays visible right after the last item and is hidden within a further 1.7 s.
        assertEquals(View.GONE, badge().getVisibility());
    }

    @Test
    public void newBadgeResumesSavedSecondsAndMalformedJsonKeepsTheQueue() {
        String queue = "[{\"reward\":1,\"duration\":10},{\"reward\":2,\"duration\":1}]";
        WebView webView = open(3, queue);
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        run(4000);
        // After 3 s are counted, a new badge with a 9 s window replaces the old one. A further
        // touch and 9.5 s add 9 s, and only with the saved 3 s does the total reach the 10 s that
        // grants the first item.
        WBManager.showProgressOverlay(KEY, false, W, H, 9, queue);
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        run(9500);
        assertEquals(Arrays.asList(KEY + ".OnCountdownDone(1)"), unity());

        // Unparseable JSON leaves the queue as it was, so the next item, 1 s long, finishes within
        // 1.5 s and reports -1 as the last.
        WBManager.setRewardQueueFromJson("[{");
        touch(webView, MotionEvent.ACTION_DOWN, 1, 1);
        run(1500);
        assertEquals(KEY + ".OnCountdownDone(-1)", unity().get(1));
    }

    @Test
    public void releasedOnTheRightBelowTheAreaSnapsRightWithTopClamped() {
        open(5, "[{\"reward\":5,\"duration\":2}]");
        WBDragProgressView badge = badge();
        run(100);
        touch(badge, MotionEvent.ACTION_DOWN, 0, 0);
        // Moves +100, +400. x goes from 140 to 240 with its center at 305, right of 150, so it
        // snaps right to W - 130 - 30. y would end 35 px below the screen bottom and is clamped to
        // 30 px above it.
        touch(badge, MotionEvent.ACTION_MOVE, 100, 400);
        touch(badge, MotionEvent.ACTION_UP, 100, 400);
        run(300);
        assertEquals(W - 130 - 30, badge.getX(), 0f);
        assertEquals(screenHeight - 130 - 30, badge.getY(), 0f);
    }

    @Test
    public void unknownSiteKeyChangesNothing() {
        WebView webView = open(5, "[]");
        WBManager.loadUrl("other", "https://example.org/");
        WBManager.loadHtml("other", "https://base/", "<p>hi</p>");
        WBManager.injectJavaScript("other", "go()");
        WBManager.removeWebView("other");
        // Every call with an unknown key leaves the open view untouched: same URL, no HTML load,
        // not destroyed, still attached.
        assertEquals(URL, lastUrl(webView));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        assertFalse(shadowOf(webView).wasDestroyCalled());
        assertTrue(webView.getParent() != null);
    }
}
