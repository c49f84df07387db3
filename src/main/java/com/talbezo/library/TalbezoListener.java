package com.talbezo.library;

/**
 * Listener for ads.
 * IMPORTANT: the application using the SDK should manually implement this interface and pass the implementation to the {@link Talbezo#requestAd(android.app.Activity, String, TalbezoListener)} call,
 * in order to receive callbacks from the SDK about ad availability.
 *
 * NOTE: adStarted() method can be used to pause sound or video of the app while ads are showing.
 */
public interface TalbezoListener {
	/**
	 * Called when the ad has been loaded and is ready to be shown.
	 */
	public void adLoaded();

	/**
	 * Called when the ad was not found or error happened while requesting the ad. Parameter <i>reason</i> gives more information of such error.
	 */
	public void adUnavailable(String reason);

	/**
	 * Called when the ad has been shown. This can be used to pause video or sound played in the app.
	 */
	public void adStarted();

	/**
	 * Called when the ad has been closed. Parameter <i>completed</i> indicates if the user completed or not the ad.
	 * Some ads support incentives and this parameter will help reward the user.
	 */
    public void adClosed(boolean completed);
}
