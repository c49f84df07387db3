/*
 * Loads a web-based ad into an off-screen VideoEnabledWebView and reports the outcome to an
 * AdLoadingListener. requestAd stores the context, ad and listener, starts a timeout timer and
 * then loads the ad's URL. WebViewInterface receives this manager as its WebViewListener. The ad's
 * loadingStatus is the shared gate: whichever of timeout, error, unavailable or loaded first moves
 * it off NOT_LOADED_YET is the only outcome reported. finish blanks the page on the main thread
 * and drops the listener.
 */
package com.talbezo.library.webview;

import android.content.Context;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.SdkLog;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewAdManager implements AdManager, WebViewListener {

    private final static String TAG = "WebviewAdManager";
    private Context context = null;
    private AdLoadingListener listener = null;
    private Ad ad = null;
    private VideoEnabledWebView webView = null;
    private WebViewInterface webViewInterface = null;

    @Override
    public void requestAd(Context context, Ad ad, AdLoadingListener listener) {
        this.context = context;
        this.listener = listener;
        this.ad = ad;

        // The timer runs on its own thread. If ad.loadingTimeout milliseconds pass while the ad is
        // still loading, the task reports TIMEOUT. The timer is cancelled either way, so its
        // thread does not linger.
        Timer adLoadingTimer = new Timer();
        TimerTask ttask = new TimerTask() {
            @Override
            public void run() {
                // Still loading when the timeout fires: report the ad as timed out
                if (WebViewAdManager.this.ad.loadingStatus == Ad.NOT_LOADED_YET) {
                    WebViewAdManager.this.ad.loadingStatus = Ad.TIMEOUT;
                    WebViewAdManager.this.listener.onAdUnavailable(WebViewAdManager.this.ad);
                    SdkLog.d(TAG, "Webview ad's loading timed out after " + WebViewAdManager.this.ad.loadingTimeout + " milliseconds.");
                    WebViewAdManager.this.finish();
                }
                adLoadingTimer.cancel();
            }
        };
        adLoadingTimer.schedule(ttask, ad.loadingTimeout);

        webView = new VideoEnabledWebView(context);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to call the interface registered under the name
        // Android.
        webSettings.setJavaScriptEnabled(true);

        webViewInterface = new WebViewInterface(context, this);
        webView.addJavascriptInterface(webViewInterface, "Android");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webViewAdUnavailable(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        webView.loadUrl(ad.webviewUrl);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    @Override
    public void showAd() {
    }

    @Override
    public void webViewAdUnavailable(boolean webViewError) {
        ad.adManager = this;
        // Only the first outcome counts: a late call after a timeout or load changes neither the
        // status nor the listener, but finish still runs.
        if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
            ad.loadingStatus = webViewError ? Ad.ERROR : Ad.UNAVAILABLE;
            listener.onAdUnavailable(ad);
        }
        finish();
    }

    @Override
    public void webViewAdLoaded() {
        if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
            ad.loadingStatus = Ad.LOADED;
            // The loaded WebView and its interface are handed over, keyed by requestId, before the
            // listener is told.
            Talbezo.saveWebViewCurrentState(webView, webViewInterface, ad.requestId);
            listener.onAdLoaded(ad);
        }
    }

    @Override
    public void webViewAdCompleted() {
    }

    @Override
    public void finish() {
        if (webView != null) {
            // WebView calls must happen on the main thread, and finish can be reached from the
            // timer thread, so the blanking is posted there.
            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(null);
                }
            };
            mainHandler.post(myRunnable);
        }
        listener = null;
    }
}
