// Stand-in for the Flurry SDK (outside code, an ad service): not the real SDK, only what FlurryAdManager calls.
// With an initialised agent a fetch finds an ad; displaying it reports it rendered, its video
// completed and its close, from another thread as the SDK would.
package com.flurry.android.ads;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class FlurryAdInterstitial {
    private FlurryAdInterstitialListener listener = null;
    private FlurryAdTargeting targeting = null;

    public FlurryAdInterstitial(Context context, String adSpaceName) {}

    public void setTargeting(FlurryAdTargeting targeting) { this.targeting = targeting; }

    public void setListener(FlurryAdInterstitialListener listener) { this.listener = listener; }

    /**
     * The ad space name is ignored here; the SDK fetches for the named space.
     */
    public void fetchAd() {
        final FlurryAdInterstitial ad = this;
        new Thread(new Runnable() {
            public void run() {
                if (FlurryAgent.isInitialized()) {
                    listener.onFetched(ad);
                } else {
                    listener.onError(ad, FlurryAdErrorType.FETCH, 1);
                }
            }
        }).start();
    }

    public void displayAd() {
        final FlurryAdInterstitial ad = this;
        new Thread(new Runnable() {
            public void run() {
                listener.onDisplay(ad);
                listener.onRendered(ad);
                listener.onVideoCompleted(ad);
                listener.onClose(ad);
            }
        }).start();
    }

    public void destroy() { listener = null; }
}
