package com.talbezo.library.utils;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

/**
 * Publisher id and device infos sent with the config request.
 */
public class UserInfos {

	/**
	 * A new map on each call; p_os_version and p_lang are never null ("" when unknown).
	 */
	public static HashMap<String, String> getInfos(Context context, String publisherId) {
		HashMap<String, String> infos = new HashMap<String, String>();
		// The publisher id goes in as given, null included; only the Build and Locale values pass
		// through orEmpty.
		infos.put("p_publisherid", publisherId);
		infos.put("p_os_version", orEmpty(Build.VERSION.RELEASE));
		infos.put("p_lang", orEmpty(Locale.getDefault().getLanguage()));
		infos.put("p_model", orEmpty(Build.MODEL));
		infos.put("p_manufacturer", orEmpty(Build.MANUFACTURER));
		// Needs a non-null context; p_app is never replaced by "".
		infos.put("p_app", context.getPackageName());
		return infos;
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
