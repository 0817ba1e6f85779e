/*
 * Forwards page start and finish events of one web view to the Unity object named by the site key;
 * load errors are only logged.
 */
package com.tools.wb;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class WBWebClient extends WebViewClient {

    String _siteKey;

    public WBWebClient(String siteKey) {
        _siteKey = siteKey;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        WBEmptyUtils.MobiLinkLog("onPageFinished:" + url);

        String title = view.getTitle();
        int progress = view.getProgress();

        // Pipe-separated fields: site key, url, load progress and title, e.g. key|url|100|title.
        String message = _siteKey + "|" + url + "|" + progress + "|" + title;

        UnityPlayer.UnitySendMessage(_siteKey, "OnPageFinished", message);

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        UnityPlayer.UnitySendMessage(_siteKey, "OnPageStarted", "");
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        WBEmptyUtils.MobiLinkLog("onReceivedError：" + error);
    }

}
