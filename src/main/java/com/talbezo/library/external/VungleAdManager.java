/*
 * Connects the Vungle Publisher SDK to the ad manager contract. vunglePub stays null until the
 * first request with a non-null vungleId and is reused after that. Later requests rebind the
 * listener and report loaded right away when a cached ad exists. The timer, onCachedAdAvailable
 * and onAdUnavailable all end in the same status-guarded checks, so the first result wins. During
 * playback, onAdEnd records the call-to-action click and onVideoView turns it into the click and
 * close reports. showAd builds a fresh AdConfig from the ad's string options on every call.
 */
package com.talbezo.library.external;

import android.content.Context;
import android.os.Handler;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.SdkLog;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import java.util.Timer;
import java.util.TimerTask;

public class VungleAdManager implements AdManager, EventListener {
	private static String TAG = "VungleAdManager";
	private VunglePub vunglePub = null;
	private boolean adClicked = false;
	private Context context = null;
	private Ad ad = null;
	private AdLoadingListener adLoadingListener = null;
	/**
	 * Nothing shown here clears this flag, so Talbezo.adClicked fires at most once for the life of
	 * this manager instance.
	 */
	private boolean notifiedAdClicked = false;
	
	public VungleAdManager() {}
	
	@Override
	public void requestAd(final Context context, final Ad ad, final AdLoadingListener adLoadingListener) {
		this.ad = ad;
        this.adLoadingListener = adLoadingListener;
        this.context = context;
        
		// set timeout for the ad loading
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	// The null check covers requests that failed with ERROR before vunglePub was
            	// created.
            	if (vunglePub != null && vunglePub.isCachedAdAvailable()) {
            		onCachedAdAvailable();
            	}
            	else {
            		notifyAdNotAvailable("Vungle ad's loading timed out after " + VungleAdManager.this.ad.loadingTimeout + " milliseconds.", Ad.TIMEOUT);
            	}
            	timer.cancel();
            }
        }, ad.loadingTimeout);
        
        // vunglePub also serves as the init flag; a null vungleId keeps it null, so the next
        // request retries init.
        if (vunglePub == null) {
        	if (ad.vungleId != null) {
        		vunglePub = VunglePub.getInstance();
        		vunglePub.init(context, ad.vungleId);
        		vunglePub.setEventListener(this);
        	}
        	else {
        		notifyAdNotAvailable("Vungle app identifier is null.", Ad.ERROR);
        	}
        }
        else {
        	// reused: finish() may have dropped this listener
        	vunglePub.setEventListener(this);
        	if (vunglePub.isCachedAdAvailable()) {
        		onCachedAdAvailable();
        	}
        }        
	}
	
	@Override
	public void showAd() {
		vunglePub.playAd(getVungleAdConfig());
	}

	@Override
	public void finish() {
		if (vunglePub != null) {
			vunglePub.setEventListener(null);
		}
	}
	
	private void notifyAdNotAvailable(String reason, int loadingStatus) {
		// For example, if onAdUnavailable's post runs after a timeout already set TIMEOUT, this
		// check skips both the listener call and the log.
		if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
			ad.loadingStatus = loadingStatus;
			adLoadingListener.onAdUnavailable(ad);
			SdkLog.d(TAG, reason);
		}
	}

	@Override
	public void onAdEnd(boolean wasCallToActionClicked) {
		// Only records the flag; the click is reported later, when onVideoView's post runs.
		adClicked = wasCallToActionClicked;
	}

	@Override
	public void onAdStart() {
		Handler mainHandler = new Handler(context.getMainLooper());
		 
		Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			Talbezo.adStarted(ad);
		}
		};
		 mainHandler.post(myRunnable);
	}

	@Override
	public void onCachedAdAvailable() {
		Handler mainHandler = new Handler(context.getMainLooper());
		 
		Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			// A cached ad that appears after a timeout or unavailable result is not reported,
			// because the status has already left NOT_LOADED_YET.
			if (ad.loadingStatus == Ad.NOT_LOADED_YET) { // check timeout
				ad.loadingStatus = Ad.LOADED;
         		adLoadingListener.onAdLoaded(ad);
         	}
		}
		};
		 mainHandler.post(myRunnable);
	}

	@Override
	public void onAdUnavailable(final String reason) {
		Handler mainHandler = new Handler(context.getMainLooper());
		 
		Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			 notifyAdNotAvailable("No Vungle ad available, reason:" + reason, Ad.UNAVAILABLE);
		}
		};
		 mainHandler.post(myRunnable);
	}

	@Override
	public void onVideoView(final boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
		Handler mainHandler = new Handler(context.getMainLooper());
		 
		Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			// For example, with adClicked true on the first view, adClicked and then adClosed
			// fire. On a later view of the same manager, only adClosed fires.
			if (adClicked && !notifiedAdClicked) {
				notifiedAdClicked = true;
				Talbezo.adClicked(ad);
			}
			Talbezo.adClosed(ad, isCompletedView);
		}
		};
		 mainHandler.post(myRunnable);
	}

	private AdConfig getVungleAdConfig() {
  		//Instantiate the AdConfig which will be used to configure details of the impression
  		AdConfig adConfig = new AdConfig();
  		// Orientation is set only for exactly "auto rotate" or "match video"; each boolean option
  		// is set only for exactly "true" or "false".
  		if (ad.vungleOrientation != null) {
  			if (ad.vungleOrientation.equals("auto rotate")) {
  		  		adConfig.setOrientation(Orientation.autoRotate);
  			}
  			else if (ad.vungleOrientation.equals("match video")) {
  				adConfig.setOrientation(Orientation.matchVideo);
  			}
  		}
  		if (ad.vungleSound != null) {
  			if (ad.vungleSound.equals("true")) {
  				adConfig.setSoundEnabled(true);
  			}
  			else if (ad.vungleSound.equals("false")) {
  				adConfig.setSoundEnabled(false);
  			}
  		}
  		if (ad.vungleBackAlwaysEnabled != null) {
  			if (ad.vungleBackAlwaysEnabled.equals("true")) {
  				adConfig.setBackButtonImmediatelyEnabled(true);
  			}
  			else if (ad.vungleBackAlwaysEnabled.equals("false")) {
  				adConfig.setBackButtonImmediatelyEnabled(false);
  			}
  		}
  		if (ad.vungleImmersive != null) {
  			if (ad.vungleImmersive.equals("true")) {
  				adConfig.setImmersiveMode(true);
  			}
  			else if (ad.vungleImmersive.equals("false")) {
  				adConfig.setImmersiveMode(false);
  			}
  		}
  		
  		// A non-null vungleIncentivized overrides isIncentive. With isIncentive true and "false"
  		// the ad is not incentivized; with null it is; "TRUE" is not, since equals is
  		// case-sensitive.
  		if ((ad.vungleIncentivized == null && ad.isIncentive) || (ad.vungleIncentivized != null && ad.vungleIncentivized.equals("true"))) {
	  		adConfig.setIncentivized(true);
  			// The user id comes from ad.properties, when there are any.
  			if (ad.properties != null) {
  				adConfig.setIncentivizedUserId(ad.properties.userId);
  			}
  			// The cancel dialog texts apply only inside the incentivized branch, so a
  			// non-incentivized ad ignores them.
  			if (ad.vungleSkipTitle != null) {
  				adConfig.setIncentivizedCancelDialogTitle(ad.vungleSkipTitle);
  			}
  			if (ad.vungleSkipText != null) {
  				adConfig.setIncentivizedCancelDialogBodyText(ad.vungleSkipText);
  			}
  			if (ad.vungleCloseButton != null) {
  				adConfig.setIncentivizedCancelDialogCloseButtonText(ad.vungleCloseButton);
  			}
  			if (ad.vungleKeepWatchingButton != null) {
  				adConfig.setIncentivizedCancelDialogKeepWatchingButtonText(ad.vungleKeepWatchingButton);
  			}
  		}
  		
  		// Specify placement 
  		if (ad.vunglePlacement != null) {
  			adConfig.setPlacement(ad.vunglePlacement);
  		}
  		
  		return adConfig;
	}
}
