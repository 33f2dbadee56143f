package com.ralnotor.troposphere.interfaces;

import android.webkit.WebView;

/** Told when a web view comes on screen and when it leaves. */
public interface WebViewStaticDelegate {
    /**
     * Gets the WebView itself, so a handler can act on it directly.
     */
    void webViewActivated(WebView webView);

    void webViewDeactivated(WebView webView);
}
