package com.talbezo.library.utils;

public class Constants {
	/**
	 * Test ads mode, set by Talbezo.setTestAdsModeEnable.
	 */
	public static boolean DEBUG = false;

	/**
	 * Config served in test ads mode, on the same ad server as the real one.
	 */
	public static final String DEBUG_CONFIG_BASE_URL = "http://cpm1.adnetwork.example/tracking/ads_display_test.php";

	/**
	 * Used when the config gives no global alert text.
	 */
	public static final String DEFAULT_ALERT_TEXT = "Are you sure you want to skip this ad?";
}
