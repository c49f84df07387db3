package com.talbezo.library.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * SDK logs: every level at the test level, warnings and errors only at the production level.
 */
public class SdkLog {
	private static final String PREFIX = "Talbezo ";
	/**
	 * Starts at the production level: debug logs and toasts stay off until setTestLogLevel.
	 */
	private static int logLevel = Log.WARN;

	public static void setTestLogLevel() {
		logLevel = Log.VERBOSE;
	}

	public static void setProductionLogLevel() {
		logLevel = Log.WARN;
	}

	public static void d(String tag, String msg) {
		if (logLevel <= Log.DEBUG) {
			Log.d(PREFIX + tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (logLevel <= Log.WARN) {
			Log.w(PREFIX + tag, msg);
		}
	}

	/**
	 * Errors are logged at every level, without checking logLevel.
	 */
	public static void e(String tag, String msg) {
		Log.e(PREFIX + tag, msg);
	}

	public static void e(String tag, String msg, Throwable throwable) {
		Log.e(PREFIX + tag, msg, throwable);
	}

	/**
	 * Debug toast, shown at the test level only.
	 */
	public static void makeText(Context context, String text, int duration) {
		// A null context skips the toast even at the test level.
		if (logLevel <= Log.DEBUG && context != null) {
			Toast.makeText(context, text, duration).show();
		}
	}
}
