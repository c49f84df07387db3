/*
 * Names ad video files in the app's private files directory with a shared prefix and deletes them,
 * either every prefixed file at once or the one file recorded on an ad, through one instance per
 * application context.
 */
package com.talbezo.library.utils;

import android.content.Context;

import com.talbezo.library.Ad;

import java.io.File;
import java.util.UUID;

/**
 * Videos cached in the app's files, one file per ad.
 */
public class Cache {
	private static final String FILE_PREFIX = "talbezo_video_";
	private static Cache instance = null;

	private Context context;

	private Cache(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized Cache getInstance(Context context) {
		// The instance is rebuilt when called with a different application context, so its context
		// matches the caller's app.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new Cache(context);
		}
		return instance;
	}

	/**
	 * A new cache file name, to be opened with Context.openFileOutput.
	 */
	public static String getFileName() {
		return FILE_PREFIX + UUID.randomUUID();
	}

	public void clearCache() {
		// listFiles gives null when the directory can't be listed, and then nothing is deleted; a
		// failed delete is ignored.
		File[] files = context.getFilesDir().listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(FILE_PREFIX)) {
					file.delete();
				}
			}
		}
	}

	public void clearAdFromCache(Ad ad) {
		if (ad != null && ad.cachedVideoFileName != null) {
			context.deleteFile(ad.cachedVideoFileName);
		}
	}
}
