/*
 * Drives one ad request end to end on the Robolectric host, choosing the direct activity path or
 * the Unity bridge path from system properties. Each path requests an ad and pumps the host until
 * it loads or is reported unavailable. It then acts out the user's part in showAd and pumps again
 * until the close is reported. showAd branches on the loaded ad: it taps Close, closes through the
 * MRAID bridge, replays a page's finishing calls, or plays the video to its end or to the skip
 * point.
 */
package com.talbezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import com.talbezo.library.Ad;
import com.talbezo.library.AdActivity;
import com.talbezo.library.Talbezo;
import com.talbezo.library.mraid.MRAIDView;
import com.talbezo.library.vast.vpaid.VpaidWebViewInterface;
import com.talbezo.library.webview.WebViewInterface;
import com.unity3d.player.UnityPlayer;

import fr.talletro.UnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app under Robolectric, the host. System properties: example.publisher (the
 * publisher id), example.unity=true (the Unity bridge, with example.user, example.tracking,
 * example.gender, example.age and example.target), example.skip=true (skip, or use the close
 * control, instead of watching to the end), example.testAds=true (test ads mode).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
	/**
	 * Milliseconds each wait may pump the host; a timed-out wait returns false, which is ignored
	 * here, so the test carries on.
	 */
	private static final long TIMEOUT = 30000;
	private final boolean skip = Boolean.getBoolean("example.skip");

	@Test
	public void run() {
		String publisherId = System.getProperty("example.publisher", "publisher-1");
		Talbezo.setTestAdsModeEnable(Boolean.getBoolean("example.testAds"));
		if (Boolean.getBoolean("example.unity")) {
			runUnity(publisherId);
		} else {
			ExampleActivity activity = Host.launch(ExampleActivity.class);
			activity.requestAd(publisherId);
			// Waits on done as well as shown, so an unavailable ad also ends the wait; showAd then
			// finds no started AdActivity and returns.
			Host.runUntil(() -> activity.done || activity.shown, TIMEOUT);
			showAd(activity);
			Host.runUntil(() -> activity.done, TIMEOUT);
		}
		Talbezo.close();
		// Let the last tracking calls reach the server.
		Host.run(1000);
	}

	private void runUnity(String publisherId) {
		Activity activity = Host.launch(Activity.class);
		UnityPlayer.currentActivity = activity;
		UnityPlugin.setDebugLogsEnable(true);
		UnityPlugin.instance().requestAd(publisherId, System.getProperty("example.user", ""), System.getProperty("example.tracking", ""),
				System.getProperty("example.gender", ""), Integer.getInteger("example.age", -1), System.getProperty("example.target", ""));
		Host.runUntil(() -> UnityPlayer.messages.contains("adLoaded()") || UnityPlayer.messages.contains("adUnavailable()"), TIMEOUT);
		if (UnityPlayer.messages.contains("adLoaded()")) {
			UnityPlugin.instance().showAd();
			// Runs the main looper's pending work before the started AdActivity is looked for.
			shadowOf(Looper.getMainLooper()).idle();
			showAd(activity);
			Host.runUntil(() -> UnityPlayer.messages.contains("adClosed(true)") || UnityPlayer.messages.contains("adClosed(false)"), TIMEOUT);
		}
	}

	/**
	 * The host's part while the ad shows; ads of external networks show by themselves.
	 */
	private void showAd(Activity activity) {
		AdActivity adActivity = Host.launchAdActivity(activity);
		if (adActivity == null || adActivity.isFinishing()) {
			return;
		}
		Ad ad = Talbezo.currentInstance.loadedAd;
		// A video here is a native or Woobi ad whose valid media URL is of native type, played by
		// AdActivity's VideoView; other ads show a page.
		boolean video = (ad.adType == Ad.TYPE_NATIVE || ad.adType == Ad.TYPE_WOOBI) && ad.vast.getValidMediaUrl().getType() == Ad.TYPE_NATIVE;
		WebView webView = Host.find(adActivity.getWindow().getDecorView(), WebView.class);
		// With skip, ads that are not video leave through the Close control; video ads skip
		// through the Skip control and its dialog below.
		if (skip && !video) {
			Host.button(adActivity, "Close").performClick();
		} else if (ad.adType == Ad.TYPE_MRAID) {
			((MRAIDView.MRAIDBridge) shadowOf(webView).getJavascriptInterface(MRAIDView.BRIDGE_NAME)).close(true, "watched");
		} else if (!video) {
			WebViewInterface page = (WebViewInterface) shadowOf(webView).getJavascriptInterface("Android");
			if (page instanceof VpaidWebViewInterface) {
				// The VPAID page's events, as its creative plays to the end.
				for (String event : new String[] {"AdVideoStart", "AdVideoFirstQuartile", "AdVideoMidpoint", "AdVideoThirdQuartile", "AdVideoComplete"}) {
					((VpaidWebViewInterface) page).javaHandleEvent(event, new String[0]);
				}
			}
			page.adFinished();
		} else {
			// Reports positions up to 30 or 100 percent of a 10-second clip; skipping needs the
			// Skip button, which AdActivity shows only once progress reaches the skip offset.
			VideoView videoView = Host.playVideo(adActivity, skip ? 30 : 100);
			if (skip) {
				Host.skip(adActivity, true);
			} else {
				Host.endVideo(videoView);
			}
			// A Close button exists only when AdActivity has switched to an end screen after the
			// skip or the end; otherwise the ad has already closed.
			if (Host.button(adActivity, "Close") != null) {
				Host.button(adActivity, "Close").performClick();
			}
		}
	}
}
