/*
 * Takes the ads parsed for one request, groups them into batches by ascending loadingPriority, and
 * loads one batch at a time through a type-specific AdManager that reports back through the
 * AdLoadingListener callbacks. Both callbacks repost their work to the main looper, so updates to
 * the batch lists from callbacks happen on one thread. A loaded ad is selected only when no
 * earlier, still-pending ad in its batch remains; otherwise it waits in loadedAds until those
 * ahead of it fail. When every ad in a batch is unavailable, the next batch starts; past the last
 * batch, Talbezo.noAdAvailable is reported.
 */
package com.talbezo.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbezo.library.external.ExternalAdNetworks;
import com.talbezo.library.mraid.MraidAdManager;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.vast.VastAdManager;
import com.talbezo.library.webview.WebViewAdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdLoader implements AdManager.AdLoadingListener {

	/**
	 * Used for the main looper, for the managers' requestAd calls and for building preload
	 * WebViews.
	 */
	private Context context = null;

	private ArrayList<Ad> ads = null;

	/**
	 * Each inner list is loaded together; ads that may not load in parallel get a one-element list
	 * each.
	 */
	private ArrayList<ArrayList<Ad>> adBatches = null;
	/**
	 * Set once in notifyAdLoaded and never reset, so every ad that loads afterwards is closed on
	 * arrival.
	 */
	private boolean previousLoadedAdAlreadySelected = false;

	/**
	 * The current batch; its list order decides which loaded ad wins.
	 */
	private ArrayList<Ad> loadingAds = null;
	/**
	 * Loaded ads held back because an earlier ad in the batch is still pending; recreated for each
	 * batch.
	 */
	private ArrayList<Ad> loadedAds = null;
	/**
	 * Failed ads of the current batch; the batch is finished when this matches loadingAds in size.
	 */
	private ArrayList<Ad> unavailableAds = null;

	/**
	 * Index of the next batch to start, not of the one loading.
	 */
	private int currentBatch = 0;

	private long requestId = 0;

	private final static String TAG = "AdLoader";

	private AdLoader(Context context, ArrayList<Ad> ads, long requestId) {
		this.context = context;
		this.ads = ads;
		this.requestId = requestId;
	}

	/**
	 * A fresh loader per call keeps batch state separate between requests.
	 */
	public static void processAds(Context context, ArrayList<Ad> ads, long requestId) {
		new AdLoader(context, ads, requestId).processAds();
	}

	/**
	 * A null list means the request or parse failed; an empty list yields no batches, so the first
	 * loadNextBatchInParallel call reports no ad at once.
	 */
	public void processAds() {
		if (ads == null) {
			notifyNoAdAvailable("Didn't get any ad from Talbezo, please check your logs for errors.");
		} else {
			adBatches = orderAdsByPriorityBatches(ads);
			loadNextBatchInParallel();
		}
	}

	/**
	 * The counters are reset before any ad starts, so reports left over from an earlier batch
	 * can't be counted against this one.
	 */
	private void loadNextBatchInParallel() {
		if (adBatches.size() > currentBatch) {
			SdkLog.d(TAG, "Load new batch of ads of size: " + adBatches.get(currentBatch).size());
			loadingAds = adBatches.get(currentBatch);
			currentBatch++;
			loadedAds = new ArrayList<Ad>();
			unavailableAds = new ArrayList<Ad>();
			for (final Ad ad : loadingAds) {
				loadAd(ad);
				AdTracker.trackInternalOnly(ad, AdTrackingEvents.CALLED);
			}
		} else {
			SdkLog.d(TAG, "No more ads to load.");
			notifyNoAdAvailable("Attempts to load ads provided by Talbezo failed. Please check your logs for potential errors and refer to the Talbezo documentation to integrate additional ad networks.");
		}
	}

	@Override
	public void onAdLoaded(final Ad ad) {
		// Work is posted, not run inline, so even a synchronous report from loadAd is handled
		// after the whole batch has started.
		Handler mainHandler = new Handler(context.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				if (previousLoadedAdAlreadySelected) {
					// a previously loaded ad is already selected: close this one instead
					SdkLog.d(TAG, "Ignore loaded ad of type " + ad.adTypeString() + " because previous loaded ad already selected.");
					AdTracker.trackInternalOnly(ad, AdTrackingEvents.OTHER_AD_ALREADY_LOADED);
					ad.close(false);
				} else if (ad != null && isHighestPriorityLoadingAd(ad)) {
					SdkLog.d(TAG, "Selecting loaded ad of type " + ad.adTypeString() + " to be displayed.");
					notifyAdLoaded(ad);
				} else {
					SdkLog.d(TAG, "Queued loaded ad of type " + ad.adTypeString() + " while higher priority ads load.");
					loadedAds.add(ad);
				}
			}
		};
		mainHandler.post(myRunnable);
	}

	@Override
	public void onAdUnavailable(final Ad ad) {
		Handler mainHandler = new Handler(context.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// Skipping repeats keeps the size comparison below from counting one ad twice.
				if (!unavailableAds.contains(ad)) {
					unavailableAds.add(ad);
				}
				if (ad.loadingStatus == Ad.ERROR) {
					SdkLog.d(TAG, "Error for ad of type " + ad.adTypeString());
					AdTracker.trackInternalOnly(ad, AdTrackingEvents.ERROR);
				} else if (ad.loadingStatus == Ad.TIMEOUT) {
					SdkLog.d(TAG, "Time out for ad of type " + ad.adTypeString());
					AdTracker.trackInternalOnly(ad, AdTrackingEvents.TIMEOUT);
				} else if (ad.loadingStatus == Ad.UNAVAILABLE) {
					SdkLog.d(TAG, "Unavailibility for ad of type " + ad.adTypeString());
					AdTracker.trackInternalOnly(ad, AdTrackingEvents.NOT_FOUND);
				}

				// A failure may leave a queued ad at the front; example: A fails with B queued, B
				// is now first and is selected, and return stops the batch from advancing.
				for (Ad otherAd : loadedAds) {
					if (isHighestPriorityLoadingAd(otherAd)) {
						SdkLog.d(TAG, "Selecting loaded ad of type " + otherAd.adTypeString() + " to be displayed.");
						notifyAdLoaded(otherAd);
						return;
					}
				}

				// Only reached when no queued ad could be selected; equal sizes mean every ad in
				// the batch failed.
				if (loadingAds.size() == unavailableAds.size()) {
					loadNextBatchInParallel();
				}
			}
		};
		mainHandler.post(myRunnable);
	}

	/**
	 * The flag is set before anything else so loads arriving later are closed rather than
	 * selected; the remaining queued ads are closed on a separate thread.
	 */
	private void notifyAdLoaded(final Ad ad) {
		previousLoadedAdAlreadySelected = true;

		Talbezo.adLoaded(ad);
		preloadAdditionalWebViewsIfAny(ad);

		if (loadedAds.contains(ad)) {
			loadedAds.remove(ad);
		}
		// the other loaded ads are taken here, on the main thread that adds to the list
		final ArrayList<Ad> otherLoadedAds = new ArrayList<Ad>(loadedAds);
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Ad otherAd : otherLoadedAds) {
					AdTracker.trackInternalOnly(otherAd, AdTrackingEvents.OTHER_AD_ALREADY_LOADED);
					otherAd.close(false);
				}
			}
		}).start();
	}

	private void notifyNoAdAvailable(String detail) {
		Talbezo.noAdAvailable(requestId, detail);
	}

	/**
	 * Distinct priorities are sorted ascending; example: ads p2a, p1, p2b with only p2b flagged
	 * loadInParallel give [[p1], [p2a, p2b]]; with none flagged, [[p1], [p2a], [p2b]].
	 */
	private ArrayList<ArrayList<Ad>> orderAdsByPriorityBatches(ArrayList<Ad> ads) {
		ArrayList<ArrayList<Ad>> priorityOrderedAds = new ArrayList<ArrayList<Ad>>();
		ArrayList<Integer> priorities = new ArrayList<Integer>();
		for (Ad ad : ads) {
			if (!priorities.contains(ad.loadingPriority)) {
				priorities.add(ad.loadingPriority);
			}
		}
		Collections.sort(priorities, new Comparator<Integer>() {
			@Override
			public int compare(Integer i1, Integer i2) {
				return i1.intValue() > i2.intValue() ? 1 : -1;
			}
		});
		for (Integer priority : priorities) {
			ArrayList<Ad> samePriorityAds = new ArrayList<Ad>();
			for (Ad ad : ads) {
				if (ad.loadingPriority == priority) {
					samePriorityAds.add(ad);
				}
			}

			// One flagged ad is enough to load the whole priority group together.
			boolean loadInParallel = false;
			for (Ad ad : samePriorityAds) {
				if (ad.loadInParallel) {
					loadInParallel = true;
				}
			}

			if (loadInParallel) {
				priorityOrderedAds.add(samePriorityAds);
			} else {
				for (Ad ad : samePriorityAds) {
					ArrayList<Ad> sequentialAd = new ArrayList<Ad>();
					sequentialAd.add(ad);
					priorityOrderedAds.add(sequentialAd);
				}
			}
		}

		return priorityOrderedAds;
	}

	/**
	 * True only when targetedAd is the first entry of loadingAds not yet unavailable; example: [A,
	 * B, C] with A failed makes B the highest. If every entry has failed, the initial true is
	 * returned.
	 */
	private boolean isHighestPriorityLoadingAd(Ad targetedAd) {
		boolean isHighestPriorityLoadingAd = true;
		for (Ad ad : loadingAds) {
			if (unavailableAds.contains(ad)) {
				continue;
			}
			if (ad != targetedAd) {
				isHighestPriorityLoadingAd = false;
			}
			break;
		}
		return isHighestPriorityLoadingAd;
	}

	/**
	 * Unknown types, a missing external manager and any exception all mark the ad ERROR and report
	 * it unavailable, so the batch can still finish.
	 */
	private void loadAd(final Ad ad) {
		SdkLog.d(TAG, "Start loading ad of type " + ad.adTypeString());
		try {
			switch (ad.adType) {
			case Ad.TYPE_NATIVE:
			case Ad.TYPE_WOOBI:
				// VAST-based requests run on an AsyncTask thread; the other managers are called on
				// the current thread.
				ad.adManager = new VastAdManager();
				new LoadAdTask().execute(ad);
				break;
			case Ad.TYPE_MRAID:
				ad.adManager = new MraidAdManager();
				ad.adManager.requestAd(context, ad, this);
				break;
			case Ad.TYPE_EXTERNAL:
				ad.adManager = ExternalAdNetworks.getExternalAdManager(ad);
				if (ad.adManager == null) {
					ad.loadingStatus = Ad.ERROR;
					onAdUnavailable(ad);
				} else {
					ad.adManager.requestAd(context, ad, this);
				}
				break;
			case Ad.TYPE_WEBVIEW:
				ad.adManager = new WebViewAdManager();
				ad.adManager.requestAd(context, ad, this);
				break;
			default:
				ad.loadingStatus = Ad.ERROR;
				onAdUnavailable(ad);
				break;
			}
		} catch (Exception e) {
			SdkLog.e(TAG, "Unexpected error: " + e);
			ad.loadingStatus = Ad.ERROR;
			onAdUnavailable(ad);
		}
	}

	/**
	 * Runs only after selection, preloading end-screen and background pages whose URLs are
	 * non-null and valid.
	 */
	private void preloadAdditionalWebViewsIfAny(Ad ad) {
		if (ad.hasEndWebView()) {
			if ((ad.vast.endScreenUrl != null) && URLUtil.isValidUrl(ad.vast.endScreenUrl)) {
				preloadWebView(ad.vast.endScreenUrl);
			}
		}
		
		if (ad.hasBackgroundWebViews()) {
			if ((ad.vast.topScreenUrl != null) && URLUtil.isValidUrl(ad.vast.topScreenUrl)) {
				preloadWebView(ad.vast.topScreenUrl);
			}
			if ((ad.vast.bottomWebviewUrl != null) && URLUtil.isValidUrl(ad.vast.bottomWebviewUrl)) {
				preloadWebView(ad.vast.bottomWebviewUrl);
			}			
		}
	}

	/**
	 * The WebView is not stored; it only loads the page.
	 */
	private void preloadWebView(String url) {
		WebView webView = new WebView(context);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	/**
	 * Runs requestAd off the main thread; the outcome still arrives through this loader's
	 * callbacks.
	 */
	class LoadAdTask extends AsyncTask<Ad, Void, Void> {

		@Override
		protected Void doInBackground(Ad... params) {
			Ad ad = params[0];
			ad.adManager.requestAd(context, ad, AdLoader.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
}
