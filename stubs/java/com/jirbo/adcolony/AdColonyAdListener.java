// Stand-in for the AdColony SDK (outside code, an ad service): not the real SDK, only what AdColonyAdManager calls.
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdAttemptFinished(AdColonyAd ad);

    void onAdColonyAdStarted(AdColonyAd ad);
}
