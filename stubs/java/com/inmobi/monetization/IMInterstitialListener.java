// Stand-in for the InMobi SDK (outside code, an ad service): not the real SDK, only what InMobiAdManager calls.
package com.inmobi.monetization;

import java.util.Map;

public interface IMInterstitialListener {
    void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode);

    void onInterstitialLoaded(IMInterstitial interstitial);

    void onShowInterstitialScreen(IMInterstitial interstitial);

    void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params);

    void onDismissInterstitialScreen(IMInterstitial interstitial);

    void onLeaveApplication(IMInterstitial interstitial);
}
