package com.talbezo.library.vast;

import android.webkit.URLUtil;

import java.util.ArrayList;

/**
 * A parsed VAST, wrappers included: VastParser fills it, the trackers of every level of the chain
 * are kept together.
 */
public class Vast {
	/**
	 * Every list starts empty and is never null, so the parser can append the trackers of each
	 * level of the chain.
	 */
	public ArrayList<String> impressionTrackerUrls = new ArrayList<String>();
	public ArrayList<String> startTrackerUrls = new ArrayList<String>();
	public ArrayList<String> firstQuartileTrackerUrls = new ArrayList<String>();
	public ArrayList<String> midpointTrackerUrls = new ArrayList<String>();
	public ArrayList<String> thirdQuartileTrackerUrls = new ArrayList<String>();
	public ArrayList<String> completeTrackerUrls = new ArrayList<String>();
	public ArrayList<String> pauseTrackerUrls = new ArrayList<String>();
	public ArrayList<String> resumeTrackerUrls = new ArrayList<String>();
	public ArrayList<String> closeTrackerUrls = new ArrayList<String>();
	public ArrayList<String> clickTrackingUrls = new ArrayList<String>();
	public ArrayList<String> clickThroughUrls = new ArrayList<String>();
	public ArrayList<MediaUrl> mediaFileUrls = new ArrayList<MediaUrl>();

	/**
	 * Null until the parser sets it.
	 */
	public String duration = null;
	/**
	 * Percent of the video; 0 when the VAST gave none, -1 when it gave an absolute time.
	 */
	public int skipOffset = 0;
	public boolean showEndScreenWhenSkipped = false;

	public String endScreenData = null;
	public String endScreenUrl = null;
	public String topScreenData = null;
	public String topScreenUrl = null;
	public String bottomWebviewData = null;
	public String bottomWebviewUrl = null;

	public boolean isValid() {
		// Valid only with at least one media file whose URL passes URLUtil.isValidUrl.
		return getValidMediaUrl() != null;
	}

	/**
	 * The first media file with a valid URL, or null.
	 */
	public MediaUrl getValidMediaUrl() {
		// The order of mediaFileUrls decides which file is used; invalid URLs are skipped, not
		// reported.
		for (MediaUrl mediaUrl : mediaFileUrls) {
			if (URLUtil.isValidUrl(mediaUrl.getUrl())) {
				return mediaUrl;
			}
		}
		return null;
	}

	public String getValidMediaFileUrl() {
		MediaUrl mediaUrl = getValidMediaUrl();
		return mediaUrl == null ? null : mediaUrl.getUrl();
	}
}
