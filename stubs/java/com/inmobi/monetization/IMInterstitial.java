// Stand-in for the InMobi SDK (outside code, an ad service): not the real SDK, only what InMobiAdManager calls.
// With InMobi initialised a load makes it READY; showing it reports the screen shown, the
// incentive completed and the screen dismissed, from another thread as the SDK would.
package com.inmobi.monetization;

import android.app.Activity;

import com.inmobi.commons.InMobi;

import java.util.HashMap;

public class IMInterstitial {
    public enum State { INIT, LOADING, READY, ACTIVE }

    private volatile State state = State.INIT;
    private IMInterstitialListener listener = null;
    private IMIncentivisedListener incentivisedListener = null;

    public IMInterstitial(Activity activity, String propertyId) {}

    public void setIMInterstitialListener(IMInterstitialListener listener) { this.listener = listener; }

    public void setIMIncentivisedListener(IMIncentivisedListener listener) { incentivisedListener = listener; }

    public State getState() { return state; }

    public void loadInterstitial() {
        final IMInterstitial interstitial = this;
        state = State.LOADING;
        new Thread(new Runnable() {
            public void run() {
                if (InMobi.isInitialized()) {
                    state = State.READY;
                    listener.onInterstitialLoaded(interstitial);
                } else {
                    state = State.INIT;
                    listener.onInterstitialFailed(interstitial, IMErrorCode.INVALID_REQUEST);
                }
            }
        }).start();
    }

    public void show() {
        final IMInterstitial interstitial = this;
        state = State.ACTIVE;
        new Thread(new Runnable() {
            public void run() {
                listener.onShowInterstitialScreen(interstitial);
                if (incentivisedListener != null) {
                    incentivisedListener.onIncentCompleted(interstitial, new HashMap<Object, Object>());
                }
                state = State.INIT;
                listener.onDismissInterstitialScreen(interstitial);
            }
        }).start();
    }

    public void stopLoading() {
        if (state == State.LOADING) {
            state = State.INIT;
        }
    }
}
