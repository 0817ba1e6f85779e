/*
 * Subclasses WebChromeClient without overriding anything, so every callback keeps its platform
 * behavior.
 */
package com.tools.wb;

import android.webkit.WebChromeClient;

public class WBChromeClient extends WebChromeClient {
}
