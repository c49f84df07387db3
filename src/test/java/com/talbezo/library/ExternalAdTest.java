/*
 * Tests external network modes in two ways. End to end, through AdTestCase's config and callbacks,
 * and directly on the network managers with an Outcomes listener. watchTwice loads, shows and
 * checks the tracking calls for each of six networks. Other tests cover dropped modes, the first
 * loading outcome, missing ids, an incentive ad without properties and completion reports from a
 * reused manager.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbezo.example.Host;
import com.talbezo.library.external.AdColonyAdManager;
import com.talbezo.library.external.FlurryAdManager;
import com.talbezo.library.external.InMobiAdManager;
import com.talbezo.library.external.UnityAdManager;
import com.talbezo.library.external.VidCoinAdManager;
import com.talbezo.library.external.VungleAdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ExternalAdTest extends AdTestCase {

	private static String external(String network, String metadata) {
		// statsid 9 is the value the tracking requests below must carry.
		return mode("name=\"external\" network=\"" + network + "\" statsid=\"9\"", "<metadata>" + metadata + "</metadata>");
	}

	/**
	 * Loads and shows an incentive ad of the network twice, after a session that ended with its ad
	 * not shown: each request reuses the manager.
	 */
	private void watchTwice(String network, String metadata, String amount) {
		// The first session loads an ad and closes without showing it, so the loop starts from a
		// manager left over by an unshown ad.
		request("<global><incentive/></global>", external(network, metadata));
		Talbezo.close();
		AdManager manager = null;
		for (int attempt = 0; attempt < 2; attempt++) {
			callbacks.clear();
			// The request log is cleared so that waitForRequest only sees this attempt.
			AdServer.requests.clear();
			request("<global><incentive/></global>", external(network, metadata));
			assertEquals(Arrays.asList("adLoaded"), callbacks);
			// On the second attempt the loaded ad must hold the very manager from the first.
			if (manager != null) {
				assertSame(manager, talbezo.loadedAd.adManager);
			}
			manager = talbezo.loadedAd.adManager;

			talbezo.show();
			waitFor("adClosed");
			assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed true"), callbacks);
			// The started event must carry the mode's statsid 9.
			assertTrue(waitForRequest("p2=4&p3=9&n=" + AdTrackingEvents.STARTED));
			// This prefix matches Utils.getChainedIncentiveParams for linkban 7, ad type 4 and
			// statsid 9.
			assertTrue(waitForRequest("/tracking/mobile/s2s.php?idlinkbanconf=7&modeid=4&statsid=9"));
			// When amount is null the searched text becomes "&amount=null&hash=", which must not
			// be requested; networks given "10" must send it.
			assertEquals(amount != null, AdServer.requested("&amount=" + amount + "&hash="));
		}
	}

	@Test
	public void vungleAd() {
		watchTwice("vungle", "{\"idvungle\":\"vungle-app\"}", null);
	}

	@Test
	public void flurryAd() {
		watchTwice("flurry", "{\"idflurry\":\"flurry-key\",\"flurry_ad_name\":\"interstitial\"}", null);
	}

	@Test
	public void unityAd() {
		watchTwice("unityads", "{\"idunity\":\"unity-game\"}", null);
	}

	@Test
	public void adColonyAd() {
		watchTwice("adcolony", "{\"idadcolony\":\"adcolony-app\",\"zone\":\"zone-1\"}", "10");
	}

	@Test
	public void inMobiAd() {
		watchTwice("inmobi", "{\"idinmobi\":\"inmobi-property\"}", null);
	}

	@Test
	public void vidCoinAd() {
		watchTwice("vidcoin", "{\"idvidcoin\":\"vidcoin-game\",\"placement\":\"placement-1\"}", "10");
	}

	@Test
	public void modesWithoutTheirMetadataOrNetworkAreDropped() {
		// Both modes are dropped: the first lacks its ad name and the second names an unknown
		// network. The single request is the config request.
		request("", external("flurry", "{\"idflurry\":\"flurry-key\"}") + external("chartboost", "{\"id\":\"c\"}"));
		assertTrue(callbacks.get(0).startsWith("adUnavailable"));
		assertEquals(1, AdServer.requests.size());
	}

	/**
	 * Records each loading outcome as "loaded" or the ad's status.
	 */
	private static class Outcomes implements AdManager.AdLoadingListener {
		final List<String> outcomes = new ArrayList<String>();

		public void onAdLoaded(Ad ad) {
			outcomes.add("loaded");
		}

		public void onAdUnavailable(Ad ad) {
			outcomes.add("status " + ad.loadingStatus);
		}
	}

	/**
	 * An incentive-free ad with properties and a 1000 ms loading timeout, for driving managers
	 * directly.
	 */
	private static Ad ad() {
		Ad ad = new Ad(1);
		ad.properties = new TalbezoAdProperties();
		ad.loadingTimeout = 1000;
		return ad;
	}

	@Test
	public void theFirstOutcomeWinsAndATimeoutIsOne() throws Exception {
		Ad ad = ad();
		ad.flurryId = "flurry-key";
		ad.flurryAdSpaceName = "interstitial";
		Outcomes listener = new Outcomes();
		new FlurryAdManager().requestAd(activity, ad, listener);
		// The SDK's fetch waits on the main thread while the loading time runs out.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one outcome is reported, status 3, even if the network answers later.
		assertEquals(Arrays.asList("status 3"), listener.outcomes);
	}

	@Test
	public void missingIdsGiveStatusFour() {
		// Every manager gets an ad without its own id. The two ids set still leave those two
		// managers without their zone or placement, so each of the six must report status 4.
		// finish releases each manager before the next.
		AdManager[] managers = {new VungleAdManager(), new FlurryAdManager(), new UnityAdManager(), new AdColonyAdManager(), new InMobiAdManager(), new VidCoinAdManager()};
		for (AdManager manager : managers) {
			Ad ad = ad();
			ad.adColonyId = "adcolony-app";
			ad.vidCoinId = "vidcoin-game";
			Outcomes listener = new Outcomes();
			manager.requestAd(activity, ad, listener);
			assertEquals(manager.getClass().getSimpleName(), Arrays.asList("status 4"), listener.outcomes);
			manager.finish();
		}
	}

	@Test
	public void vungleIncentiveAdPlaysWithoutProperties() {
		Ad ad = ad();
		// Incentive with null properties must still load and show without failing.
		ad.properties = null;
		ad.isIncentive = true;
		ad.vungleId = "vungle-app";
		Outcomes listener = new Outcomes();
		VungleAdManager manager = new VungleAdManager();
		manager.requestAd(activity, ad, listener);
		// Waits up to 5 s for the first outcome.
		Host.runUntil(() -> !listener.outcomes.isEmpty(), 5000);
		assertEquals(Arrays.asList("loaded"), listener.outcomes);
		manager.showAd();
	}

	@Test
	public void aReusedManagerReportsOnlyItsOwnAdsCompletion() {
		// For each network, a first round reports a completed video and a second round closes
		// without completion on the reused manager.
		String[][] networks = {{"flurry", "{\"idflurry\":\"flurry-key\",\"flurry_ad_name\":\"interstitial\"}"}, {"unityads", "{\"idunity\":\"unity-game\"}"}};
		for (String[] network : networks) {
			// The SDK reports a completed video, then closes the next ad before its video completed.
			for (boolean completed : new boolean[] {true, false}) {
				callbacks.clear();
				request("<global><incentive/></global>", external(network[0], network[1]));
				// The manager's callbacks are invoked directly, in the order the network would
				// call them.
				if (talbezo.loadedAd.adManager instanceof FlurryAdManager) {
					FlurryAdManager flurry = (FlurryAdManager) talbezo.loadedAd.adManager;
					if (completed) {
						flurry.onVideoCompleted(null);
					}
					flurry.onClose(null);
				} else {
					UnityAdManager unity = (UnityAdManager) talbezo.loadedAd.adManager;
					if (completed) {
						unity.onVideoCompleted("reward", false);
					}
					unity.onHide();
				}
				waitFor("adClosed");
				// The second round must report adClosed false, even though the same manager saw a
				// completion in the first round.
				assertEquals(network[0], Arrays.asList("adLoaded", "adClosed " + completed), callbacks);
			}
		}
	}
}
