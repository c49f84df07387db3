/*
 * Loads and shows one AdColony ad: a V4VC rewarded ad when ad.isIncentive is set, and a plain
 * video ad otherwise. requestAd configures the SDK, registers this object as a listener and starts
 * a one-shot timer. The timer, the availability callback and configuration errors all check
 * ad.loadingStatus, so only the first result reaches the listener as onAdLoaded or
 * onAdUnavailable. Loaded, started and closed events are posted to the main looper of the stored
 * context before they reach the listener or Talbezo. The reward callback writes the amount onto
 * the ad.
 */
package com.talbezo.library.external;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.SdkLog;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.Timer;
import java.util.TimerTask;

public class AdColonyAdManager implements AdManager, AdColonyAdAvailabilityListener, AdColonyAdListener, AdColonyV4VCListener {
    private static String TAG = "AdColonyAdManager";
    private Context context = null;
    private Ad ad = null;
    private AdLoadingListener adLoadingListener = null;
    /**
     * Holds the V4VC ad for incentive requests and the video ad otherwise, so every readiness
     * check also tests that the type matches ad.isIncentive.
     */
    private AdColonyAd adColonyAd = null;
    private boolean isNotified = false;

    public void requestAd(Context context, Ad ad, AdLoadingListener adLoadingListener) {
        this.ad = ad;
        this.adLoadingListener = adLoadingListener;
        this.context = context;
        // Resetting the flag lets a manager reused for a new request report loaded again.
        this.isNotified = false;

        // The timer fires once, on its own thread, after ad.loadingTimeout milliseconds, and
        // cancel stops that thread afterwards. A ready ad is then reported as loaded; otherwise a
        // timeout is reported, which does nothing if another path has already changed
        // loadingStatus.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean ready = false;

                if (adColonyAd != null) {
                    if (AdColonyAdManager.this.ad.isIncentive && adColonyAd instanceof AdColonyV4VCAd && ((AdColonyV4VCAd) adColonyAd).isReady()) {
                        ready = true;
                    } else if (!AdColonyAdManager.this.ad.isIncentive && adColonyAd instanceof AdColonyVideoAd && ((AdColonyVideoAd) adColonyAd).isReady()) {
                        ready = true;
                    }
                }

                if (ready) {
                    adLoaded();
                } else {
                    notifyAdNotAvailable("AdColony ad loading timed out after " + AdColonyAdManager.this.ad.loadingTimeout + " milliseconds.", Ad.TIMEOUT);
                }
                timer.cancel();
            }
        }, ad.loadingTimeout);

        if (ad.adColonyId != null && ad.adColonyZoneId != null) {
            if (ad.adColonyCustomId != null) {
                AdColony.setCustomID(ad.adColonyCustomId);
            }
            // The cast requires context to be an Activity; any other Context throws
            // ClassCastException here.
            AdColony.configure((Activity) context, ad.adColonyClientOptions, ad.adColonyId, new String[]{ad.adColonyZoneId});
            // Until the timer fires, onAdColonyAdAvailabilityChange is the path that reports an ad
            // as loaded; finish removes this registration again.
            AdColony.addAdAvailabilityListener(this);
            if (ad.isIncentive) {
                adColonyAd = new AdColonyV4VCAd().withListener(this);
                // The V4VC listener is added only for incentive ads, so onAdColonyV4VCReward fills
                // ad.amount only for them.
                AdColony.addV4VCListener(this);
            } else {
                adColonyAd = new AdColonyVideoAd().withListener(this);
            }

        } else {
            // The timer scheduled above still fires later, but the loadingStatus check in
            // notifyAdNotAvailable stops it from reporting a second time.
            notifyAdNotAvailable("AdColony app identifier or AdColony zone id is null.", Ad.ERROR);
        }
    }

    public void showAd() {
        if (adColonyAd != null) {
            // Shows only an ad whose type matches ad.isIncentive and that reports ready; otherwise
            // the call does nothing and raises no event.
            if (ad.isIncentive && adColonyAd instanceof AdColonyV4VCAd && ((AdColonyV4VCAd) adColonyAd).isReady()) {
                ((AdColonyV4VCAd) adColonyAd).show();
            } else if (!ad.isIncentive && adColonyAd instanceof AdColonyVideoAd && ((AdColonyVideoAd) adColonyAd).isReady()) {
                ((AdColonyVideoAd) adColonyAd).show();
            }
        }
    }

    public void finish() {
        // Only the availability listener is removed; the V4VC listener added in requestAd stays
        // registered.
        AdColony.removeAdAvailabilityListener(this);
    }

    /**
     * isNotified is set inside the posted runnable, not before posting. Two calls before the main
     * thread runs can therefore both post, and only a still loading ad is reported there.
     */
    private void adLoaded() {
        if (!this.isNotified) {
            // Posting moves the loaded report onto the main thread, because this method is reached
            // from the timer thread and from SDK callbacks.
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
        // The first outcome wins: once loadingStatus has left NOT_LOADED_YET, later timeouts or
        // availability changes do nothing. Unlike adLoaded, this runs on the calling thread, for
        // example the timer thread.
        if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
            ad.loadingStatus = errorNumber;
            adLoadingListener.onAdUnavailable(ad);
            finish();
            SdkLog.d(TAG, logMessage);
        }
    }

    public void onAdColonyAdAvailabilityChange ( boolean available, String zoneID ){
        // Every other change goes to notifyAdNotAvailable, for example available=true for a
        // different zone, or false for this zone. That call acts only while the ad is still
        // loading.
        if ((ad.adColonyZoneId != null) && ad.adColonyZoneId.equals(zoneID) && available) {
            adLoaded();
        } else {
            notifyAdNotAvailable("AdColony ad unavailable", Ad.UNAVAILABLE);
        }
    }

    public void onAdColonyAdAttemptFinished ( AdColonyAd ad )
    {
        // The ad counts as completed only when it was shown and neither canceled nor skipped. The
        // parameter hides the ad field, and adClosed reports the field.
        adClosed(ad.shown() && !ad.canceled() && !ad.skipped());
    }

    public void onAdColonyAdStarted ( AdColonyAd ad )
    {
        Handler mainHandler = new Handler(this.context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // The outer this is needed because the parameter named ad hides the field.
                Talbezo.adStarted(AdColonyAdManager.this.ad);
            }
        };

        mainHandler.post(myRunnable);
    }

    public void onAdColonyV4VCReward ( AdColonyV4VCReward reward )
    {
        if (reward.success()) {
            try {
                // Only a successful reward changes ad.amount, stored as text; a failed reward
                // leaves the earlier value in place.
                this.ad.amount = String.valueOf(reward.amount());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
