/*
 * Callbacks an MRAID interstitial uses to report that it was shown, hidden, loaded or had no ad.
 */
package com.talbezo.library.mraid;

public interface MRAIDInterstitialListener {
    public void mraidInterstitialShow(MRAIDInterstitial mraidView);

    public void mraidInterstitialHide(MRAIDInterstitial mraidView, boolean completionStatus, String mraidData);

    public void mraidInterstitialLoaded(MRAIDInterstitial mraidView, String mraidData);

    public void mraidInterstitialNoAd(MRAIDInterstitial mraidView);
}
