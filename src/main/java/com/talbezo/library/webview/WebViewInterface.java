package com.talbezo.library.webview;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Interface that the ad page calls as Android.adReady(), Android.noAd() and Android.adFinished();
 * the listener hears of them on the main thread.
 */
public class WebViewInterface {

    protected Context context;
    protected WebViewListener listener;

    public WebViewInterface(Context context, WebViewListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Hands the page's calls over to another listener, such as the screen showing the page.
     */
    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void adReady() {
        // JavascriptInterface methods run on a WebView thread, not the main one, so each call is
        // posted to the main thread.
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.webViewAdLoaded();
            }
        });
    }

    @JavascriptInterface
    public void noAd() {
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.webViewAdUnavailable(false);
            }
        });
    }

    @JavascriptInterface
    public void adFinished() {
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.webViewAdCompleted();
            }
        });
    }

    private void postOnMainThread(final Runnable call) {
        // The context's main looper is used, so any context of the app will do.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, not when the page called: a listener
                // set in between receives the call, and a null one drops it.
                if (listener != null) {
                    call.run();
                }
            }
        });
    }
}
