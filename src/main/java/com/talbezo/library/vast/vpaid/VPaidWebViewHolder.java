/*
 * Runs a VPAID ad in a WebView built from VPaidHtmlHelper's page and passes the page's outcome on
 * to a VastAdManager. preload() builds the WebView on the Activity's UI thread, then blocks its
 * caller on a shared lock. It stays blocked until webViewAdLoaded or webViewAdUnavailable clears
 * the loading flag and calls notify. finish() later clears the WebView on the main looper.
 */
package com.talbezo.library.vast.vpaid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.vast.VastAdManager;
import com.talbezo.library.webview.VideoEnabledWebView;

/**
 * Instance of this class holds the WebView  for VPaid.
 * It will run Javascript that will create in html page
 * some reference to Vpaid component provided by the distant server
 * hosting the ad.
 */
public class VPaidWebViewHolder implements VpaidWebViewListener {

    public static final String TAG = "VPaidWebViewHolder";
    /**
     * The monitor that preload waits on and that both load callbacks notify.
     */
    private final Object lock = new Object();
    private Context context;
    VastAdManager manager;
    private String jsUrl;
    /**
     * preload's wait loop re-tests this flag, so a wake-up that did not come from a callback just
     * waits again.
     */
    private boolean loading = false;
    private VpaidWebViewInterface javascriptInterface;
    private VideoEnabledWebView webView;
    private String webContent = "";

    public VPaidWebViewHolder(Context context, VastAdManager manager, String jsUrl) {

        SdkLog.d(TAG, "Instantiate VPaidWebviewHolder");
        this.context = context;
        this.manager = manager;
        this.jsUrl = jsUrl;
        // The script interface is built once here, with the ad script URL that the page reads
        // through jsUrl().
        javascriptInterface = new VpaidWebViewInterface(context, this, this.jsUrl);


    }

    public VideoEnabledWebView getWebView() {
        return webView;
    }

    public VpaidWebViewInterface getJavascriptInterface() {
        return javascriptInterface;
    }

    @Override
    public void webViewAdLoaded() {
        SdkLog.d(TAG, "webViewAdLoaded");
        // This is cleared before the notify so that the woken preload loop sees false and leaves.
        // The manager is told afterwards.
        loading = false;
        synchronized (lock) {
            lock.notify();
        }
        if (manager != null) {
            manager.notifyAdLoaded();
        }

    }

    /**
     * Wakes the waiting preload thread as well, then tells the manager, if any.
     */
    @Override
    public void webViewAdUnavailable(boolean error) {

        SdkLog.d(TAG, "webViewAdUnavailable error  " + error);
        loading = false;
        synchronized (lock) {
            lock.notify();
        }
        if (manager != null) {
            manager.notifyError("Failed to preload ad in VPaid mode (WebView preload).");
        }


    }

    @Override
    public void webViewAdCompleted() {

    }

    /**
     * Returns true once either callback has ended the wait, whether the ad loaded or not; the
     * manager learns which through notifyAdLoaded or notifyError. Returns false if the context is
     * not an Activity or if the wait is interrupted.
     */
    public boolean preload() {

        /* use a specific content for webview */
        webContent = VPaidHtmlHelper.getVpaidHtml();


        SdkLog.d(TAG, "Starting preload");
        synchronized (lock) {
            loading = true;
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The WebView gets the page, the script interface and this holder as its
                        // listener.
                        webView = VideoEnabledWebView.getWebViewInstanceFromData(context, webContent, javascriptInterface, VPaidWebViewHolder.this);

                        webView.getSettings().setDomStorageEnabled(true);

                        // Content debugging is switched on only on KitKat or later and only when
                        // the app is built debuggable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            WebView.setWebContentsDebuggingEnabled(true);
                        }
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                boolean handled = false;
                                if (url != null && url.startsWith("http://")) {
                                    view.getContext().startActivity(
                                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    handled = true;
                                }
                                return handled;
                            }
                        });

                    }
                });
            } else {
                // Without an Activity no WebView is made, so nothing would end the wait loop.
                SdkLog.e(TAG, "Can't load WebView, context isn't an Activity");

                return false;
            }

            while (loading) {
                try {
                    // wait() releases the lock while waiting, which lets the callbacks enter their
                    // synchronized blocks.
                    lock.wait();
                } catch (InterruptedException e) {

                    SdkLog.e(TAG, "exception " + e);
                    return false;
                }
            }
            SdkLog.d(TAG, "end preload");
        }

        return true;
    }


    /**
     * Method used to release stuff
     */
    public void finish() {

        if (webView != null) {


            // A WebView must be used on the UI thread, so the teardown is posted to the main
            // looper rather than run on the caller's thread.
            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    webView.loadUrl(null);
                    // After this runs, getJavascriptInterface() returns null.
                    javascriptInterface = null;
                }
            };
            mainHandler.post(myRunnable);


        }

    }

    @Override
    public void handleVpaidEvent(VpaidEvent event, String[] arguments) {

    }
}
