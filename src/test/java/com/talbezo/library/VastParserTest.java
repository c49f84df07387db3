/*
 * Parses VAST documents served by the test AdServer through VastParser.getVast and checks the
 * resulting Vast fields. parse() wraps an Ad fragment in a VAST 2.0 root and serves it under
 * /vast/. inline() builds an InLine with one Linear creative. wrapper() builds a Wrapper that
 * points at the next file and whose impression URL names that file, so the order of the collected
 * impressions shows the order in which the wrappers were read.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbezo.library.vast.Vast;
import com.talbezo.library.vast.VastParser;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
	private static final String SERVER = "http://cpm1.adserver.example/vast/";
	private static final String MEDIA = "<MediaFiles><MediaFile>http://cpm1.adserver.example/media/video.mp4</MediaFile></MediaFiles>";

	@Before
	public void startServer() throws Exception {
		AdServer.start();
	}

	private static Vast parse(String name, String ad) {
		AdServer.serve("/vast/" + name, "<VAST version=\"2.0\"><Ad>" + ad + "</Ad></VAST>");
		return new VastParser().getVast(SERVER + name);
	}

	private static String inline(String linearAttributes, String linear, String extra) {
		return "<InLine><Impression>http://t/inline</Impression><Creatives><Creative><Linear" + linearAttributes + ">" + linear
				+ "</Linear></Creative></Creatives>" + extra + "</InLine>";
	}

	private static String wrapper(String next) {
		return "<Wrapper><Impression>http://t/" + next + "</Impression><VASTAdTagURI>" + SERVER + next + "</VASTAdTagURI></Wrapper>";
	}

	@Test
	public void wrappersAreFollowedFiveDeepAndKeepTheirTrackers() {
		parse("inline.xml", inline("", MEDIA, ""));
		for (int depth = 1; depth <= 6; depth++) {
			// wrapperN points at wrapperN-1 and wrapper1 points at inline.xml, so wrapperN sits N
			// wrappers above the InLine.
			parse("wrapper" + depth + ".xml", wrapper(depth == 1 ? "inline.xml" : "wrapper" + (depth - 1) + ".xml"));
		}

		Vast vast = new VastParser().getVast(SERVER + "wrapper5.xml");
		assertEquals("http://cpm1.adserver.example/media/video.mp4", vast.getValidMediaFileUrl());
		// Impressions are collected outermost first: wrapper5's own impression names wrapper4.xml,
		// down to wrapper1's, which names inline.xml, then the InLine's own impression comes last.
		assertEquals(Arrays.asList("http://t/wrapper4.xml", "http://t/wrapper3.xml", "http://t/wrapper2.xml", "http://t/wrapper1.xml",
				"http://t/inline.xml", "http://t/inline"), vast.impressionTrackerUrls);
		// wrapper6 needs six wrappers to reach the media, one more than is followed, so the whole
		// parse gives null.
		assertNull("a sixth wrapper is not followed", new VastParser().getVast(SERVER + "wrapper6.xml"));
	}

	@Test
	public void elementsBeforeTheAdAreSkipped() {
		// An Error element ahead of the Ad does not keep the parser from the Ad's media.
		AdServer.serve("/vast/error-first.xml", "<VAST version=\"2.0\"><Error>http://t/error</Error><Ad>" + inline("", MEDIA, "") + "</Ad></VAST>");
		Vast vast = new VastParser().getVast(SERVER + "error-first.xml");
		assertEquals("http://cpm1.adserver.example/media/video.mp4", vast.getValidMediaFileUrl());
	}

	@Test
	public void screensAreChosenByTheMediaUrl() {
		// Sources are matched against the media URL ending in video.mp4. For end, the url source
		// with "video.mp4" wins over other.mp4 and over the default without a value. For bottom,
		// the value "video" also matches, so part of the file name is enough.
		String background = "<Background show_before_quit=\"true\">"
				+ "<Source placement=\"end\" type=\"data\" value=\"other.mp4\">other end</Source>"
				+ "<Source placement=\"end\" type=\"url\" value=\"video.mp4\">http://s/end</Source>"
				+ "<Source placement=\"end\" type=\"data\">default end</Source>"
				+ "<Source placement=\"top\" type=\"data\" value=\"video.mp4\">top</Source>"
				+ "<Source placement=\"bottom\" type=\"url\" value=\"video\">http://s/bottom</Source>"
				+ "<Source placement=\"bottom\" type=\"data\" value=\"other.mp4\">other bottom</Source></Background>";
		Vast vast = parse("screens.xml", inline("", MEDIA, background));

		// The chosen end source is a url, so the data field stays null.
		assertNull(vast.endScreenData);
		assertEquals("http://s/end", vast.endScreenUrl);
		assertEquals("top", vast.topScreenData);
		assertEquals("http://s/bottom", vast.bottomWebviewUrl);
		assertNull(vast.bottomWebviewData);
		assertTrue(vast.showEndScreenWhenSkipped);

		// The source without a value serves as the end screen when nothing else applies. Without
		// show_before_quit, the skip flag stays false.
		Vast defaults = parse("default.xml", inline("", MEDIA, "<Background><Source placement=\"end\" type=\"data\">default end</Source></Background>"));
		assertEquals("default end", defaults.endScreenData);
		assertFalse(defaults.showEndScreenWhenSkipped);
	}

	@Test
	public void skipOffsetIsAPercentOrMinusOneForATime() {
		// A percent keeps its number, a clock time gives -1, and no skipoffset leaves 0.
		assertEquals(15, parse("percent.xml", inline(" skipoffset=\"15%\"", MEDIA, "")).skipOffset);
		assertEquals(-1, parse("time.xml", inline(" skipoffset=\"00:00:05\"", MEDIA, "")).skipOffset);
		assertEquals(0, parse("none.xml", inline("", MEDIA, "")).skipOffset);
	}

	@Test
	public void vpaidMediaNeedsTheFrameworkAndAScript() {
		String media = "<MediaFiles><MediaFile apiFramework=\"VPAID\">http://s/ad.mp4</MediaFile>"
				+ "<MediaFile apiFramework=\"vpaid\">http://s/ad.js</MediaFile>"
				+ "<MediaFile apiFramework=\"VPAID\">http://s/AD.JS?v=2</MediaFile></MediaFiles>";
		Vast vast = parse("vpaid.xml", inline("", media, ""));

		// Only the last entry gets type 6. The first has VPAID but an .mp4, and the second a .js
		// but the framework in lower case. So the framework must match exactly, while "AD.JS?v=2"
		// still counts as a script.
		assertEquals(1, vast.mediaFileUrls.get(0).getType());
		assertEquals(1, vast.mediaFileUrls.get(1).getType());
		assertEquals(6, vast.mediaFileUrls.get(2).getType());
		// A Linear with no MediaFiles makes the whole parse give null.
		assertNull("no media at all", parse("empty.xml", inline("", "", "")));
	}
}
