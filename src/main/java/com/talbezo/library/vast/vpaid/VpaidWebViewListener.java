package com.talbezo.library.vast.vpaid;

import com.talbezo.library.webview.WebViewListener;

/**
 * WebView listener with a dedicated callback for Vpaid events.
 */
public interface VpaidWebViewListener extends WebViewListener {

    /**
     * Delivered on the main thread by VpaidWebViewInterface. The arguments are the stringified
     * getter values listed for the event in the page.
     */
    public void handleVpaidEvent(VpaidEvent event, String[] arguments);


}
