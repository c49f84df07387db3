package com.talbezo.library.vast;

import com.talbezo.library.Ad;

/**
 * A media file of a VAST: Ad.TYPE_NATIVE is a video file, Ad.TYPE_VPAID a VPAID JavaScript.
 */
public class MediaUrl {
	private String url;
	/**
	 * A video file until setType says otherwise.
	 */
	private int type = Ad.TYPE_NATIVE;

	public MediaUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
