/*
 * Covers the request path from the config fetch to the chosen ad. It checks what the config
 * request carries, which failures end in adUnavailable and with which message, how modes are
 * grouped by priority and method, and how the log switch and close() behave. Each test drives
 * Talbezo through the AdTestCase helpers, then reads the callbacks, talbezo.loadedAd and the URLs
 * that AdServer received. Tracking pixels may arrive after the callback, so they are awaited with
 * waitForRequest rather than checked once.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.talbezo.library.external.ExternalAdNetworks;
import com.talbezo.library.utils.SdkLog;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class RequestAdTest extends AdTestCase {
	/**
	 * In the tracking URLs below, the p3 value follows the mode's statsid, so p3=3 marks this VAST
	 * mode.
	 */
	private static final String VAST = "name=\"vast\" statsid=\"3\"";
	private static final String VAST_SOURCE = source("url", "http://cpm1.adserver.example/vast/inline.xml");
	private static final String WEBVIEW = mode("name=\"webview\" priority=\"2\"", source("url", "http://cpm1.adserver.example/pages/webview.html"));

	@Test
	public void requestAdSendsDeviceInfosAndLoadsTheServedConfig() {
		request("", mode(VAST, VAST_SOURCE));

		assertEquals(Arrays.asList("adLoaded"), callbacks);
		// The first request is the config fetch, and every listed device field must appear in it.
		String config = AdServer.requests.get(0);
		for (String param : new String[] {"/tracking/ads_display.php?", "p_publisherid=pub-1", "p_os_version=15", "p_lang=en", "p_userid=example-device-id", "p_idfa=example-device-id"}) {
			assertTrue(config, config.contains(param));
		}
		assertTrue(waitForRequest("/tracking/pix.php?t=5&p1=7&p2=1&p3=3&n=" + AdTrackingEvents.CALLED));
		assertTrue(waitForRequest("/tracking/pix.php?t=5&p1=7&p2=1&p3=3&n=" + AdTrackingEvents.LOADED));
	}

	@Test
	public void mistakesEndInAdUnavailable() {
		Talbezo.requestAd(activity, "", this);
		waitFor("adUnavailable");
		assertEquals("adUnavailable Invalid Talbezo publisher id.", callbacks.get(0));

		callbacks.clear();
		// The only mode is inactive, so nothing is left to load.
		request("", "<mode active=\"false\" name=\"vast\">" + VAST_SOURCE + "</mode>");
		assertTrue(callbacks.get(0).startsWith("adUnavailable"));

		callbacks.clear();
		// With no config served, the request falls through to the generic message.
		AdServer.remove("/tracking/ads_display.php");
		talbezo = Talbezo.requestAd(activity, "pub-1", this);
		waitFor("adUnavailable");
		assertEquals("adUnavailable Didn't get any ad from Talbezo, please check your logs for errors.", callbacks.get(0));

		callbacks.clear();
		// Clearing the active network yields the no-connection message.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Talbezo.requestAd(activity, "pub-1", this);
		waitFor("adUnavailable");
		assertEquals("adUnavailable Can't request Talbezo ad: no internet connection.", callbacks.get(0));
	}

	@Test
	public void batchesLoadByPriority() {
		// Different priorities: the first batch's ad is chosen, the next batch is never loaded.
		request("", WEBVIEW + mode(VAST + " priority=\"1\"", VAST_SOURCE));
		// The VAST mode has priority 1 and the webview priority 2, so only the VAST batch runs.
		// Its ad reads as TYPE_NATIVE, and the webview page is never fetched.
		assertEquals(Ad.TYPE_NATIVE, talbezo.loadedAd.adType);
		assertFalse(AdServer.requested("/pages/webview.html"));

		// A failed ad hands over to the next batch.
		callbacks.clear();
		AdServer.remove("/vast/missing.xml");
		// The missing VAST file fails and is tracked as ERROR, so the priority 2 webview loads
		// instead.
		request("", mode(VAST + " priority=\"1\"", source("url", "http://cpm1.adserver.example/vast/missing.xml")) + WEBVIEW);
		assertEquals(Ad.TYPE_WEBVIEW, talbezo.loadedAd.adType);
		assertTrue(waitForRequest("p2=1&p3=3&n=" + AdTrackingEvents.ERROR));

		// In a parallel batch an ad that loads first waits for the ads before it.
		callbacks.clear();
		request("", mode("name=\"webview\" method=\"parallel\"", source("url", "http://cpm1.adserver.example/pages/webview.html")) + mode(VAST + " method=\"parallel\"", VAST_SOURCE));
		// The webview is listed first, so it is chosen, and the VAST is tracked as
		// OTHER_AD_ALREADY_LOADED.
		assertEquals(Ad.TYPE_WEBVIEW, talbezo.loadedAd.adType);
		assertTrue(waitForRequest("p2=1&p3=3&n=" + AdTrackingEvents.OTHER_AD_ALREADY_LOADED));

		// Two ads of a parallel batch that report at once: the one after the chosen ad is closed.
		String parallel = mode("name=\"external\" network=\"vungle\" statsid=\"%d\" method=\"parallel\"", "<metadata>{\"idvungle\":\"vungle-app\"}</metadata>")
				+ mode("name=\"external\" network=\"unityads\" statsid=\"%d\" method=\"parallel\"", "<metadata>{\"idunity\":\"unity-game\"}</metadata>");
		// Statsids 1 and 2 go to this first request, and 3 and 4 to the second, so the tracking
		// URLs of the two rounds can be told apart.
		request("", String.format(parallel, 1, 2));
		// started, both networks have their ads at hand
		callbacks.clear();
		request("", String.format(parallel, 3, 4));
		assertEquals("3", talbezo.loadedAd.statsId);
		assertTrue(waitForRequest("p2=4&p3=4&n=" + AdTrackingEvents.OTHER_AD_ALREADY_LOADED));
	}

	@Test
	public void anAdWhoseManagerThrowsIsAnError() {
		Ad ad = new Ad();
		ad.adType = Ad.TYPE_EXTERNAL;
		ad.externalNetwork = ExternalAdNetworks.AD_COLONY;
		ad.adColonyId = "adcolony-app";
		ad.adColonyZoneId = "zone-1";
		ad.linkbanId = "7";
		// AdColony needs an Activity: the application's context makes its manager throw.
		AdLoader.processAds(activity.getApplicationContext(), new ArrayList<Ad>(Arrays.asList(ad)), 0);
		assertTrue(waitForRequest("p2=4&p3=1&n=" + AdTrackingEvents.ERROR));
	}

	@Test
	public void testAdsModeTakesTheDebugConfig() {
		Talbezo.setTestAdsModeEnable(true);
		talbezo = Talbezo.requestAd(activity, "pub-1", this);
		// Waiting for either outcome turns a failure into a wrong callback list rather than a
		// timeout.
		waitFor("adLoaded", "adUnavailable");

		assertEquals(Arrays.asList("adLoaded"), callbacks);
		// In test-ads mode, the config is fetched from the test endpoint.
		assertEquals("/tracking/ads_display_test.php", AdServer.requests.get(0));
	}

	@Test
	public void debugLogsSwitchTheLogLevel() {
		Talbezo.setDebugLogsEnable(true);
		SdkLog.d("Test", "debug line");
		SdkLog.makeText(activity, "debug toast", Toast.LENGTH_SHORT);
		Talbezo.setDebugLogsEnable(false);
		SdkLog.d("Test", "production line");
		SdkLog.makeText(activity, "production toast", Toast.LENGTH_SHORT);
		SdkLog.e("Test", "error line");

		// Debug lines and toasts pass only while debug logs are on, and errors are logged either
		// way. That leaves one toast and the log "D:debug line;E:error line;" under the tag
		// prefixed with "Talbezo ".
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("debug toast", ShadowToast.getTextOfLatestToast());
		StringBuilder logs = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Talbezo Test")) {
			logs.append(item.type == Log.ERROR ? "E:" : "D:").append(item.msg).append(';');
		}
		assertEquals("D:debug line;E:error line;", logs.toString());
	}

	@Test
	public void closeFreesTheLoadedAd() {
		// preloaded_only writes the video to a file before adLoaded, which the exists() check
		// confirms.
		request("", mode(VAST + " preload=\"preloaded_only\"", VAST_SOURCE));
		String cachedVideo = talbezo.loadedAd.cachedVideoFileName;
		assertTrue(activity.getFileStreamPath(cachedVideo).exists());

		// close() clears loadedAd and deletes the cached file, so the show() that follows starts
		// no activity.
		Talbezo.close();
		talbezo.show();

		assertNull(talbezo.loadedAd);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.getFileStreamPath(cachedVideo).exists());
	}
}
