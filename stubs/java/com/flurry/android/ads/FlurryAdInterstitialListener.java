// Stand-in for the Flurry SDK (outside code, an ad service): not the real SDK, only what FlurryAdManager calls.
package com.flurry.android.ads;

public interface FlurryAdInterstitialListener {
    void onFetched(FlurryAdInterstitial adInterstitial);

    void onRendered(FlurryAdInterstitial adInterstitial);

    void onDisplay(FlurryAdInterstitial adInterstitial);

    void onClose(FlurryAdInterstitial adInterstitial);

    void onAppExit(FlurryAdInterstitial adInterstitial);

    void onClicked(FlurryAdInterstitial adInterstitial);

    void onVideoCompleted(FlurryAdInterstitial adInterstitial);

    void onError(FlurryAdInterstitial adInterstitial, FlurryAdErrorType adErrorType, int errorCode);
}
