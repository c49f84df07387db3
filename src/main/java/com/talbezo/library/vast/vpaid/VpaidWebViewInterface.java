package com.talbezo.library.vast.vpaid;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.webview.WebViewInterface;

/**
 * Interface that is called by javascript
 * in Html page using Android.myJavascriptMethodName()
 */
public class VpaidWebViewInterface extends WebViewInterface {


    private static final String TAG = "VpaidWebViewInterface";
    private String jsUrl;

    public VpaidWebViewInterface(Context context, VpaidWebViewListener listener, String jsUrl) {
        super(context, listener);

        this.jsUrl = jsUrl;
    }

    protected VpaidWebViewListener getListener() {
        return (VpaidWebViewListener) listener;
    }

    /**
     * Bridge methods run on a WebView background thread. Listener work is therefore moved to the
     * main looper.
     */
    private void postOnMainThread(final VpaidEvent event, final String[] arguments) {

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // The listener is checked again when the Runnable runs, because it may not
                // implement VpaidWebViewListener.
                if (listener != null && listener instanceof VpaidWebViewListener) {
                    getListener().handleVpaidEvent(event, arguments);
                }

            }
        };
        mainHandler.post(myRunnable);


    }


    @JavascriptInterface
    public void sdklog(String str) {
        SdkLog.d(TAG, str);
    }

    /**
     * Called from javascript or html in order to dispatch javascript Vpaid events in java code.
     *
     * @param eventName name (string representation) of event is vpaid spec
     * @param arguments arguments related to this event.
     */
    @JavascriptInterface
    public void javaHandleEvent(String eventName, String[] arguments) {
        // Only names that match a VpaidEvent constant exactly, including case, are forwarded.
        // valueOf throws on unknown names, and those throws are swallowed here. A null name would
        // throw NullPointerException instead.
        SdkLog.d(TAG, "recieved event :  " + eventName);
        try {
            VpaidEvent event = VpaidEvent.valueOf(eventName);
            if (event != null) {
                postOnMainThread(event, arguments);
            }
        } catch (IllegalArgumentException e) {
            // ignore
        }


    }

    @JavascriptInterface
    public String jsUrl() {
        return jsUrl;
    }

}
