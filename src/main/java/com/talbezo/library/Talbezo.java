/*
 * Drives a single ad request from start to close. requestAd prepares the properties, and the
 * private constructor cleans up the previous instance, clears the cache and sends the request. The
 * static lifecycle methods are called with an Ad or a requestId. They act only when it matches
 * currentInstance's requestId, then forward the event to the shared listener on the UI thread and
 * send tracking events. show presents a loaded ad, either through AdActivity or through the ad's
 * own manager. close ends the session and drops the listener.
 */
package com.talbezo.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.talbezo.library.mraid.MRAIDInterstitial;
import com.talbezo.library.utils.Cache;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;
import com.talbezo.library.webview.VideoEnabledWebView;
import com.talbezo.library.webview.WebViewInterface;

public class Talbezo {
	private static final String TAG = "Talbezo Manager";

	// Gender values
	public static final String GENDER_MALE = "male";
	public static final String GENDER_FEMALE = "female";

	// Orientation values
	public static final String ORIENTATION_PORTRAIT = "portrait";
	public static final String ORIENTATION_LANDSCAPE = "landscape";
	public static final String ORIENTATION_AUTOROTATE = "autorotate";

	/**
	 * Status normally moves from ADS_LOADING to LOADED or NO_AD_AVAILABLE, then SHOWING and SHOWN,
	 * and ends at CLEANED. NO_AD_AVAILABLE and SHOWN are set just before closeAd, which turns them
	 * into CLEANED.
	 */
	private static final int NO_YET_REQUESTED = 1;
	private static final int ADS_LOADING = 2;
	private static final int NO_AD_AVAILABLE = 3;
	private static final int LOADED = 4;
	private static final int SHOWING = 5;
	private static final int SHOWN = 6;
	private static final int CLEANED = 7;

	/**
	 * Only the most recently constructed instance is current. Callbacks for older requests fail
	 * the requestId check and reach no listener.
	 */
	public static Talbezo currentInstance = null;
	/**
	 * The listener is static, so a new request replaces the listener that any earlier instance
	 * would have used.
	 */
	private static TalbezoListener talbezoListener = null;

	private Activity activity = null;
	public long requestId = 0;
	public int status = NO_YET_REQUESTED;
	public Ad loadedAd = null;
	public VideoEnabledWebView webView = null;
	public WebViewInterface webViewInterface = null;
	public MRAIDInterstitial mraidInterstitial = null;


	/* INIT */

	/**
	 * Requests an ad from the ad server.
	 * @param activity There should be an activity to be able to present the ad.
	 * @param publisherId The unique id of the publisher.
	 * @param listener Callbacks will be returned in this object.
	 */
	public static Talbezo requestAd(Activity activity, String publisherId, TalbezoListener listener) {
		return requestAd(activity, publisherId, listener, null);
	}

	/**
	 * Requests an ad from the ad server.
	 *
	 * @param activity There should be an activity to be able to present the ad.
	 * @param publisherId The unique id of the publisher.
	 * @param listener Callbacks will be returned in this object.
	 * @param properties Additional properties of the ad.
	 */
	public static Talbezo requestAd(Activity activity, String publisherId, TalbezoListener listener, TalbezoAdProperties properties) {
		// deviceId is always overwritten. A caller-supplied userId is kept, otherwise the device
		// id is used, which later feeds the incentive URL and hash.
		if (properties == null) {
			properties = new TalbezoAdProperties();
		}
		// Set deviceId value internally
		properties.deviceId = Utils.getDeviceId(activity);
		// If userId property is not set, we set the device id
		if (properties.userId == null) {
			properties.userId = properties.deviceId;
		}

		return new Talbezo(activity, publisherId, listener, properties);
	}

	/**
	 * Enables/disables SDK debug logs.
	 * @param debug True to enable debug logs.
	 */
	public static void setDebugLogsEnable(boolean debug) {
		if (debug) {
			SdkLog.setTestLogLevel();
		} else {
			SdkLog.setProductionLogLevel();
		}
	}

	/**
	 * Enables/disables test ads mode.
	 * @param enable True to enable test mode.
	 */
	public static void setTestAdsModeEnable(boolean enable) {
		Constants.DEBUG = enable;
	}

	/* INTERNAL METHODS */

	private Talbezo(Activity activity, String publisherId, TalbezoListener listener, TalbezoAdProperties properties) {
		try {
			this.activity = activity;
			talbezoListener = listener;
			status = ADS_LOADING;

			// This must run before currentInstance is reassigned so that the previous instance,
			// not this one, gets destroyed.
			closeCurrentInstance(false);
			Cache.getInstance(activity).clearCache();

			AdRequest adRequest = new AdRequest();
			// The instance becomes current before any early return or network call, so a server
			// reply carrying this requestId can match it.
			Talbezo.currentInstance = this;
			this.requestId = adRequest.id;
			if (publisherId == null ||
				publisherId.length() == 0) {
				adUnavailable("Invalid Talbezo publisher id.");
				return;
			}
			adRequest.publisherId = publisherId;
			
			if (!Utils.isNetworkAvailable(activity)) {
				adUnavailable("Can't request Talbezo ad: no internet connection.");
				return;
			}

			// Try to set lat/lng property
			if (Utils.checkLocationPermissionGranted(activity)) {
				LocationManager locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
				if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
					Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location != null) {
						double latitude = location.getLatitude();
						double longitude = location.getLongitude();
						if (latitude != 0 && longitude != 0) {
							adRequest.userLat = latitude;
							adRequest.userLng = longitude;

							properties.lat = location.getLatitude();
							properties.lng = location.getLongitude();
						}
					}
				}
			}
			adRequest.adProperties = properties;

			// Finally, send request
			AdRequester.sendRequest(this.activity, adRequest);
		} catch (Exception e) {
			SdkLog.e(TAG, "Unexpected error: " + e);
			adUnavailable("Invalid Talbezo publisher id.");
		}
	}

	/**
	 * Shows loaded ad.
	 */
	public void show() {
		// A stale instance fails this check even if it had loaded an ad, because it is no longer
		// currentInstance.
		if (!isAdLoaded()) {
			SdkLog.e(TAG, "No ad is currently available to show for this instance of Talbezo. It might not be requested, loading, not available, already shown or a new ad has been" +
					"requested with another instance of Talbezo.");
			return;
		}
		// Types 1, 2, 3 and 5 are shown in AdActivity, type 4 by its own ad manager
		if (loadedAd.adType == Ad.TYPE_NATIVE ||
				loadedAd.adType == Ad.TYPE_MRAID ||
				loadedAd.adType == Ad.TYPE_WEBVIEW ||
				loadedAd.adType == Ad.TYPE_WOOBI) {
			status = SHOWING;
			// The activity receives only the requestId, not the ad itself.
			Intent intent = new Intent(activity, AdActivity.class);
			intent.putExtra("requestId", this.requestId);
			activity.startActivity(intent);
		} else if (loadedAd.adType == Ad.TYPE_EXTERNAL) {
			status = SHOWING;
			// Ads of type TYPE_EXTERNAL are presented by their own ad manager, with no AdActivity.
			loadedAd.adManager.showAd();
		} else {
			SdkLog.e(TAG, "Ad loaded is of unknown type.");
			return;
		}
	}

	private boolean isAdLoaded() {
		if (this != currentInstance ||
				status != LOADED ||
				loadedAd == null ||
				loadedAd.adManager == null) {
			return false;
		}
		return true;
	}

	/**
	 * Listener calls are posted through runOnUiThread, so they run on the UI thread whichever
	 * thread reported the event.
	 */
	private void adLoaded() {
		status = LOADED;
		if (talbezoListener != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					talbezoListener.adLoaded();
				}
			});
		}
	}

	/**
	 * The status is NO_AD_AVAILABLE only until closeAd sets CLEANED at the end of this method.
	 */
	private void adUnavailable(final String reason) {
		status = NO_AD_AVAILABLE;
		SdkLog.e(TAG, reason);
		if (talbezoListener != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					talbezoListener.adUnavailable(reason);
				}
			});
		}
		closeAd(false);
	}

	private void adStarted() {
		if (talbezoListener != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					talbezoListener.adStarted();
				}
			});
		}
	}

	private void adClosed(final boolean completed) {
		status = SHOWN;
		if (talbezoListener != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					talbezoListener.adClosed(completed);
				}
			});
		}
		closeAd(false);
	}

	/* STATIC AD LIFECYCLE METHODS */

	public static void adLoaded(Ad ad) {
		if (currentInstance != null && currentInstance.requestId == ad.requestId) {
			currentInstance.loadedAd = ad;
			currentInstance.adLoaded();
		}
		AdTracker.trackInternalOnly(ad, AdTrackingEvents.LOADED);
	}

	public static void noAdAvailable(long requestId, String reason) {
		if (currentInstance != null && currentInstance.requestId == requestId) {
			currentInstance.adUnavailable(reason);
		}
	}

	public static void adStarted(Ad ad) {
		if (currentInstance != null && currentInstance.requestId == ad.requestId) {
			currentInstance.adStarted();
		}
		AdTracker.trackInternalAndVast(ad, AdTrackingEvents.STARTED);
	}

	/**
	 * Clicks are tracked for any ad, with no requestId check and no listener callback.
	 */
	public static void adClicked(Ad ad) {
		AdTracker.trackInternalAndVast(ad, AdTrackingEvents.CLICKED);
	}

	/**
	 * A completed close sends COMPLETED, plus the incentive-complete URL for incentive ads. Any
	 * other close sends CLOSED.
	 */
	public static void adClosed(Ad ad, boolean completed) {
		if (currentInstance != null && ad != null && currentInstance.requestId == ad.requestId) {
			currentInstance.adClosed(completed);
		}
		if (completed) {
			AdTracker.trackInternalOnly(ad, AdTrackingEvents.COMPLETED);
			if (ad.isIncentive) {
				AdTracker.trackIncentiveCompleted(ad);
			}
		} else {
			AdTracker.trackInternalOnly(ad, AdTrackingEvents.CLOSED);
		}
	}

	/* CLEAN UP */

	/**
	 * Loaded ad gets closed and its resources destroyed.
	 */
	public static void close() {
		closeCurrentInstance(true);
		talbezoListener = null;
	}

	private static void closeCurrentInstance(boolean sessionEnd) {
		// Clean previous instance ads
		if (currentInstance != null) {
			// The MRAID interstitial is destroyed only on this path. closeAd alone just drops the
			// reference.
			if (currentInstance.mraidInterstitial != null) {
				currentInstance.mraidInterstitial.destroy();
			}
			currentInstance.closeAd(sessionEnd);
		}
	}

	/**
	 * Ad.close runs only once per ad, because loadedAd is nulled right after.
	 */
	private void closeAd(boolean sessionEnd) {
		if (loadedAd != null) {
			loadedAd.close(sessionEnd);
			loadedAd = null;
		}

		mraidInterstitial = null;
		webViewInterface = null;
		webView = null;
		status = CLEANED;
	}


	/* CALLBACKS FROM AD ACTIVITY */

	public static void saveWebViewCurrentState(VideoEnabledWebView webView, WebViewInterface webViewInterface, long requestId) {
		if (currentInstance != null && currentInstance.requestId == requestId) {
			currentInstance.webView = webView;
			currentInstance.webViewInterface = webViewInterface;
		}
	}

	public static void saveMraidInterstitialCurrentState(MRAIDInterstitial mraidInterstitial, long requestId) {
		if (currentInstance != null && currentInstance.requestId == requestId) {
			currentInstance.mraidInterstitial = mraidInterstitial;
		}
	}
}
