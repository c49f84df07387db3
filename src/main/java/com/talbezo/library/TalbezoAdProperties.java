package com.talbezo.library;

import java.io.Serializable;

/**
 * Holds the targeting and identity values sent with an ad request, plus the key names used for
 * them. Talbezo fills in deviceId, and userId or location when they are missing.
 */
public class TalbezoAdProperties implements Serializable {
	public String targetGender = null;
	public int targetAge = -1;
	public String userId = null;
	/**
	 * The empty default means the incentive URL adds no tracker parameter.
	 */
	public String trackingId = "";
	public String target = null;
	/**
	 * These stay 0 unless Talbezo finds a nonzero network location.
	 */
	public double lat = 0;
	public double lng = 0;

	public String deviceId = null;

	public static final String KEY_PROPERTY_TARGET = "p_target";
	public static final String KEY_PROPERTY_LAT = "p_lat";
	public static final String KEY_PROPERTY_LNG = "p_lng";
	public static final String KEY_PROPERTY_GENDER = "p_gender";
	public static final String KEY_PROPERTY_AGE = "p_age";
	public static final String KEY_PROPERTY_USER_ID = "p_userid";
	public static final String KEY_UNIQUE_ID = "p_idfa";
	public static final String KEY_PROPERTY_TRACKING_ID = "p_trackingid";

	public TalbezoAdProperties() {}
}
