/*
 * Loads a video ad from a VAST tag. It can first fetch a config file that sets the VAST URL, then
 * parses the VAST document. Depending on ad.preloadVideo, it either reports the ad loaded at once
 * or starts a background task that caches the media file or preloads a VPAID web view. The request
 * path, the timeout timer and the background task all share ad.loadingStatus, and each one reports
 * to the listener only while that status is still NOT_LOADED_YET, so whichever of load, error or
 * timeout comes first wins. finish cancels preloading, releases the web view, deletes the cached
 * file and drops the listener.
 */
package com.talbezo.library.vast;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.Cache;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.vast.vpaid.VPaidWebViewHolder;
import com.talbezo.library.woobi.WoobiConfigParser;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the state of a single ad request, since requestAd overwrites context, listener and ad on
 * each call.
 */
public class VastAdManager implements AdManager {
	private static final String TAG = "VastAdManager";

	private Context context = null;
	private AdLoadingListener listener = null;
	private Ad ad = null;

	private PreloadVideoTask preloadVideoTask = null;
	private VPaidWebViewHolder vpaidHolder; //Preloaded VPAID web view, if any
	/**
	 * Call the vast tag and prepare the vast ad for display. Ad will be notified
	 * of completion or failure using the AdLoadingListener.
	 */
	@Override
	public void requestAd(Context context, Ad ad, AdLoadingListener listener) {
		this.context = context;
		this.listener = listener;
		this.ad = ad;
		// The cache file name is fixed before any download, so the preload task writes to it and
		// finish or onCancelled delete the same file.
		this.ad.cachedVideoFileName = Cache.getFileName();
		
		//Start the timeout timer, which ends once it has run.
		final Timer timer = new Timer();
 		// Runs on the timer's own thread after ad.loadingTimeout milliseconds. Setting TIMEOUT
 		// makes later notifyAdLoaded and notifyError calls do nothing, because both check for
 		// NOT_LOADED_YET.
 		timer.schedule( new TimerTask(){
 			@Override public void run() { 
 				if (VastAdManager.this.ad.loadingStatus == Ad.NOT_LOADED_YET) {
 					VastAdManager.this.ad.loadingStatus = Ad.TIMEOUT;
 					VastAdManager.this.listener.onAdUnavailable(VastAdManager.this.ad);
 					SdkLog.d(TAG, "Vast ad's loading timed out after " + VastAdManager.this.ad.loadingTimeout +
 							" milliseconds."); 
 					VastAdManager.this.finish();
 				}
 				// Stops the timer thread whether or not the timeout took effect.
 				timer.cancel();
 			}
		}, ad.loadingTimeout);
						
		// Parsing the config file may replace the ad with the parser's result, so the VAST URL is
		// checked only after that step.
		if (ad.woobiConfigUrl != null) {
			getWoobiConfigFile();
			if (ad.vastUrl == null || !URLUtil.isValidUrl(ad.vastUrl)) {
				notifyError("Invalid Woobi config file.");
				return;
			}
		}
				
		if (ad.vastUrl != null ) {
			ad.vast =  new VastParser().getVast(ad.vastUrl);
			// The VAST document counts only if it yields a usable media URL, which later decides
			// between native caching and VPAID preloading.
			if (ad.vast != null && ad.vast.getValidMediaUrl() != null) {
				preloadVideoIfNeeded();
			} else {
				notifyError("Vast is invalid or empty.");
			}
		} else {
			notifyError("Invalid vast data.");
		}
	}
	
	@Override
	public void showAd() {
	}
	
	@Override
	public void finish() {
		if (this.isPreloadingVideo())
			this.cancelVideoPreloading();
		
		if (vpaidHolder != null) vpaidHolder.finish();
		this.deletePreloadedVideo();
		this.listener = null;
	}

	/**
	 * Notifies the ad manager the ad is ready to be presented
	 */
	public void notifyAdLoaded() {
		MediaUrl mediaUrl = ad.vast.getValidMediaUrl();
		// A loaded type 6 ad hands its preloaded web view and script interface to Talbezo under the
		// request id so display can reuse it.
		if (mediaUrl != null && mediaUrl.getType() == Ad.TYPE_VPAID
			&& vpaidHolder != null) {
			//preserve this web view for future use
			Talbezo.saveWebViewCurrentState(vpaidHolder.getWebView(), vpaidHolder.getJavascriptInterface(), ad.requestId);
		}
		// Guards against a second report, for example after the timer has already set TIMEOUT.
		if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
			ad.adManager = this;
			ad.loadingStatus = Ad.LOADED;
			listener.onAdLoaded(ad);
		}
	}
	
	/**
	 * Notifies the ad manager and the ad listener that an error occured
	 * @param msg a friendly error message
	 */
	public void notifyError(String msg) {
		SdkLog.e(TAG, msg);
		// The status choice is as follows. If the VAST parsed but has no valid media, the status
		// becomes UNAVAILABLE. If parsing returned null, or the failure came earlier, it becomes
		// ERROR.
		if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
			if (ad.vast != null && ad.vast.getValidMediaUrl() == null)
				ad.loadingStatus = Ad.UNAVAILABLE;
			else
				ad.loadingStatus = Ad.ERROR;
			
			listener.onAdUnavailable(ad);
			this.finish();
		}
	}
	
	private void preloadVideoIfNeeded() {
		// In "streaming_only" mode nothing is downloaded and the ad is reported loaded straight
		// away. Every other mode starts the task.
		if (ad.preloadVideo.equals("streaming_only")) {
			notifyAdLoaded();
		} else {
			preloadVideoTask = new PreloadVideoTask();
			preloadVideoTask.execute();
			
			/*
			In "preloaded_if_ready" mode a non-VPAID ad counts as loaded right
			away, while its video keeps caching in the background. Otherwise
			the ad is reported as loaded only once preloading is done.
			 */
			MediaUrl mediaUrl = ad.vast.getValidMediaUrl();
			if (ad.preloadVideo.equals("preloaded_if_ready")
					&& mediaUrl.getType() != Ad.TYPE_VPAID)   {
				notifyAdLoaded();
			}				
		}
	}
	
	public boolean isPreloadingVideo() {
		// Only a task in the RUNNING state counts, so finish skips cancelling one that never
		// started or has already completed.
		return (preloadVideoTask != null
			&& preloadVideoTask.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	public void cancelVideoPreloading() {
		if (preloadVideoTask != null) {
			try {
				// Passing true interrupts the worker thread. The copy loop also checks isCancelled
				// after every chunk it reads.
				preloadVideoTask.cancel(true);
			} catch (Exception e) {
				SdkLog.e(TAG, "Error interrupting video caching: " + e);
			}
		}
	}

	private void deletePreloadedVideo() {
		Cache.getInstance(context).clearAdFromCache(ad);
	}
	
	private void getWoobiConfigFile() {
		String xml = downloadWoobiConfig(ad.woobiConfigUrl);
		if (xml == null) {
			notifyError("Woobi config file is empty or inaccessible.");
		}
		
		try {
			// Parse failures are only logged and leave ad unchanged, so requestAd's vastUrl check
			// decides whether to go on.
			ad = WoobiConfigParser.getVast(ad, xml);
		} catch (XmlPullParserException e) {
			SdkLog.e(TAG, "Error while parsing Woobi xml config file. " + e);
		} catch (IOException e) {
			SdkLog.e(TAG, "IOException while parsing Woobi xml config file. " + e);
		} catch (Exception e) {
			SdkLog.e(TAG, "Exception while parsing Woobi xml config file. " + e);
		}
	}
	
	private String downloadWoobiConfig(String url) {
		String content = null;

		try {
			// This system property turns keep-alive off for the whole process, not only for this
			// request.
			System.setProperty("http.keepAlive", "false");
			HttpParams httpParameters = new BasicHttpParams();
			// A single 10,000 ms limit applies to both connecting and waiting for data.
			int timeout = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			
			HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", System.getProperty("http.agent"));
			

			HttpResponse response = httpClient.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			// A non-200 status is thrown and caught below, so the method returns null.
			if (responseCode != HttpStatus.SC_OK) {
				throw new IOException("Server Error. Response code:" + responseCode);
			} else {
				content = EntityUtils.toString(response.getEntity());
			}
		} catch (IOException e) {
			SdkLog.e(TAG, "IOException retrieving config file from url " + url, e);
		} catch (Exception e) {
			SdkLog.e(TAG, "Error retrieving config file from url " + url, e);
		}

		return content;
	}
	
	/**
	 * Does the preloading on a worker thread. doInBackground caches a native media file or builds
	 * the VPAID web view, and onPostExecute reports the result in "preloaded_only" mode.
	 */
	class PreloadVideoTask extends AsyncTask<Void, Void, Boolean> {
		private HttpURLConnection urlConnection;
		private InputStream input;
		private FileOutputStream output;
		/**
		 * Stays native until doInBackground reads the media type. onPostExecute relies on this
		 * value.
		 */
		private int type = Ad.TYPE_NATIVE;
		
		@Override
		protected Boolean doInBackground(Void... none) {
			if (!isCancelled()) {
				MediaUrl mediaUrl = ad.vast.getValidMediaUrl();
				type = mediaUrl.getType();
				switch (type) {
				case Ad.TYPE_NATIVE:
					try {
						URL url = new URL(ad.vast.getValidMediaFileUrl());
						urlConnection = (HttpURLConnection) url
								.openConnection();
						urlConnection.connect();
						input = new BufferedInputStream(url.openStream());
						output = context
								.openFileOutput(ad.cachedVideoFileName, Context.MODE_PRIVATE);
						// The file is copied in 1024-byte chunks. If cancellation breaks the loop,
						// true is still returned, but a cancelled task gets onCancelled instead of
						// onPostExecute.
						byte data[] = new byte[1024];
						int count;

						while ((count = input.read(data)) != -1) {
							if (isCancelled()) {
								SdkLog.d(TAG, "Canceling PreloadVideoTask");
								break;
							}

							output.write(data, 0, count);
						}

						return true;
					} catch (MalformedURLException e) {
						SdkLog.e(TAG,
								"Falformed URL caused error while caching the ad: "
										+ e);
						return false;
					} catch (Exception e) {
						SdkLog.e(TAG, "Error while caching the ad: " + e);
						return false;
					} finally {
						// Runs on every exit from the native branch, whether it succeeds, fails or
						// is cancelled.
						close();
					}

				case Ad.TYPE_VPAID:
					SdkLog.d(TAG, "Pre-loading vpaid webview");
					// Gives the holder this manager so the web view can call back into
					// notifyAdLoaded or notifyError.
					vpaidHolder = new VPaidWebViewHolder(context, VastAdManager.this, mediaUrl.getUrl());
					vpaidHolder.preload();					
					//Else nothing to do
				}
			}

			// Reached by the VPAID branch, by any other media type, or by a task that was
			// cancelled before it started. In each case videoFinishedCaching stays false.
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean downloaded) {
			if (downloaded) {
				ad.videoFinishedCaching = true;
			}
			// Only "preloaded_only" waits for this result to report load or failure; other modes
			// were already handled in preloadVideoIfNeeded, and type 6 is reported by its web view.
			if (ad.preloadVideo.equals("preloaded_only") && type != Ad.TYPE_VPAID) {
				if (downloaded) {
					notifyAdLoaded();
				} else {
					notifyError("Failed to preload ad in PRELOADED_VIDEO_ONLY mode.");
				}
			}
		}
		
		@Override
		protected void onCancelled(Boolean result) {
			//delete the cached video file that was canceled in middle of download
			Cache.getInstance(context).clearAdFromCache(ad);
		}
	
		/**
		 * Disconnects first, then flushes and closes the file and closes the input. An IOException
		 * here is only printed.
		 */
		protected void close() {
			if (urlConnection != null)
				urlConnection.disconnect();
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


}
