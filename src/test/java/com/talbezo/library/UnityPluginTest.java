/*
 * Checks that UnityPlugin passes the game's request arguments into the config query and reports
 * each SDK callback as a UnityPlayer message such as "adLoaded()". startGame serves one streaming
 * VAST config, clears the message list and sets UnityPlayer.currentActivity before any request.
 * closeGame closes the SDK and turns debug logs off, so no state carries into the next test.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talbezo.example.Host;
import com.unity3d.player.UnityPlayer;

import fr.talletro.UnityPlugin;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
	private Activity activity;

	@Before
	public void startGame() throws Exception {
		AdServer.start();
		AdServer.serve("/tracking/ads_display.php", "<talbezo idlinkban=\"7\"><modes><mode active=\"true\" name=\"vast\" preload=\"streaming_only\">"
				+ "<source type=\"url\">http://cpm1.adserver.example/vast/inline.xml</source></mode></modes></talbezo>");
		UnityPlayer.messages.clear();
		activity = Host.launch(Activity.class);
		UnityPlayer.currentActivity = activity;
	}

	@After
	public void closeGame() {
		Talbezo.close();
		UnityPlugin.setDebugLogsEnable(false);
	}

	private void requestAd(String publisherId, String userId, String gender) {
		UnityPlugin.instance().requestAd(publisherId, userId, "campaign-3", gender, 30, "sports");
		// Polls for up to 20000 until either outcome message appears.
		Host.runUntil(() -> UnityPlayer.messages.contains("adLoaded()") || UnityPlayer.messages.contains("adUnavailable()"), 20000);
	}

	@Test
	public void gameRequestsAndShowsAnAd() {
		UnityPlugin.setDebugLogsEnable(true);
		requestAd("pub-1", "user-7", "Male");
		UnityPlugin.instance().showAd();
		shadowOf(Looper.getMainLooper()).idle();
		// Opens the ad activity, plays the video to 100 and ends it, which gives the completed
		// close and the third message.
		Host.endVideo(Host.playVideo(Host.launchAdActivity(activity), 100));
		Host.runUntil(() -> UnityPlayer.messages.size() == 3, 5000);

		assertEquals(Arrays.asList("adLoaded()", "adStarted()", "adClosed(true)"), UnityPlayer.messages);
		assertTrue(ShadowToast.showedToast("Ad closed, completed = true"));
		String config = AdServer.requests.get(0);
		// "Male" arrives lowercased as p_gender=male, while the tracking id, age and target pass
		// through as given.
		for (String param : new String[] {"p_userid=user-7", "p_trackingid=campaign-3", "p_gender=male", "p_age=30", "p_target=sports"}) {
			assertTrue(config, config.contains(param));
		}
	}

	@Test
	public void emptyValuesFallBack() {
		// An empty publisher id ends in adUnavailable. After that, an empty user id falls back to
		// the device id, and a lower-case gender passes unchanged.
		requestAd("", "", "");
		assertEquals(Arrays.asList("adUnavailable()"), UnityPlayer.messages);

		UnityPlayer.messages.clear();
		requestAd("pub-1", "", "female");
		assertEquals(Arrays.asList("adLoaded()"), UnityPlayer.messages);
		assertTrue(AdServer.requests.get(0).contains("p_userid=example-device-id"));
		assertTrue(AdServer.requests.get(0).contains("p_gender=female"));
	}
}
