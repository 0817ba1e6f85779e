package com.tools.wb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Does Unity's part, as its scripts would, on a plain Activity that Robolectric builds, and plays
 * the user on the web view; then prints what each web view loaded and what Unity received.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static final String SITE = "ShopSite";

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WBManager.onInit(activity, false);
        WBManager.addWebView(SITE, "https://example.com/", 1080, 800, 5,
                "[{\"reward\":10,\"duration\":3},{\"reward\":25,\"duration\":4}]");
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layer = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        WebView webView = (WebView) ((ViewGroup) layer.getChildAt(0)).getChildAt(0);
        System.out.println("addWebView loaded " + shadowOf(webView).getLastLoadedUrl());

        // The user touches the page once for each reward, and keeps the page open until it is earned.
        for (int reward = 0; reward < 2; reward++) {
            webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }

        WBManager.loadUrl(SITE, "https://example.com/offers");
        System.out.println("loadUrl loaded " + shadowOf(webView).getLastLoadedUrl());
        WBManager.loadHtml(SITE, "https://example.com/", "<h1>Rewards</h1>");
        System.out.println("loadHtml showed " + shadowOf(webView).getLastLoadDataWithBaseURL().data);
        WBManager.injectJavaScript(SITE, "document.title");
        System.out.println("injectJavaScript loaded " + shadowOf(webView).getLastLoadedUrl());
        WBManager.setRewardQueueFromJson("[{\"reward\":50,\"duration\":2}]");
        WBManager.removeWebView(SITE);
        System.out.println("removeWebView loaded " + shadowOf(webView).getLastLoadedUrl()
                + ", destroyed " + shadowOf(webView).wasDestroyCalled());

        System.out.println("Unity received:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("  " + item.msg);
        }
    }
}
