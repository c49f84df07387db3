// Stand-in for the AdColony SDK (outside code, an ad service): not the real SDK, only what AdColonyAdManager calls.
// A watched V4VC ad rewards its V4VC listeners with success.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    void rewarded() {
        for (AdColonyV4VCListener v4vcListener : AdColony.v4vcListeners) {
            v4vcListener.onAdColonyV4VCReward(new AdColonyV4VCReward(true, AdColony.REWARD_AMOUNT));
        }
    }
}
