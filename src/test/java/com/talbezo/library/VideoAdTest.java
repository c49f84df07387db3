/*
 * Plays VAST and offer video ads through AdActivity, using Host helpers to advance or end the
 * VideoView, press buttons and answer the skip prompt. Each test requests a config, shows the ad
 * and drives playback. It then checks the callbacks and the tracking requests to
 * /tracking/vast.php, where the event name follows e=.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.VideoView;

import com.talbezo.example.Host;

import java.util.Arrays;

import org.junit.Test;

public class VideoAdTest extends AdTestCase {
	private static final String SERVER = "http://cpm1.adserver.example";
	private static final String INLINE = source("url", SERVER + "/vast/inline.xml");

	/**
	 * Waits for each event in turn, so a missing one fails with its name as the message.
	 */
	private void assertTracked(String... events) {
		for (String event : events) {
			assertTrue(event, waitForRequest("/tracking/vast.php?e=" + event));
		}
	}

	@Test
	public void vastAdLoadsInEachPreloadModeAndPlaysToTheEnd() {
		// preloaded_only plays the downloaded file, and streaming_only plays the remote URL
		// without the media ever being requested. preloaded_if_ready is only required to play
		// through.
		for (String preload : new String[] {"preloaded_only", "streaming_only", "preloaded_if_ready"}) {
			callbacks.clear();
			// Cleared so that requested() below sees only this round.
			AdServer.requests.clear();
			request("", mode("name=\"vast\" preload=\"" + preload + "\"", INLINE));
			assertEquals(Arrays.asList("adLoaded"), callbacks);
			String cachedVideo = talbezo.loadedAd.cachedVideoFileName;

			AdActivity screen = show();
			VideoView video = Host.playVideo(screen, 100);
			if (preload.equals("preloaded_only")) {
				assertEquals(activity.getFileStreamPath(cachedVideo).getAbsolutePath(), shadowOf(video).getVideoPath());
			} else if (preload.equals("streaming_only")) {
				assertEquals(SERVER + "/media/video.mp4", shadowOf(video).getVideoURIString());
				assertFalse(AdServer.requested("/media/video.mp4"));
			}
			Host.endVideo(video);
			waitFor("adClosed");

			assertEquals(preload, Arrays.asList("adLoaded", "adStarted", "adClosed true"), callbacks);
			// Playing to 100 before the end fires impression, start, every quartile and complete.
			assertTracked("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete");
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void woobiAdTakesItsOfferAndPaysTheIncentive() {
		// With the global incentive element, a completed offer sends the s2s request checked
		// below, with the offer's amount of 25.
		request("<global><incentive/></global>", mode("name=\"woobi\" statsid=\"5\"", source("url", SERVER + "/woobi/offers.xml")));
		assertEquals(Arrays.asList("adLoaded"), callbacks);
		assertEquals("25", talbezo.loadedAd.amount);
		// as an app that sets no tracking id
		talbezo.loadedAd.properties.trackingId = null;

		AdActivity screen = show();
		VideoView video = Host.playVideo(screen, 50);
		// A touch-up on the video opens the landing page as an ACTION_VIEW intent and is tracked
		// as click.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent click = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertEquals(SERVER + "/pages/landing.html", click.getDataString());
		Host.playVideo(screen, 100);
		Host.endVideo(video);
		waitFor("adClosed");

		assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed true"), callbacks);
		assertTrue(waitForRequest("/tracking/mobile/s2s.php?idlinkbanconf=7&modeid=5&statsid=5&timestamp="));
		String incentive = AdServer.requests.stream().filter(r -> r.contains("s2s.php")).findFirst().get();
		// With no tracking id, userid falls back to the device id, and the URL ends with a
		// 32-digit lowercase hex hash.
		assertTrue(incentive, incentive.matches(".*&userid=example-device-id&amount=25&hash=[0-9a-f]{32}$"));
		assertTracked("click");

		// An offer may give full URLs as well.
		AdServer.serve("/woobi/full.xml", Host.fetch(SERVER + "/woobi/offers.xml").replace("//cpm1", "http://cpm1"));
		callbacks.clear();
		request("", mode("name=\"woobi\"", source("url", SERVER + "/woobi/full.xml")));
		assertEquals(Arrays.asList("adLoaded"), callbacks);
		assertEquals(SERVER + "/pages/landing.html", talbezo.loadedAd.woobiClickTrackingUrl);
	}

	@Test
	public void skipShowsAtTheOffsetAndAsksFirst() {
		request("", mode("name=\"vast\" skip=\"90\" preload=\"streaming_only\"", INLINE));
		AdActivity screen = show();

		// At 10, the mode's skip setting does not yet show a Skip button.
		VideoView video = Host.playVideo(screen, 10);
		assertNull("the VAST's 20 % wins over the mode's 90 %", Host.button(screen, "Skip"));
		// Pausing and resuming the activity is tracked as pause, then resume.
		new Instrumentation().callActivityOnPause(screen);
		new Instrumentation().callActivityOnResume(screen);
		assertTracked("pause", "resume");
		Host.playVideo(screen, 30);
		// Declining the prompt leaves the ad open and the video playing. Accepting it closes with
		// adClosed false and tracks close.
		Host.skip(screen, false);
		assertEquals(Arrays.asList("adLoaded", "adStarted"), callbacks);
		assertTrue(video.isPlaying());

		Host.skip(screen, true);
		waitFor("adClosed");
		assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed false"), callbacks);
		assertTracked("close");
	}

	@Test
	public void endScreenShowsAfterTheVideoAndAfterASkipWhenAsked() {
		String inline = Host.fetch(SERVER + "/vast/inline.xml");
		String endScreen = "<Background%s><Source placement=\"end\" type=\"data\">&lt;p&gt;Thanks&lt;/p&gt;</Source></Background></InLine>";
		AdServer.serve("/vast/end.xml", inline.replace("</InLine>", String.format(endScreen, "")));
		AdServer.serve("/vast/end-skipped.xml", inline.replace("</InLine>", String.format(endScreen, " show_before_quit=\"true\"")));

		// Each row is a VAST file and how playback ends. end.xml with "end" shows the end screen,
		// end.xml with "skip" closes at once, and end-skipped.xml with "skip" shows it because of
		// show_before_quit.
		String[][] tries = {{"/vast/end.xml", "end"}, {"/vast/end.xml", "skip"}, {"/vast/end-skipped.xml", "skip"}};
		for (String[] attempt : tries) {
			callbacks.clear();
			request("", mode("name=\"vast\" preload=\"streaming_only\"", source("url", SERVER + attempt[0])));
			AdActivity screen = show();
			VideoView video = Host.playVideo(screen, 30);
			if (attempt[1].equals("end")) {
				Host.endVideo(video);
			} else {
				Host.skip(screen, true);
			}
			boolean endScreenExpected = !attempt[0].equals("/vast/end.xml") || attempt[1].equals("end");
			// An open end screen keeps the activity from finishing.
			assertEquals(Arrays.toString(attempt), endScreenExpected, !screen.isFinishing());
			if (endScreenExpected) {
				WebView page = Host.find(screen.getWindow().getDecorView(), WebView.class);
				assertEquals("<p>Thanks</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
				Host.button(screen, "Close").performClick();
				Host.run(100);
			}
			// Only playing to the end reports a completed close, and a skip gives false even when
			// the end screen was shown.
			assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed " + attempt[1].equals("end")), callbacks);
		}
	}

	@Test
	public void vastWithoutUsableMediaEndsInAdUnavailable() {
		String inline = Host.fetch(SERVER + "/vast/inline.xml");
		// The media URL becomes the relative "video.mp4", which is tried both directly and behind
		// a wrapper.
		AdServer.serve("/vast/no-media.xml", inline.replace(SERVER + "/media/video.mp4", "video.mp4"));
		AdServer.serve("/vast/wrapper-no-media.xml", Host.fetch(SERVER + "/vast/wrapper.xml").replace("/vast/inline.xml", "/vast/no-media.xml"));

		for (String vast : new String[] {"/vast/no-media.xml", "/vast/wrapper-no-media.xml"}) {
			callbacks.clear();
			request("", mode("name=\"vast\"", source("url", SERVER + vast)));
			assertTrue(vast, callbacks.get(0).startsWith("adUnavailable"));
		}
	}
}
