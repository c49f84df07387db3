/*
 * Tests ads shown in a WebView: plain webview pages, pages that report no ad, and VPAID pages. The
 * tests reach the page through the JavaScript interface registered as "Android" and call its
 * methods as the page script would. They read the last evaluated script to see what AdActivity
 * sends the page on show, pause and resume. The last two tests use VPaidWebViewHolder and
 * VpaidWebViewInterface on their own, with no request.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;
import android.webkit.WebView;

import com.talbezo.example.Host;
import com.talbezo.library.vast.vpaid.VPaidWebViewHolder;
import com.talbezo.library.vast.vpaid.VpaidEvent;
import com.talbezo.library.vast.vpaid.VpaidWebViewInterface;
import com.talbezo.library.vast.vpaid.VpaidWebViewListener;
import com.talbezo.library.webview.WebViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class WebPageAdTest extends AdTestCase {
	private static final String SERVER = "http://cpm1.adserver.example";
	private static final String WEBVIEW = mode("name=\"webview\" statsid=\"4\" timeout=\"1000\"", source("url", SERVER + "/pages/webview.html"));
	private static final String VPAID = mode("name=\"vast\"", source("url", SERVER + "/vast/vpaid.xml"));

	/**
	 * The WebView exists only once the ad is shown in the activity's window.
	 */
	private ShadowWebView page(AdActivity screen) {
		return shadowOf(Host.find(screen.getWindow().getDecorView(), WebView.class));
	}

	@Test
	public void webViewAdShowsUntilThePageFinishes() {
		request("", WEBVIEW);
		// 1500 is past the mode's timeout of 1000.
		Host.run(1500);
		AdActivity screen = show();
		Host.run(100);
		assertEquals(Arrays.asList("adLoaded", "adStarted"), callbacks);
		assertEquals("still loaded past the loading timeout", SERVER + "/pages/webview.html", page(screen).getLastLoadedUrl());

		((WebViewInterface) page(screen).getJavascriptInterface("Android")).adFinished();
		waitFor("adClosed");
		assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed true"), callbacks);
		assertTrue(waitForRequest("p2=3&p3=4&n=" + AdTrackingEvents.COMPLETED));

		callbacks.clear();
		request("", WEBVIEW);
		Host.button(show(), "Close").performClick();
		waitFor("adClosed");
		assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed false"), callbacks);
	}

	@Test
	public void pagesWithoutAnAdHandOverToTheNextMode() {
		AdServer.serve("/pages/noad.html", "<script>Android.noAd();</script>");
		AdServer.remove("/pages/missing.html");
		// The first page calls noAd and is tracked as NOT_FOUND. The second, at priority 2, is not
		// served and is tracked as ERROR, so no mode is left.
		request("", mode("name=\"webview\" statsid=\"1\"", source("url", SERVER + "/pages/noad.html"))
				+ mode("name=\"webview\" statsid=\"2\" priority=\"2\"", source("url", SERVER + "/pages/missing.html")));

		assertTrue(callbacks.get(0).startsWith("adUnavailable"));
		assertTrue(AdServer.requested("p2=3&p3=1&n=" + AdTrackingEvents.NOT_FOUND));
		assertTrue(AdServer.requested("p2=3&p3=2&n=" + AdTrackingEvents.ERROR));
	}

	@Test
	public void vpaidAdPlaysItsPageAndTracksItsEvents() {
		request("", VPAID);
		assertEquals(Arrays.asList("adLoaded"), callbacks);
		AdActivity screen = show();
		// Showing a VPAID ad starts it with playAd().
		assertEquals("playAd();", page(screen).getLastEvaluatedJavascript());
		VpaidWebViewInterface vpaid = (VpaidWebViewInterface) page(screen).getJavascriptInterface("Android");

		for (String event : new String[] {"AdVideoStart", "AdVideoFirstQuartile", "AdVideoMidpoint", "AdVideoThirdQuartile", "AdClickThru"}) {
			// Events are matched by exact name, and each quartile and AdClickThru maps to the
			// vast.php event checked after the close.
			vpaid.javaHandleEvent(event, new String[0]);
		}
		Host.run(100);
		// Pausing the activity sends pauseAd() and resuming sends resumeAd(). The page's AdPaused
		// is what is tracked as pause.
		new Instrumentation().callActivityOnPause(screen);
		assertEquals("pauseAd();", page(screen).getLastEvaluatedJavascript());
		vpaid.javaHandleEvent("AdPaused", new String[0]);
		new Instrumentation().callActivityOnResume(screen);
		assertEquals("resumeAd();", page(screen).getLastEvaluatedJavascript());
		vpaid.javaHandleEvent("AdVideoComplete", new String[0]);
		// AdVideoComplete followed by adFinished gives the completed close.
		vpaid.adFinished();
		waitFor("adClosed");

		assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed true"), callbacks);
		for (String event : new String[] {"firstQuartile", "midpoint", "thirdQuartile", "click", "pause"}) {
			assertTrue(event, waitForRequest("/tracking/vast.php?e=" + event));
		}

		callbacks.clear();
		request("", VPAID);
		screen = show();
		((VpaidWebViewInterface) page(screen).getJavascriptInterface("Android")).javaHandleEvent("AdUserClose", new String[0]);
		waitFor("adClosed");
		assertEquals(Arrays.asList("adLoaded", "adClosed false"), callbacks);
		assertTrue(waitForRequest("/tracking/vast.php?e=close"));
	}

	@Test
	public void vpaidAdWithoutItsScriptIsUnavailable() {
		// The VAST points at a script that is not served, so the preload fails and the ad is
		// unavailable.
		AdServer.serve("/vast/vpaid-missing.xml", Host.fetch(SERVER + "/vast/vpaid.xml").replace("vpaid.js", "missing.js"));
		AdServer.remove("/media/missing.js");
		request("", mode("name=\"vast\" preload=\"preloaded_only\"", source("url", SERVER + "/vast/vpaid-missing.xml")));
		assertTrue(callbacks.get(0).startsWith("adUnavailable"));
	}

	@Test
	public void aVpaidHolderWithoutManagerEndsItsPreload() throws Exception {
		VPaidWebViewHolder holder = new VPaidWebViewHolder(activity.getApplicationContext(), null, SERVER + "/media/vpaid.js");
		// Without an Activity no page is made, so the preload ends at once.
		assertFalse(Executors.newSingleThreadExecutor().submit(holder::preload).get(5, TimeUnit.SECONDS));
		holder.webViewAdUnavailable(true);
	}

	@Test
	public void vpaidEventsReachTheListenerByTheirExactName() {
		final List<String> events = new ArrayList<String>();
		VpaidWebViewInterface vpaid = new VpaidWebViewInterface(activity, new VpaidWebViewListener() {
			public void handleVpaidEvent(VpaidEvent event, String[] arguments) {
				events.add(event + ":" + event.adTrackingEvent + ":" + String.join(",", arguments));
			}

			public void webViewAdUnavailable(boolean webViewError) {
				events.add("noAd:" + webViewError);
			}

			public void webViewAdLoaded() {
				events.add("adReady");
			}

			public void webViewAdCompleted() {
				events.add("adFinished");
			}
		}, "http://s/ad.js");

		// Of these four events, "adpaused" differs from a known name only in case and gives no
		// entry, and AdStarted gives none either.
		vpaid.javaHandleEvent("AdRemainingTimeChange", new String[] {"12"});
		vpaid.javaHandleEvent("adpaused", new String[0]);
		vpaid.javaHandleEvent("AdStarted", new String[0]);
		vpaid.javaHandleEvent("AdPlaying", new String[0]);
		vpaid.adReady();
		vpaid.noAd();
		vpaid.adFinished();
		// Nothing reaches the listener until the main looper runs.
		assertTrue("delivered on the main thread", events.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();

		// Each entry is the event, its adTrackingEvent and the joined arguments, so
		// AdRemainingTimeChange keeps its 12.
		assertEquals(Arrays.asList("AdRemainingTimeChange:-1:12", "AdPlaying:15:", "adReady", "noAd:false", "adFinished"), events);
	}
}
