/*
 * Loads an MRAID creative into a WebView behind a generated script that defines window.mraid, and
 * turns that object's calls into listener calls. The script keeps state, viewability and event
 * listeners inside the page. Actions such as close, open or loaded cross to MRAIDBridge, which
 * posts them to the main thread for the MRAIDViewListener or MRAIDNativeFeatureListener. Load is
 * reported once: when the page finishes or, with customLoadingCallbacks, when the creative calls
 * mraid.loaded. showToCreative moves the page out of its loading state and fires ready once the
 * view is on screen.
 */
package com.talbezo.library.mraid;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Arrays;

/**
 * The web view part of an MRAID ad: the creative's page with an mraid JavaScript bridge whose calls
 * reach this view's listener and native feature listener on the main thread.
 */
public class MRAIDView extends FrameLayout {
    /**
     * The name the bridge is registered under and the global the script's actions call, so both
     * uses must match.
     */
    public static final String BRIDGE_NAME = "MRAIDBridge";

    // The page's mraid object: its state lives in the page, its actions call the Java bridge.
    private static final String MRAID_JS =
            "(function(){var listeners={},state='loading',viewable=false,features=%s,placement='%s';" +
            "function fire(e){var a=[].slice.call(arguments,1),l=(listeners[e]||[]).slice();for(var i=0;i<l.length;i++){l[i].apply(null,a);}}" +
            "window.mraid={getVersion:function(){return '2.0';},getState:function(){return state;}," +
            "getPlacementType:function(){return placement;},isViewable:function(){return viewable;}," +
            "addEventListener:function(e,f){(listeners[e]=listeners[e]||[]).push(f);}," +
            "removeEventListener:function(e,f){var l=listeners[e]||[];for(var i=l.length-1;i>=0;i--){if(!f||l[i]===f){l.splice(i,1);}}}," +
            "supports:function(f){return features.indexOf(f)>=0;}," +
            "useCustomClose:function(b){" + BRIDGE_NAME + ".useCustomClose(!!b);}," +
            "close:function(c,d){" + BRIDGE_NAME + ".close(!!c,d==null?'':String(d));}," +
            "open:function(u){" + BRIDGE_NAME + ".open(String(u));}," +
            "playVideo:function(u){" + BRIDGE_NAME + ".playVideo(String(u));}," +
            "createCalendarEvent:function(p){" + BRIDGE_NAME + ".createCalendarEvent(JSON.stringify(p));}," +
            "storePicture:function(u){" + BRIDGE_NAME + ".storePicture(String(u));}," +
            "loaded:function(d){" + BRIDGE_NAME + ".loaded(d==null?'':String(d));}," +
            "noAd:function(){" + BRIDGE_NAME + ".noAd();}," +
            "setState:function(s){state=s;fire('stateChange',s);}," +
            "setViewable:function(v){viewable=v;fire('viewableChange',v);},fire:fire};})();";

    private final WebView webView;
    private final String data;
    private final boolean customLoadingCallbacks;
    private final MRAIDViewListener listener;
    private final MRAIDNativeFeatureListener nativeFeatureListener;
    /**
     * Set from the page's mraid.useCustomClose; read through isUseCustomClose by a container
     * deciding whether to add its own close control.
     */
    private boolean useCustomClose = false;
    /**
     * Guards reportLoaded so the listener hears mraidViewLoaded at most once, whichever path
     * reports first.
     */
    private boolean loadReported = false;

    public MRAIDView(Context context, String baseUrl, String data, String[] supportedNativeFeatures, MRAIDViewListener listener,
                     MRAIDNativeFeatureListener nativeFeatureListener, boolean isInterstitial, boolean customLoadingCallbacks) {
        super(context);
        this.data = data;
        this.listener = listener;
        this.nativeFeatureListener = nativeFeatureListener;
        this.customLoadingCallbacks = customLoadingCallbacks;

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new MRAIDBridge(), BRIDGE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Without custom loading callbacks the finished page counts as loaded and reports
                // the creative data given to the constructor; with them, mraid.loaded reports
                // instead.
                if (!MRAIDView.this.customLoadingCallbacks) {
                    reportLoaded(MRAIDView.this.data);
                }
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The supported features become a JSON array literal, e.g. two features a and b give
        // ["a","b"], which the script's supports function searches with indexOf.
        String features = new org.json.JSONArray(Arrays.asList(supportedNativeFeatures)).toString();
        // Fills the script's two %s slots in order: the features array, then the placement type,
        // interstitial or inline.
        String bridge = String.format(MRAID_JS, features, isInterstitial ? "interstitial" : "inline");
        // The bridge script comes before the creative's markup, so window.mraid exists when the
        // creative's own scripts run.
        webView.loadDataWithBaseURL(baseUrl, "<script>" + bridge + "</script>" + data, "text/html", "utf-8", null);
    }

    public boolean isUseCustomClose() {
        return useCustomClose;
    }

    /**
     * Tells the creative it is shown: default state, viewable, ready.
     */
    public void showToCreative() {
        // setState fires stateChange with default and setViewable fires viewableChange with true;
        // ready listeners run last, so they see both.
        injectJavaScript("mraid.setState('default');mraid.setViewable(true);mraid.fire('ready');");
    }

    public void destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        webView.destroy();
    }

    private void injectJavaScript(String js) {
        webView.evaluateJavascript(js, null);
    }

    private void reportLoaded(String mraidData) {
        if (!loadReported) {
            loadReported = true;
            listener.mraidViewLoaded(this, mraidData);
        }
    }

    /**
     * The calls of the page's mraid object; they come on a WebView thread and run on the main one.
     */
    public class MRAIDBridge {
        private void post(Runnable call) {
            // Bridge methods run on a WebView thread, so each listener call is posted to the
            // context's main looper; each call makes its own Handler.
            new Handler(getContext().getMainLooper()).post(call);
        }

        @JavascriptInterface
        public void useCustomClose(boolean customClose) {
            // Not posted: the flag changes on the calling thread as soon as the page calls
            // mraid.useCustomClose.
            useCustomClose = customClose;
        }

        @JavascriptInterface
        public void close(final boolean completionStatus, final String mraidData) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The page is told it is hidden, then the listener gets the close. The
                    // completion flag is coerced to boolean by the script, and the data is an
                    // empty string when the creative passed none.
                    injectJavaScript("mraid.setState('hidden');");
                    listener.mraidViewClose(MRAIDView.this, completionStatus, mraidData);
                }
            });
        }

        @JavascriptInterface
        public void loaded(final String mraidData) {
            post(new Runnable() {
                @Override
                public void run() {
                    // mraid.loaded counts only with custom loading callbacks; otherwise
                    // onPageFinished reports the load.
                    if (customLoadingCallbacks) {
                        reportLoaded(mraidData);
                    }
                }
            });
        }

        @JavascriptInterface
        public void noAd() {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.mraidNoAd(MRAIDView.this);
                }
            });
        }

        @JavascriptInterface
        public void open(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Routes by scheme: tel: goes to the call feature, sms: to the message
                    // feature, and anything else, such as an http URL, to the browser.
                    if (url.startsWith("tel:")) {
                        nativeFeatureListener.mraidNativeFeatureCallTel(url);
                    } else if (url.startsWith("sms:")) {
                        nativeFeatureListener.mraidNativeFeatureSendSms(url);
                    } else {
                        nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
                    }
                }
            });
        }

        @JavascriptInterface
        public void playVideo(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeFeatureListener.mraidNativeFeaturePlayVideo(url);
                }
            });
        }

        @JavascriptInterface
        public void createCalendarEvent(final String eventJSON) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(eventJSON);
                }
            });
        }

        @JavascriptInterface
        public void storePicture(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeFeatureListener.mraidNativeFeatureStorePicture(url);
                }
            });
        }
    }
}
