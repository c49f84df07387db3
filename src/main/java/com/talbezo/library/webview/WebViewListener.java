/*
 * Callbacks a web ad page uses to report unavailability, loading or completion.
 */
package com.talbezo.library.webview;

public interface WebViewListener {

    public void webViewAdUnavailable(boolean webViewError);
    public void webViewAdLoaded();
    public void webViewAdCompleted();
}
