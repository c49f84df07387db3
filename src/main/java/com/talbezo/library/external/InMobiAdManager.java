/*
 * Loads and shows one InMobi interstitial, which needs an Activity context. requestAd creates the
 * interstitial and starts a one-shot timer. onInterstitialLoaded, or the timer while the
 * interstitial is READY, reports loaded. A failure, missing setup or a timeout without READY
 * reports unavailable, and the ad.loadingStatus check lets only the first report through. Start
 * and close events are posted to the main looper before they reach Talbezo, and the incentive
 * callback marks the ad completed for the close report.
 */
package com.talbezo.library.external;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.SdkLog;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMIncentivisedListener;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class InMobiAdManager implements AdManager, IMInterstitialListener, IMIncentivisedListener {
    private static String TAG = "InMobiAdManager";
    private Context context = null;
    private Ad ad = null;
    private AdLoadingListener adLoadingListener = null;
    private IMInterstitial inMobiAd = null;
    /**
     * Turned true only by onIncentCompleted and reset for each request; the dismiss callback
     * reports it as the completion flag.
     */
    private boolean adCompleted = false;
    private boolean isNotified = false;

    public void requestAd(Context context, Ad ad, AdLoadingListener adLoadingListener) {
        this.ad = ad;
        this.adLoadingListener = adLoadingListener;
        this.context = context;
        this.adCompleted = false;
        // Both flags are reset, so a manager reused from the ExternalAdNetworks cache starts
        // fresh.
        this.isNotified = false;

        // Once the timeout passes, a READY ad is reported loaded; a missing or not READY one
        // reports status 3.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (inMobiAd != null && inMobiAd.getState() == IMInterstitial.State.READY) {
                    adLoaded();
                } else {
                    notifyAdNotAvailable("InMobi ad loading timed out after " + InMobiAdManager.this.ad.loadingTimeout + " milliseconds.", Ad.TIMEOUT);
                }
                timer.cancel();
            }
        }, ad.loadingTimeout);

        // The instanceof check reports an error instead of failing on the Activity cast below; a
        // null id also takes the error branch.
        if (ad.inMobiId != null && context instanceof Activity) {
            InMobi.initialize(context, ad.inMobiId);
            this.inMobiAd = new IMInterstitial((Activity) context, ad.inMobiId);
            this.inMobiAd.setIMInterstitialListener(this);

            if (ad.isIncentive) {
                // Only incentive ads register the incentivised listener, so adCompleted can turn
                // true only for them.
                this.inMobiAd.setIMIncentivisedListener(this);
            }

            inMobiAd.loadInterstitial();
        } else {
            notifyAdNotAvailable("InMobi property id is null or context is not an Activity.", Ad.ERROR);
        }
    }

    public void showAd() {
        // Shows only a READY interstitial; in any other state the call does nothing.
        if (inMobiAd != null && inMobiAd.getState() == IMInterstitial.State.READY) {
            inMobiAd.show();
        }
    }

    public void finish() {
        if (inMobiAd != null) {
            // notifyAdNotAvailable calls finish, so a timeout or failure also stops any load still
            // in progress.
            inMobiAd.stopLoading();
        }
    }

    private void adLoaded() {
        // Loading is reported only while the interstitial is READY. isNotified is set later on the
        // main thread, so near-simultaneous calls may post twice; only a still loading ad is
        // reported there.
        if (!this.isNotified && inMobiAd.getState() == IMInterstitial.State.READY) {
            Handler mainHandler = new Handler(this.context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
                        ad.loadingStatus = Ad.LOADED;
                        adLoadingListener.onAdLoaded(ad);
                        isNotified = true;
                    }
                }
            };

            mainHandler.post(myRunnable);
        }
    }

    private void adClosed(final boolean completed) {
        // Posting runs Talbezo.adClosed on the main thread, with completed fixed at the time of
        // posting.
        Handler mainHandler = new Handler(this.context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Talbezo.adClosed(ad, completed);
            }
        };

        mainHandler.post(myRunnable);
    }

    private void notifyAdNotAvailable(String logMessage, int errorNumber) {
        // The first outcome wins: once the status has left NOT_LOADED_YET, later failures and
        // timeouts are ignored. This runs on the caller's thread.
        if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
            ad.loadingStatus = errorNumber;
            adLoadingListener.onAdUnavailable(ad);
            finish();
            SdkLog.d(TAG, logMessage);
        }
    }

    @Override
    public void onInterstitialFailed(IMInterstitial imInterstitial, IMErrorCode imErrorCode) {
        // The SDK's error code text becomes the log message.
        notifyAdNotAvailable(imErrorCode.toString(), Ad.UNAVAILABLE);
    }

    @Override
    public void onInterstitialLoaded(IMInterstitial imInterstitial) {
        // adLoaded checks the READY state itself before it posts the report.
        adLoaded();
    }

    @Override
    public void onShowInterstitialScreen(IMInterstitial imInterstitial) {
        // Posting runs Talbezo.adStarted on the main thread.
        Handler mainHandler = new Handler(this.context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Talbezo.adStarted(ad);
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    public void onInterstitialInteraction(IMInterstitial imInterstitial, Map<String, String> map) {

    }

    @Override
    public void onDismissInterstitialScreen(IMInterstitial imInterstitial) {
        // The flag is passed by value now, so an onIncentCompleted that arrives later does not
        // change this close report.
        adClosed(adCompleted);
    }

    @Override
    public void onLeaveApplication(IMInterstitial imInterstitial) {

    }

    @Override
    public void onIncentCompleted(IMInterstitial imInterstitial, Map<Object, Object> map) {
        adCompleted = true;
    }
}
