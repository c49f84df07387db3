// Stand-in for the InMobi SDK (outside code, an ad service): not the real SDK, only what InMobiAdManager calls.
package com.inmobi.monetization;

import java.util.Map;

public interface IMIncentivisedListener {
    void onIncentCompleted(IMInterstitial interstitial, Map<Object, Object> rewards);
}
