/*
 * Reports ad events to the ad server and to the ad's VAST trackers by firing plain HTTP GET
 * requests in the background. The public track methods check the ad, log the event and hand lists
 * of URLs to CallTrackingUrlsAsync. Internal event and incentive-complete URLs are built from the
 * ad's ids. VAST URLs are looked up per event in the ad's vast object. Requests are
 * fire-and-forget: no result reaches the caller, and failures are only logged.
 */
package com.talbezo.library;

import android.os.AsyncTask;

import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdTracker {
	private static final String TAG = "AdTracker";

	/**
	 * Each half checks its own guard, so an ad with no linkbanId can still fire its VAST trackers,
	 * and an ad with no vast object can still send the internal event.
	 */
	public static void trackInternalAndVast(Ad ad, int event) {
		trackInternalOnly(ad, event);
		trackVastOnly(ad, event);
	}

	public static void trackInternalOnly(Ad ad, int event) {
		if (ad != null && ad.linkbanId != null) {
			SdkLog.d(TAG, "Tracking INTERNAL event " + AdTrackingEvents.eventToString(event) + " for ad of type " + ad.adTypeString());
			// The task takes a list of URLs, so the single internal URL is wrapped in a
			// one-element list.
			ArrayList<String> wrapperArray = new ArrayList<String>();
			wrapperArray.add(buildTalbezoTrackingUrl(ad, event));
			new CallTrackingUrlsAsync().execute(wrapperArray);
		}
	}

	public static void trackVastOnly(Ad ad, int event) {
		if (ad != null && ad.vast != null) {
			SdkLog.d(TAG, "Tracking VAST event " + AdTrackingEvents.eventToString(event) + " for ad of type " + ad.adTypeString());
			callVastTrackingUrls(ad, event);
		}
	}

	public static void trackIncentiveCompleted(Ad ad) {
		if (ad != null && ad.linkbanId != null && ad.isIncentive) {
			SdkLog.d(TAG, "Tracking event INCENTIVE COMPLETE for ad of type " + ad.adTypeString());
			ArrayList<String> wrapperArray = new ArrayList<String>();
			wrapperArray.add(buildIncentiveCompleteTrackingUrl(ad));
			new CallTrackingUrlsAsync().execute(wrapperArray);
		}
	}

	/**
	 * Values are joined without URL encoding. For example, linkbanId "42", adType 1, statsId "s"
	 * and event STARTED (7) give "...pix.php?t=5&p1=42&p2=1&p3=s&n=7".
	 */
	private static String buildTalbezoTrackingUrl(Ad ad, int event) {
		String url = "http://cpm1.adserver.example/tracking/pix.php";

		// Tracking method
		url += "?t=5";
		// linkbanId
		url += "&p1=" + ad.linkbanId;
		// ad type
		url += "&p2=" + ad.adType;
		// statsId
		url += "&p3=" + ad.statsId;
		// event id
		url += "&n=" + event;

		return url;
	}

	private static String buildIncentiveCompleteTrackingUrl(Ad ad) {
		String url = "http://cpm1.adserver.example/tracking/mobile/s2s.php";

		// linkbanId
		url += "?idlinkbanconf=" + ad.linkbanId;
		// ad type
		url += "&modeid=" + ad.adType;
		// statsId
		url += "&statsid=" + ad.statsId;
		// timestamp
		long timeStamp = System.currentTimeMillis();
		url += "&timestamp=" + timeStamp;
		// userId
		try {
			// A null userId is sent as an empty value. If encoding throws, the userid parameter is
			// left out and the URL is still sent.
			url += "&userid=" + URLEncoder.encode(ad.properties.userId != null ? ad.properties.userId : "", "utf-8");
		} catch (UnsupportedEncodingException e) {
			SdkLog.e(TAG, "Problem encoding incentive url param: " + ad.properties.userId);
			e.printStackTrace();
		}
		// trackingId, if is present in properties
		if (ad.properties.trackingId != null &&
			ad.properties.trackingId.length() > 0) {
			try {
				url += "&tracker=" + URLEncoder.encode(ad.properties.trackingId, "utf-8");
			} catch (UnsupportedEncodingException e) {
				SdkLog.e(TAG,"Problem encoding incentive url param: " + ad.properties.trackingId);
				e.printStackTrace();
			}
		}
		// amount
		if (ad.amount != null) {
			url += "&amount=" + ad.amount;
		}

		url += "&hash=" + makeIncentiveHash(ad, timeStamp);

		return url;
	}

	/**
	 * Builds the MD5 input by concatenating linkbanId, the encoded userId, the encoded trackingId
	 * when non-null, the timestamp and a fixed salt. For example, "42" with userId "a b" (encoded
	 * "a+b"), an empty trackingId and timestamp 1000 gives "42a+b1000" followed by the salt. Any
	 * change here must keep the same order and encoding as the URL built above.
	 */
	private static String makeIncentiveHash(Ad ad, long timeStamp) {
		String hash = "";

		// linkbanId
		hash += ad.linkbanId;
		// userId
		try {
			hash += URLEncoder.encode(ad.properties.userId != null ? ad.properties.userId : "", "utf-8");
			// trackingId, if is present in properties
			if (ad.properties.trackingId != null) {
				hash += URLEncoder.encode(ad.properties.trackingId, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			SdkLog.e(TAG,"Problem encoding incentive url param: " + ad.properties.trackingId);
			e.printStackTrace();
		}
		// timestamp
		hash += timeStamp;
		// secret salt
		hash += "<INCENTIVE_HASH_SALT>";

		return Utils.md5(hash);
	}

	/**
	 * Only playback events have a VAST list. Events such as LOADED or ERROR fall to default and
	 * send nothing. A null list for a mapped event is skipped.
	 */
	private static void callVastTrackingUrls(Ad ad, int event) {
		switch (event) {
			case AdTrackingEvents.STARTED:
				if (ad.vast.startTrackerUrls != null) {
					// STARTED fires two independent tasks, one for the start trackers and one for
					// the impression trackers.
					new CallTrackingUrlsAsync().execute(ad.vast.startTrackerUrls);
				}
				if (ad.vast.impressionTrackerUrls != null) {
					new CallTrackingUrlsAsync().execute(ad.vast.impressionTrackerUrls);
				}
				break;
			case AdTrackingEvents.CLICKED:
				if (ad.vast.clickTrackingUrls != null) {
					new CallTrackingUrlsAsync().execute(ad.vast.clickTrackingUrls);
				}
				break;
			case AdTrackingEvents.FIRST_QUARTILE:
				if (ad.vast.firstQuartileTrackerUrls != null) {
					new CallTrackingUrlsAsync().execute(ad.vast.firstQuartileTrackerUrls);
				}
				break;
			case AdTrackingEvents.MIDPOINT:
				if (ad.vast.midpointTrackerUrls != null) {
					new CallTrackingUrlsAsync().execute(ad.vast.midpointTrackerUrls);
				}
				break;
			case AdTrackingEvents.THIRD_QUARTILE:
				if (ad.vast.thirdQuartileTrackerUrls != null) {
					new CallTrackingUrlsAsync().execute(ad.vast.thirdQuartileTrackerUrls);
				}
				break;
			case AdTrackingEvents.PAUSE:
				if (ad.vast.pauseTrackerUrls != null) {
					new CallTrackingUrlsAsync().execute(ad.vast.pauseTrackerUrls);
				}
				break;
			case AdTrackingEvents.RESUME:
				if (ad.vast.resumeTrackerUrls != null) {
					new CallTrackingUrlsAsync().execute(ad.vast.resumeTrackerUrls);
				}
				break;
			case AdTrackingEvents.CLOSED:
				if (ad.vast.closeTrackerUrls != null) {
					new CallTrackingUrlsAsync().execute(ad.vast.closeTrackerUrls);
				}
				break;
			case AdTrackingEvents.COMPLETED:
				if (ad.vast.completeTrackerUrls != null) {
					new CallTrackingUrlsAsync().execute(ad.vast.completeTrackerUrls);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only the first list passed to execute is read. Each URL gets its own client and request, in
	 * list order.
	 */
	static class CallTrackingUrlsAsync extends AsyncTask<List<String>, Void, Void> {
		protected Void doInBackground(List<String>... listStringArray) {
			List<String> urls = listStringArray[0];
			for (String url : urls) {
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet getRequest = new HttpGet(url);
					// Sends the platform's default HTTP agent string as the User-Agent.
					getRequest.setHeader("User-Agent", System.getProperty("http.agent"));
					HttpResponse response = client.execute(getRequest);

					final int statusCode = response.getStatusLine().getStatusCode();
					// Any non-200 status counts as a failure here.
					if (statusCode != HttpStatus.SC_OK) {
						throw new IOException("Server Error. Response code:" + statusCode);
					}
				} catch (Exception e) {
					SdkLog.w(TAG, "Error while calling tracking url: " + url + " - " + e);
				}
			}
			return null;
		}
	}
}
