/*
 * Request parameters; the id is the creation time in milliseconds and tags the resulting ads.
 */
package com.talbezo.library;

public class AdRequest {

	public long id = 0;
	public String publisherId = null;
	public TalbezoAdProperties adProperties = null;
	public double userLat = 0;
	public double userLng = 0;

	public AdRequest() {
		id = System.currentTimeMillis();
	}
}
