/*
 * Drives MRAID ads against the test ad server. Each test builds a mode with mraid(), requests it,
 * and then acts through the JavaScript bridge of the shown WebView. page() and bridge() look for
 * the first WebView under a root view, so the ad view must already be attached there. The tests
 * compare the recorded callbacks and, for a standalone interstitial, the calls that reach its
 * listeners.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talbezo.example.Host;
import com.talbezo.library.mraid.MRAIDInterstitial;
import com.talbezo.library.mraid.MRAIDInterstitialListener;
import com.talbezo.library.mraid.MRAIDNativeFeatureListener;
import com.talbezo.library.mraid.MRAIDView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MraidAdTest extends AdTestCase {
	/**
	 * Every '<' in the creative becomes &lt;, so the HTML travels as text inside the data source
	 * and is not read as config markup. The isad text follows the source inside the same mode.
	 */
	private static String mraid(String attributes, String creative, String isad) {
		return mode("name=\"mraid\" " + attributes, source("data", creative.replace("<", "&lt;")) + isad);
	}

	private static ShadowWebView page(android.view.View root) {
		return shadowOf(Host.find(root, WebView.class));
	}

	/**
	 * Calling the bridge's methods directly acts as the creative's script would.
	 */
	private static MRAIDView.MRAIDBridge bridge(android.view.View root) {
		return (MRAIDView.MRAIDBridge) page(root).getJavascriptInterface(MRAIDView.BRIDGE_NAME);
	}

	@Test
	public void mraidAdShowsUntilTheCreativeCloses() {
		request("", mraid("", "<p>creative</p>", ""));
		AdActivity screen = show();
		// On show, the page gets state, viewability and ready in one script, in that order.
		assertEquals("mraid.setState('default');mraid.setViewable(true);mraid.fire('ready');", page(screen.getWindow().getDecorView()).getLastEvaluatedJavascript());
		// Closing with true reports a completed view, which shows as "adClosed true".
		bridge(screen.getWindow().getDecorView()).close(true, "watched");
		waitFor("adClosed");
		assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed true"), callbacks);

		callbacks.clear();
		// This round uses a url source, and the native Close button gives adClosed false.
		request("", mode("name=\"mraid\"", source("url", "http://cpm1.adserver.example/mraid/creative.html")));
		Host.button(show(), "Close").performClick();
		waitFor("adClosed");
		assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed false"), callbacks);
	}

	@Test
	public void okAndNoAdExpressionsDecideTheLoad() {
		// Each row pairs an isad expression with the expected first callback. The creative
		// contains "creative" but not "empty", so okad "creative" loads and okad "empty" does not,
		// and noad gives the opposite result for the same texts.
		String[][] tries = {
				{"<isad type=\"okad\">creative</isad>", "adLoaded"},
				{"<isad type=\"okad\">empty</isad>", "adUnavailable"},
				{"<isad type=\"noad\">creative</isad>", "adUnavailable"},
				{"<isad type=\"noad\">empty</isad>", "adLoaded"}};
		for (String[] attempt : tries) {
			callbacks.clear();
			request("", mraid("", "<p>creative</p>", attempt[0]));
			// Only the prefix is compared because adUnavailable callbacks carry a message after
			// the name.
			assertTrue(attempt[0], callbacks.get(0).startsWith(attempt[1]));
		}
	}

	@Test
	public void customLoadingCallbacksWaitForTheCreative() {
		String custom = "custom_loading_callbacks=\"true\" timeout=\"1000\"";
		request("", mraid(custom, "<script>mraid.loaded('data');</script>", ""));
		assertEquals(Arrays.asList("adLoaded"), callbacks);

		// The first creative declines through mraid.noAd() and is tracked as NOT_FOUND. The second
		// never reports and runs into the 1000 timeout, which is tracked as TIMEOUT.
		for (String creative : new String[] {"<script>mraid.noAd();</script>", "<p>loaded page, no call</p>"}) {
			callbacks.clear();
			request("", mraid(custom, creative, ""));
			assertTrue(creative, callbacks.get(0).startsWith("adUnavailable"));
		}
		assertTrue(AdServer.requested("p2=2&p3=1&n=" + AdTrackingEvents.NOT_FOUND));
		assertTrue(AdServer.requested("p2=2&p3=1&n=" + AdTrackingEvents.TIMEOUT));
	}

	@Test
	public void creativeCallsReachTheNativeFeatures() {
		final List<String> calls = new ArrayList<String>();
		MRAIDNativeFeatureListener features = new MRAIDNativeFeatureListener() {
			public void mraidNativeFeatureCallTel(String url) { calls.add("tel " + url); }
			public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) { calls.add("calendar " + eventJSON); }
			public void mraidNativeFeaturePlayVideo(String url) { calls.add("video " + url); }
			public void mraidNativeFeaturePlayVastVideo(String url) { calls.add("vast " + url); }
			public void mraidNativeFeatureOpenBrowser(String url) { calls.add("browser " + url); }
			public void mraidNativeFeatureSendSms(String url) { calls.add("sms " + url); }
			public void mraidNativeFeatureStorePicture(String url) { calls.add("picture " + url); }
		};
		MRAIDInterstitialListener interstitialListener = new MRAIDInterstitialListener() {
			public void mraidInterstitialShow(MRAIDInterstitial view) { calls.add("show"); }
			public void mraidInterstitialHide(MRAIDInterstitial view, boolean completed, String data) { calls.add("hide " + completed + " " + data); }
			public void mraidInterstitialLoaded(MRAIDInterstitial view, String data) { calls.add("loaded"); }
			public void mraidInterstitialNoAd(MRAIDInterstitial view) { calls.add("noAd"); }
		};
		Ad ad = new Ad();
		ad.mraid = "<p>creative</p>";
		// Builds the interstitial straight from an Ad with no config request, and "inlineVideo" is
		// the only feature it gets.
		MRAIDInterstitial interstitial = new MRAIDInterstitial(activity, "file:///android_asset/", ad, new String[] {"inlineVideo"},
				interstitialListener, features, null, false);
		Host.run(50);
		FrameLayout screen = new FrameLayout(activity);
		interstitial.show(screen);
		MRAIDView.MRAIDBridge bridge = bridge(screen);
		// open() is routed by scheme: tel: and sms: reach their own listener methods, and any
		// other URL goes to the browser.
		bridge.open("tel:0102");
		bridge.open("sms:0304");
		bridge.open("http://cpm1.adserver.example/pages/landing.html");
		bridge.playVideo("http://cpm1.adserver.example/media/video.mp4");
		bridge.createCalendarEvent("{\"description\":\"launch\"}");
		bridge.storePicture("http://cpm1.adserver.example/p.png");
		// The empty data string is why "hide false " ends with a space.
		bridge.close(false, "");
		Host.run(50);

		assertEquals(Arrays.asList("loaded", "show", "tel tel:0102", "sms sms:0304", "browser http://cpm1.adserver.example/pages/landing.html",
				"video http://cpm1.adserver.example/media/video.mp4", "calendar {\"description\":\"launch\"}",
				"picture http://cpm1.adserver.example/p.png", "hide false "), calls);
		String loaded = page(screen).getLastLoadDataWithBaseURL().data;
		// The loaded HTML carries the setup script with features and placement and ends with the
		// creative unchanged.
		assertTrue(loaded.contains("features=[\"inlineVideo\"]") && loaded.contains("placement='interstitial'") && loaded.endsWith("<p>creative</p>"));
	}
}
