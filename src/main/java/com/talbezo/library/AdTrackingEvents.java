/*
 * Defines the integer event codes that AdTracker sends as the "n" parameter of the internal
 * tracking URL and uses to choose VAST tracker lists. It also maps each code to a readable label
 * for log lines.
 */
package com.talbezo.library;

public class AdTrackingEvents {
	/**
	 * These numbers are sent to the server as-is, so changing a value changes what the server
	 * records for that event.
	 */
	public static final int CALLED = 1;
	public static final int LOADED = 2;
	public static final int NOT_FOUND = 3;
	public static final int ERROR = 4;
	public static final int TIMEOUT = 5;
	public static final int OTHER_AD_ALREADY_LOADED = 6;
	public static final int STARTED = 7;
	public static final int CLICKED = 8;
	public static final int CLOSED = 9;
	public static final int COMPLETED = 10;
	public static final int FIRST_QUARTILE = 11;
	public static final int MIDPOINT = 12;
	public static final int THIRD_QUARTILE = 13;
	public static final int PAUSE = 14;
	public static final int RESUME = 15;

	/**
	 * Any code outside 1–15, including 0 and negative values, returns "Unknown".
	 */
	public static String eventToString(int event) {
		String str = "Unknown";
		switch (event) {
			case CALLED:
				str = "Called";
				break;
			case LOADED:
				str = "Loaded";
				break;
			case NOT_FOUND:
				str = "Not found";
				break;
			case ERROR:
				str = "Error";
				break;
			case TIMEOUT:
				str = "Timeout";
				break;
			case OTHER_AD_ALREADY_LOADED:
				str = "Other ad already loaded";
				break;
			case STARTED:
				str = "Started";
				break;
			case CLICKED:
				str = "Clicked";
				break;
			case CLOSED:
				str = "Closed";
				break;
			case COMPLETED:
				str = "Completed";
				break;
			case FIRST_QUARTILE:
				str = "First Quartile";
				break;
			case MIDPOINT:
				str = "Midpoint";
				break;
			case THIRD_QUARTILE:
				str = "Third Quartile";
				break;
			case PAUSE:
				str = "Pause";
				break;
			case RESUME:
				str = "Resume";
				break;
			default:
				break;
		}
		return str;
	}

}
