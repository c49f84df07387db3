package com.talbezo.library.webview;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView able to play the video of its page: JavaScript on, playback without a user gesture and
 * a chrome client for HTML5 video.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // Lets the ad video start without a tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new WebChromeClient());
    }

    /**
     * Loads the given page with jsInterface as its "Android" object; a load error of the page is
     * reported to the listener.
     */
    public static VideoEnabledWebView getWebViewInstanceFromData(Context context, String html, WebViewInterface jsInterface, final WebViewListener listener) {
        VideoEnabledWebView webView = new VideoEnabledWebView(context);
        // Registered before the load, since an interface added with addJavascriptInterface only
        // reaches the page on the next load.
        webView.addJavascriptInterface(jsInterface, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only errors of the main frame count; a failing image or script inside the page
                // does not make the ad unavailable.
                if (request.isForMainFrame()) {
                    // true marks a load error, where the page's own noAd passes false.
                    listener.webViewAdUnavailable(true);
                }
            }
        });
        // A null base URL: the page comes from the string, not from a server.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        return webView;
    }
}
