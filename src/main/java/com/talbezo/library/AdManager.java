/*
 * Contract per ad type: requestAd reports its outcome through one of AdLoadingListener's two
 * callbacks.
 */
package com.talbezo.library;

import android.content.Context;

public interface AdManager {

	public static interface AdLoadingListener {
		public void onAdLoaded(Ad ad);

		public void onAdUnavailable(Ad ad);
	}
	
	public static Ad ad = null;

	public void requestAd(Context context, Ad ad, AdLoadingListener listener);

	public void showAd();
	
	public void finish();
}
