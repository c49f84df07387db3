/*
 * Fetches one Flurry interstitial for an ad, with gender, age and, for incentive ads, a tracker
 * cookie as targeting. requestAd starts a Flurry session and a one-shot timeout. onFetched,
 * onError and the timeout all check ad.loadingStatus, so only the first of them reaches the
 * listener. Fetch, error, render, click and close callbacks are posted to the main looper of the
 * stored context before they reach the listener or Talbezo. finish destroys the interstitial and
 * ends the session.
 */
package com.talbezo.library.external;

import android.content.Context;
import android.os.Handler;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.flurry.android.ads.FlurryAdTargeting;
import com.flurry.android.ads.FlurryGender;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps one Flurry interstitial. adCompleted is set by onVideoCompleted and passed to
 * Talbezo.adClosed on close. requestAd resets it, so a reused manager doesn't keep an earlier true
 * value.
 */
public class FlurryAdManager implements AdManager, FlurryAdInterstitialListener {
    private static String TAG = "FlurryAdManager";
    private Ad ad = null;
    private AdLoadingListener adLoadingListener = null;
    private FlurryAdInterstitial flurryAdInterstitial = null;
    private boolean adCompleted = false;
    private Context context = null;

    public void requestAd(Context context, Ad ad, AdLoadingListener adLoadingListener) {
        this.ad = ad;
        this.adLoadingListener = adLoadingListener;
        this.context = context;
        this.adCompleted = false;

        // After loadingTimeout milliseconds the timer always reports a timeout. If onFetched has
        // already set the status to loaded, the check in notifyAdNotAvailable turns this into a
        // no-op. This path runs on the timer thread, not the main thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                notifyAdNotAvailable("Flurry ad's loading timed out after " + FlurryAdManager.this.ad.loadingTimeout + " milliseconds.", Ad.TIMEOUT);
                timer.cancel();
            }
        }, ad.loadingTimeout);

        // Logging is switched off before init, whether or not the identifiers below are present.
        FlurryAgent.setLogEnabled(false);

        if (ad.flurryAdSpaceName != null && ad.flurryId != null) {
            FlurryAgent.init(context, ad.flurryId);
            FlurryAds.enableTestAds(Constants.DEBUG);
            this.flurryAdInterstitial = new FlurryAdInterstitial(context, ad.flurryAdSpaceName);
            FlurryAdTargeting adTargeting = new FlurryAdTargeting();
            // The targeting object starts with cookies, age and gender cleared. It is applied
            // again at the end, once this request's values are set.
            adTargeting.clearUserCookies();
            adTargeting.clearAge();
            adTargeting.clearGender();
            flurryAdInterstitial.setTargeting(adTargeting);

            if (ad.properties.targetGender != null) {
                // Only the exact lower-case strings male and female set a gender; any other value
                // leaves gender cleared.
                if (ad.properties.targetGender.equals("male")) {
                    adTargeting.setGender(FlurryGender.MALE);
                } else if (ad.properties.targetGender.equals("female")) {
                    adTargeting.setGender(FlurryGender.FEMALE);
                }
            }

            // A targetAge of -1 or below means no age targeting; 0 and above are passed through.
            if (ad.properties.targetAge > -1) {
                adTargeting.setAge(ad.properties.targetAge);
            }

            if (ad.isIncentive) {
                HashMap<String, String> cookies = new HashMap<String, String>();
                // For incentive ads, the chained incentive parameters travel in a user cookie
                // named tracker.
                cookies.put("tracker", Utils.getChainedIncentiveParams(ad));
                adTargeting.setUserCookies(cookies);
            }

            this.flurryAdInterstitial.setTargeting(adTargeting);
            flurryAdInterstitial.setListener(this);
            // The session starts before fetchAd and is ended by finish, which also runs on every
            // unavailable report.
            FlurryAgent.onStartSession(context, ad.flurryId);
            flurryAdInterstitial.fetchAd();

        } else {
            // When identifiers are missing, flurryAdInterstitial stays null from a first request.
            // showAd would then throw NullPointerException.
            notifyAdNotAvailable("Flurry app identifier or ad namespace is null.", Ad.ERROR);
        }
    }

    public void showAd() {
        flurryAdInterstitial.displayAd();
    }

    public void finish() {
        // The interstitial is destroyed only if one was created by requestAd.
        if (flurryAdInterstitial != null) {
            flurryAdInterstitial.destroy();
        }
        FlurryAgent.onEndSession(context);
    }

    /**
     * Like the other managers, this calls finish, so the Flurry session ends after a failure.
     */
    private void notifyAdNotAvailable(String logMessage, int errorNumber) {
        // The first outcome wins: once loadingStatus has left NOT_LOADED_YET, later timeouts and
        // errors do nothing.
        if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
            ad.loadingStatus = errorNumber;
            adLoadingListener.onAdUnavailable(ad);
            finish();
            SdkLog.d(TAG, logMessage);
        }
    }

    @Override
    public void onClicked(FlurryAdInterstitial adInterstitial) {
        // Click, render and close events reach Talbezo on the main thread through a posted
        // runnable.
        Handler mainHandler = new Handler(this.context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Talbezo.adClicked(ad);
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    public void onClose(FlurryAdInterstitial adInterstitial) {
        Handler mainHandler = new Handler(this.context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // adCompleted is read when the runnable runs on the main thread, so it reflects
                // onVideoCompleted calls made up to that point.
                Talbezo.adClosed(ad, adCompleted);
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    public void onAppExit(FlurryAdInterstitial adInterstitial) {

    }

    @Override
    public void onError(FlurryAdInterstitial adInterstitial, FlurryAdErrorType adErrorType, int errorCode) {
        // Errors are posted, so onAdUnavailable and finish run on the main thread. An error that
        // arrives after the ad has loaded is dropped by the status check.
        Handler mainHandler = new Handler(this.context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                notifyAdNotAvailable("Error while retrieving Flurry ad.", Ad.UNAVAILABLE);
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    public void onFetched(FlurryAdInterstitial adInterstitial) {
        Handler mainHandler = new Handler(this.context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // A fetch that arrives after a timeout or an error finds the status changed and is
                // not reported.
                if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
                    ad.loadingStatus = Ad.LOADED;
                    adLoadingListener.onAdLoaded(ad);
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    public void onRendered(FlurryAdInterstitial adInterstitial) {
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
    public void onVideoCompleted(FlurryAdInterstitial adInterstitial) {
        // Set only by this callback and reset in requestAd; onClose passes it on as the completion
        // flag.
        adCompleted = true;
    }

    @Override
    public void onDisplay(FlurryAdInterstitial adInterstitial) {

    }
}
