/*
 * Static helpers for the SDK: device id, network and location permission checks, URL query
 * building, an MD5 hex digest, incentive parameters and the screen orientation.
 * getChainedIncentiveParams builds its string through encodeAsUrlParams, so its order and encoding
 * follow that method.
 */
package com.talbezo.library.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.talbezo.library.Ad;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Utils {
	private static final String TAG = "Utils";

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service there is no network info, so the method reports no
		// network.
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean checkLocationPermissionGranted(Context context) {
		// Either the coarse or the fine location permission is enough.
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Joins the entries as key=value pairs separated by '&', values URL encoded; null values become empty.
	 */
	public static String encodeAsUrlParams(Map<String, String> params) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// A separator goes before every pair but the first. For example, {a=1, b="x y"} gives
			// "a=1&b=x+y", since URLEncoder turns a space into '+'.
			if (builder.length() > 0) {
				builder.append('&');
			}
			try {
				builder.append(URLEncoder.encode(param.getKey(), "utf-8")).append('=')
						.append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				SdkLog.e(TAG, "Problem encoding url param: " + param.getKey());
			}
		}
		return builder.toString();
	}

	/**
	 * Trims the text of an XML node; null stays null.
	 */
	public static String formatText(String text) {
		return text == null ? null : text.trim();
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0..255, so %02x writes exactly two
				// digits: -1 gives "ff" and 10 gives "0a". The 16 digest bytes give 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			SdkLog.e(TAG, "No MD5 algorithm", e);
		} catch (UnsupportedEncodingException e) {
			SdkLog.e(TAG, "No utf-8 encoding", e);
		}
		// Reached only when the digest could not be made, so callers get an empty string rather
		// than null.
		return "";
	}

	/**
	 * The incentive parameters of the ad (those of the incentive completion call) chained in one
	 * string, for networks that hand them back to the ad server.
	 */
	public static String getChainedIncentiveParams(Ad ad) {
		// LinkedHashMap keeps insertion order. With linkbanId "7", adType 4 and statsId "9", the
		// string starts "idlinkbanconf=7&modeid=4&statsid=9".
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("idlinkbanconf", ad.linkbanId);
		params.put("modeid", "" + ad.adType);
		params.put("statsid", ad.statsId);
		// Without properties the userid and tracker pairs are left out; a null value in present
		// properties becomes an empty value.
		if (ad.properties != null) {
			params.put("userid", ad.properties.userId);
			params.put("tracker", ad.properties.trackingId);
		}
		return encodeAsUrlParams(params);
	}

	/**
	 * The current orientation of the screen as an ActivityInfo.SCREEN_ORIENTATION_* value.
	 */
	public static int getScreenOrientation(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Taller than wide counts as portrait: rotation 0 or 270 gives PORTRAIT, and any other
		// rotation gives REVERSE_PORTRAIT.
		if (metrics.heightPixels > metrics.widthPixels) {
			return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270 ?
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		// Otherwise, including a square display, rotation 0 or 90 gives LANDSCAPE and any other
		// gives REVERSE_LANDSCAPE.
		return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	}
}
