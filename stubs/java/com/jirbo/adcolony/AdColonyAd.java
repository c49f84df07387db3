// Stand-in for the AdColony SDK (outside code, an ad service): not the real SDK, only what AdColonyAdManager calls.
// Showing a ready ad reports it started, then its attempt finished as watched, from another thread.
package com.jirbo.adcolony;

public class AdColonyAd {
    protected AdColonyAdListener listener = null;
    private boolean shown = false;

    public boolean isReady() {
        return AdColony.appId != null;
    }

    public void show() {
        final AdColonyAd ad = this;
        new Thread(new Runnable() {
            public void run() {
                listener.onAdColonyAdStarted(ad);
                shown = true;
                rewarded();
                listener.onAdColonyAdAttemptFinished(ad);
            }
        }).start();
    }

    void rewarded() {}

    public boolean shown() { return shown; }

    /**
     * Always false here; the SDK reports a cancelled attempt.
     */
    public boolean canceled() { return false; }

    public boolean skipped() { return false; }
}
