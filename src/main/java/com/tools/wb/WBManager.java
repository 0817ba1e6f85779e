/*
 * Keeps one full-screen layer on the activity that holds bottom-aligned web views keyed by site
 * key, plus a single draggable progress badge. onInit must run first: it stores the activity and
 * builds fl_parent with fl_web inside, and every other method uses these. addWebView creates a web
 * view, places it and rebuilds the badge. Touches on any web view reach the badge through
 * onWebViewTouched. All state is static, so one layer and one badge are shared by all callers.
 */
package com.tools.wb;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class WBManager {

    private static Activity _activity;
    private static FrameLayout fl_parent, fl_web;
    private static WBDragProgressView progressView;
    /**
     * Site key to web view; the load and script methods ignore unknown keys.
     */
    private static Map<String, WebView> mWebViews = new HashMap<>();

    public static void addWebView(String _siteKey, String url, int w, int h, int touchTime, String rewardTasks) {

        // Each call uses a new WBInstance, so a new WebView is created every time.
        WebView webView = new WBInstance().onInit(_activity, _siteKey, url);

        if (webView != null && webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }

        FrameLayout.LayoutParams webLayoutParams = new FrameLayout.LayoutParams(w, h);
        // Bottom gravity places the w by h view against the screen bottom, which the badge's
        // placement and drag limits assume.
        webLayoutParams.gravity = Gravity.BOTTOM;
        webView.setLayoutParams(webLayoutParams);
        fl_web.addView(webView);
        mWebViews.put(_siteKey, webView);

        // 显示进度条
        showProgressOverlay(_siteKey, false, w, h, touchTime, rewardTasks);
    }


    public static void injectJavaScript(String _siteKey, String code) {
        WebView tempWebView = mWebViews.get(_siteKey);
        if (tempWebView != null) {
            tempWebView.loadUrl("javascript:" + code);
        }
    }

    public static void loadHtml(String _siteKey, String baseUrl, String htmlCode) {
        WebView tempWebView = mWebViews.get(_siteKey);
        if (tempWebView != null) {
            tempWebView.loadDataWithBaseURL(baseUrl, htmlCode, "text/html", "UTF-8", null);
        }
    }


    public static void loadUrl(String _siteKey, String url) {
        WebView tempWebView = mWebViews.get(_siteKey);
        if (tempWebView != null) {
            tempWebView.loadUrl(url);
        }
    }

    public static void onInit(Activity activity, boolean runInBackground) {

        _activity = activity;

        // 创建父容器与网页层
        fl_parent = new FrameLayout(_activity);
        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        fl_web = new FrameLayout(activity);
        FrameLayout.LayoutParams parentLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fl_parent.setLayoutParams(parentLayoutParams);
        fl_parent.addView(fl_web);
        WBEmptyUtils.MobiLinkLog(" runInBackground:" + runInBackground);
        // A translationZ of -1 draws the layer below sibling views at Z 0, so the web pages sit
        // behind them.
        if (runInBackground) {
            fl_parent.setTranslationZ(-1);
        }
        _activity.addContentView(fl_parent, flParams);
    }

    public static void onWebViewTouched() {
        if (progressView != null) {
            progressView.onWebViewTouched();
        }
    }

    public static void removeWebView(String _siteKey) {
        WebView tempWebView = mWebViews.get(_siteKey);
        if (tempWebView != null) {

            // A view with no parent is left as is. Either way, the map entry and the single badge
            // are removed.
            if (tempWebView.getParent() != null) {

                tempWebView.loadUrl("about:blank");
                tempWebView.destroy();
                ((ViewGroup) tempWebView.getParent()).removeView(tempWebView);
            }
        }
        mWebViews.remove(_siteKey);
        // The badge is torn down whatever site key is passed, since only one exists.
        if (progressView != null) {
            progressView.stop();
            fl_parent.removeView(progressView);
            progressView = null;
        }
    }

    public static void setRewardQueueFromJson(String jsons) {
        if (progressView != null) {
            // stop() zeroes the counted time first, so the new queue starts with an empty ring.
            progressView.stop();
            progressView.setRewardQueueFromJson(jsons);
        }
    }

    /**
     * Replaces any existing badge with a new one. With left false, the badge sits 30 px in from
     * the right edge of the w-wide web view.
     */
    public static void showProgressOverlay(String siteKey, boolean left, int w, int h, int touchTime, String rewardTasks) {
        // 先移除旧的进度条
        if (progressView != null) {
            progressView.stop();
            fl_parent.removeView(progressView);
            progressView = null;
        }

        int height = _activity.getResources().getDisplayMetrics().heightPixels;


        int pos_x = 30;
        int pos_y = 0;

        int pos_dy = height - h; // 网页视图顶部的 y 坐标

        progressView = new WBDragProgressView(_activity);
        progressView.setSiteKey(siteKey);
        progressView.setMargin(30);
        progressView.setDurationWithTouch(touchTime);
        progressView.setWebViewLimitSize(w, h);
        progressView.setRewardQueueFromJson(rewardTasks);


        // The top margin is h/4 - 65 kept between 30 and h - 160, then shifted down to the web
        // view's top. Example: h 800 gives 135, or 1335 on a 2000 px screen.
        pos_y = Math.max(30, Math.min(h / 4 - 65, h - 160));
        pos_y += pos_dy;
        int progressSize = 160;

        // 160 minus the 130 px box leaves the same 30 px gap as the margin; w 1080 gives x 920.
        if (!left) {
            pos_x = w - progressSize;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(130, 130);
        params.leftMargin = pos_x;
        params.topMargin = pos_y;

        // Turning off clipping lets the badge draw outside its 130 px box, as the rising reward
        // digits do.
        fl_parent.setClipChildren(false);
        fl_parent.setClipToPadding(false);

        fl_parent.addView(progressView, params);
        // 提升进度条层级
        progressView.bringToFront();

    }

}
