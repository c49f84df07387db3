package com.talbezo.library.vast;

/**
 * A media file of a VAST: type 1 is a video file, 6 a VPAID JavaScript.
 */
public class MediaUrl {
	private String url;
	private int type = 1;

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
