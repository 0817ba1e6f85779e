/*
 * Builds and configures a WebView for one site key, loads the URL, and reports each touch-down on
 * it to WBManager so the reward timer keeps counting.
 */
package com.tools.wb;

import android.app.Activity;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WBInstance {
    public WebView mWebView;


    private String TAG = "MBInstance";
    private String _siteKey = "";

    public WebView onInit(Activity activity, String siteKey, String url) {
        _siteKey = siteKey;
        // A WebView is built only on the first call for this instance; later calls return the same
        // one and ignore the new url.
        if (mWebView == null) {

            mWebView = new WebView(activity);
            mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            // Cached content is used whenever it is present, even if stale, before the network is
            // tried.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            WebSettings settings = this.mWebView.getSettings();
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            settings.setMediaPlaybackRequiresUserGesture(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 仅在 API 28 及以上版本调用
                WebView.enableSlowWholeDocumentDraw();
            }


            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The client gets the site key so page events reach the Unity object of that name.
            mWebView.setWebViewClient(new WBWebClient(_siteKey));
            mWebView.setWebChromeClient(new WBChromeClient());
            mWebView.loadUrl(url);

            // Only ACTION_DOWN is forwarded, so a drag or scroll counts as a single touch.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        WBManager.onWebViewTouched();
                    }
                    return false; // 返回 false，以便事件继续传递到 WebView
                }
            });

        }


        return mWebView;

    }


}
