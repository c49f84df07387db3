/*
 * Connects the Unity Ads SDK to the library's ad manager contract. requestAd stores the context,
 * ad and listener in fields, arms a one-shot timer for the ad's loading timeout, and then either
 * initializes the SDK or rebinds it. Load outcomes from the timer, from SDK callbacks or from an
 * already showable ad all end in onFetchCompleted or notifyAdNotAvailable. Both act only while
 * ad.loadingStatus is still NOT_LOADED_YET, so the first outcome wins. Playback callbacks are
 * posted to the main looper and report start and close through Talbezo. requestAd must run before
 * showAd or any callback, since they all read the stored fields.
 */
package com.talbezo.library.external;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class UnityAdManager implements AdManager, IUnityAdsListener {
	private static String TAG = "UnityAdManager";
	/**
	 * Starts each request false and becomes true only if onVideoCompleted reports an unskipped
	 * video.
	 */
	private boolean adCompleted = false;
	private Context context = null;
	private Ad ad = null;
	private AdLoadingListener adLoadingListener = null;
	/**
	 * Set only together with the init call, so a request with a null unityId leaves it false and
	 * the next request tries init again.
	 */
	private boolean unityInitiated = false;
	

	@Override
	public void requestAd(final Context context, final Ad ad, final AdLoadingListener adLoadingListener) {
		this.ad = ad;
        this.adLoadingListener = adLoadingListener;
        this.context = context;
        this.adCompleted = false;
		// set timeout for the ad loading
        final Timer timer = new Timer();
        // Runs once on the Timer's own thread after ad.loadingTimeout milliseconds. If the SDK has
        // an ad ready at that moment, the request counts as loaded rather than timed out; either
        // path does nothing if a result was already given.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	if (UnityAds.canShow() && UnityAds.canShowAds()) {
            		onFetchCompleted();
            	}
            	else {
            		notifyAdNotAvailable("Unity ad's loading timed out after " + UnityAdManager.this.ad.loadingTimeout + " milliseconds.", Ad.TIMEOUT);
            	}
            	// Cancelling after the single run lets the Timer's background thread end.
            	timer.cancel();
            }
        }, ad.loadingTimeout);
        
        // Init runs once per manager instance; later requests set the listener again and rebind
        // the activity when an ad is already showable, otherwise they wait for a callback or the
        // timeout.
        if (!unityInitiated) {
        	if (ad.unityId != null) {
        		unityInitiated = true;
        		// The cast requires the caller's context to be an Activity; a plain Context throws
        		// ClassCastException here.
        		UnityAds.init((Activity) context, ad.unityId, this);
        		UnityAds.setDebugMode(Constants.DEBUG);
        		UnityAds.setTestMode(Constants.DEBUG);
        	}
        	else {
        		// The timer still fires later, but it finds the status already ERROR and reports
        		// nothing more.
        		notifyAdNotAvailable("Unity app identifier is null.", Ad.ERROR);
        	}
        }
        else {
        	// reused: finish() may have dropped this listener
        	UnityAds.setListener(this);
        	if (UnityAds.canShow() && UnityAds.canShowAds()) {
        		// Moves the SDK to this request's activity before reporting loaded, so a later
        		// show uses the current screen.
        		UnityAds.changeActivity((Activity) context);
        		onFetchCompleted();
        	}
        }        
	}
	
	@Override
	public void showAd() {
		// When no ad is showable this returns silently, and the caller gets no callback.
		if (UnityAds.canShow() && UnityAds.canShowAds()) {
			// Each of the four string options becomes a boolean only when it is exactly "true" or
			// "false"; any other value, such as "yes", leaves its key out of the map.
			if (ad.isIncentive) {
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("sid", ad.properties.userId);
				if (ad.unityNoOfferScreen != null) {
					if (ad.unityNoOfferScreen.equals("true")) {
						properties.put("noOfferScreen", true);
					}
					else if (ad.unityNoOfferScreen.equals("false")) {
						properties.put("noOfferScreen", false);
					}
				}
				if (ad.unityOpenAnimated != null) {
					if (ad.unityOpenAnimated.equals("true")) {
						properties.put("openAnimated", true);
					}
					else if (ad.unityOpenAnimated.equals("false")) {
						properties.put("openAnimated", false);
					}
				}
				if (ad.unityMute != null) {
					if (ad.unityMute.equals("true")) {
						properties.put("muteVideoSounds", true);
					}
					else if (ad.unityMute.equals("false")) {
						properties.put("muteVideoSounds", false);
					}
				}
				if (ad.unityUseDeviceOrientation != null) {
					if (ad.unityUseDeviceOrientation.equals("true")) {
						properties.put("useDeviceOrientationForVideo", true);
					}
					else if (ad.unityUseDeviceOrientation.equals("false")) {
						properties.put("useDeviceOrientationForVideo", false);
					}
				}
				UnityAds.show(properties);
			}
			else {
				UnityAds.show();
			}
		}
	}

	@Override
	public void finish() {
		// With the listener cleared, SDK callbacks stop reaching this manager until the next
		// requestAd sets it again.
		UnityAds.setListener(null);
	}
	
	/**
	 * The status guard makes the first outcome final. For example, after a timeout sets TIMEOUT, a
	 * later onFetchFailed neither calls the listener nor logs.
	 */
	private void notifyAdNotAvailable(String reason, int loadingStatus) {
		if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
			ad.loadingStatus = loadingStatus;
			adLoadingListener.onAdUnavailable(ad);
			SdkLog.d(TAG, reason);
		}
	}
	
	@Override
	public void onFetchCompleted() {
		// Posting to the main looper means onAdLoaded runs on the main thread whether the timer or
		// the SDK triggered it.
		Handler mainHandler = new Handler(context.getMainLooper());
		 
		Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
		 if (ad.loadingStatus == Ad.NOT_LOADED_YET) { // check timeout
				ad.loadingStatus = Ad.LOADED;
         		adLoadingListener.onAdLoaded(ad);
         	}
		}
		};
		 mainHandler.post(myRunnable);
	}

	@Override
	public void onFetchFailed() {
		Handler mainHandler = new Handler(context.getMainLooper());
		 
		Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			 notifyAdNotAvailable("No Unity ad available.", Ad.UNAVAILABLE);
		}
		};
		 mainHandler.post(myRunnable);
	}
	
	@Override
	public void onShow() {}

	@Override
	public void onHide() {
		Handler mainHandler = new Handler(context.getMainLooper());
		 
		Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			 // adCompleted is the value of this request's video, since each request resets it.
			 Talbezo.adClosed(ad, adCompleted);
		}
		};
		 mainHandler.post(myRunnable);
	}

	@Override
	public void onVideoStarted() {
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
	public void onVideoCompleted(String itemKey, boolean skipped) {
		// A skip gives false. A video without this callback keeps the false set by requestAd.
		adCompleted = !skipped;
	}
}
