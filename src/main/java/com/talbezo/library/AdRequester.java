/*
 * Builds the ad-server URL from device information and request properties, downloads the XML
 * config off the main thread, and parses it into ads. Each parsed ad receives the request id, the
 * properties and skip texts chosen for the device language. The list, or null after any failure,
 * is then passed to AdLoader.processAds from onPostExecute. Debug builds fetch a fixed URL without
 * parameters.
 */
package com.talbezo.library;

import android.content.Context;
import android.os.AsyncTask;

import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.UserInfos;
import com.talbezo.library.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

public class AdRequester {

	private Context context = null;
	/**
	 * Set by sendRequest before the task starts, then read by both the background work and
	 * onPostExecute.
	 */
	private AdRequest adRequest = null;

	private static String TAG = "AdRequester";

	private AdRequester(Context context) {
		this.context = context;
	}

	public static void sendRequest(Context context, AdRequest adRequest) {
		new AdRequester(context).sendRequest(adRequest);
	}

	public void sendRequest(AdRequest adRequest) {
		this.adRequest = adRequest;
		new RequestTask().execute();
	}

	/**
	 * Starts from UserInfos values plus fixed flags and adds optional properties only when set;
	 * example: targetAge -1 is omitted, 25 adds p_age=25. A null adProperties throws here, which
	 * doInBackground catches, leaving ads null.
	 */
	private String getConfigUrlWithParams() {
		String url = "http://cpm1.adnetwork.example/tracking/ads_display.php";
		
		HashMap<String, String> params = UserInfos.getInfos(context, adRequest.publisherId);
		params.put("nodiv", "1");
		params.put("export", "8");
		
		// ref repeats p_os_version only when UserInfos supplied it.
		if (params.containsKey("p_os_version")) {
			params.put("ref", params.get("p_os_version"));
		}
		
		// adding params from adRequest
		if (adRequest.adProperties.userId != null) {
			params.put("p_userid", adRequest.adProperties.userId);
		}
		// Empty tracking ids are left out as well as null ones.
		if ((adRequest.adProperties.trackingId != null) && !adRequest.adProperties.trackingId.isEmpty()) {
			params.put("p_trackingid", adRequest.adProperties.trackingId);
		}
		if (adRequest.adProperties.targetGender != null) {
			params.put("p_gender", adRequest.adProperties.targetGender);
		}
		if (adRequest.adProperties.targetAge > -1) {
			params.put("p_age", "" + adRequest.adProperties.targetAge);
		}
		if (adRequest.adProperties.target != null) {
			params.put("p_target", adRequest.adProperties.target);
		}
		// Both coordinates must be nonzero: lat 0 with lng 5 sends neither.
		if ((adRequest.userLat != 0) && (adRequest.userLng != 0)) {
			params.put("p_lat", "" + adRequest.userLat);
			params.put("p_lng", "" + adRequest.userLng);
		}
		if (adRequest.adProperties.deviceId != null) {
			params.put("p_idfa", adRequest.adProperties.deviceId);
		}

		String urlParams = Utils.encodeAsUrlParams(params);
		// The query is appended only when encoding produced text, so a bare trailing "?" never
		// appears.
		if (urlParams.length() > 0) {
			url += "?" + urlParams;
		}
		return url;
	}

	/**
	 * Returns the body only for status 200; any other status or exception is logged and gives
	 * null. Both connect and read time out after 10 seconds, and keep-alive is switched off
	 * process-wide.
	 */
	private String downloadConfig(String urlString) {
		String result = null;
		try {
			System.setProperty("http.keepAlive", "false");

			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet getRequest = new HttpGet(urlString);

			getRequest.setHeader("User-Agent", System.getProperty("http.agent"));

			HttpResponse response = client.execute(getRequest);
			int responseCode = response.getStatusLine().getStatusCode();

			if (responseCode != HttpStatus.SC_OK) {
				throw new IOException("Server Error. Response code:" + responseCode);
			}

			result = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			SdkLog.e(TAG, "IOException retrieving config file from url " + urlString, e);
		} catch (Exception e) {
			SdkLog.e(TAG, "Error retrieving config file from url " + urlString, e);
		}

		return result;
	}

	class RequestTask extends AsyncTask<Void, Void, ArrayList<Ad>> {

		@Override
		protected ArrayList<Ad> doInBackground(Void... params) {
			ArrayList<Ad> ads = null;
			try {
				String xmlData;
				// Constants.DEBUG picks the fixed debug URL.
				if (Constants.DEBUG) {
					xmlData = downloadConfig(Constants.DEBUG_CONFIG_BASE_URL);
				} else {
					xmlData = downloadConfig(getConfigUrlWithParams());
				}
				AdConfigParser parser = new AdConfigParser();
				
				// A null download leaves ads null, which AdLoader reports as no ad available.
				if (xmlData != null) {
					try {
						ads = parser.parse(xmlData);
						if (ads == null) {
							SdkLog.e(TAG, "Error while parsing talbezo xml config file");
						} else if (ads.size() == 0) {
							SdkLog.e(TAG, "No ad in talbezo xml config file");
						} else {
							// The language is looked up once per response, not per ad.
							String lang = UserInfos.getInfos(context, adRequest.publisherId).get("p_lang");
							for (Ad ad : ads) {
								ad.requestId = adRequest.id;
								ad.properties = adRequest.adProperties;
																
								// Each text starts from the language-neutral entry and is replaced
								// per map where a device-language entry exists; example: lang "fr"
								// with only skipAlertMap holding "fr" changes just skipAlert.
								ad.skipAlert = ad.skipAlertMap.get("");
								ad.skipValidate = ad.skipValidateMap.get("");
								ad.skipCancel = ad.skipCancelMap.get("");

								if (!lang.equals("")) {									
									if (ad.skipAlertMap.containsKey(lang)) {
										ad.skipAlert = ad.skipAlertMap.get(lang);
									}
									if (ad.skipValidateMap.containsKey(lang)) {
										ad.skipValidate = ad.skipValidateMap.get(lang);
									}
									if (ad.skipCancelMap.containsKey(lang)) {
										ad.skipCancel = ad.skipCancelMap.get(lang);
									}
								}
							}
						}
					} catch (XmlPullParserException e) {
						SdkLog.e(TAG, "Error while parsing talbezo xml config file. " + e);
					} catch (IOException e) {
						SdkLog.e(TAG, "IOException while parsing talbezo xml config file. " + e);
					} catch (Exception e) {
						SdkLog.e(TAG, "Exception while parsing talbezo xml config file. ");
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				SdkLog.e(TAG, "Unexpected error: " + e);
			}
			return ads;
		}

		@Override
		protected void onPostExecute(ArrayList<Ad> ads) {
			// onPostExecute runs on the main thread, so loading starts there; a null list is
			// passed unchanged.
			AdLoader.processAds(context, ads, adRequest.id);
		}
	}
}
