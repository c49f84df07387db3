/*
 * Robolectric tests that feed AdConfigParser config strings and check the Ads it returns. They
 * cover which modes are kept and in what order, loading settings, external network fields,
 * per-language skip alerts and the incentive flag. The helpers wrap content in a talbezo root with
 * idlinkban 7, which every kept Ad carries as linkbanId.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbezo.library.utils.Constants;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigParserTest {
	/**
	 * A source whose URL is valid, reused by every mode that must be kept.
	 */
	private static final String URL = "<source type=\"url\">http://cpm1.adserver.example/a.xml</source>";

	/**
	 * The root always has idlinkban "7". The last assert of the first test shows that a root
	 * without it makes the parser return null.
	 */
	private static ArrayList<Ad> parse(String inside) throws Exception {
		return new AdConfigParser().parse("<talbezo idlinkban=\"7\">" + inside + "</talbezo>");
	}

	private static ArrayList<Ad> modes(String modes) throws Exception {
		return parse("<modes>" + modes + "</modes>");
	}

	/**
	 * An active external mode; the metadata is put in as given, so tests can pass JSON that is
	 * broken or missing keys.
	 */
	private static String external(String network, String metadata) {
		return "<mode active=\"true\" name=\"external\" network=\"" + network + "\"><metadata>" + metadata + "</metadata></mode>";
	}

	@Test
	public void onlyActiveModesOfKnownTypesAreKeptInOrder() throws Exception {
		// Nine modes go in and four come out: woobi, the active vast, the webview with a URL and
		// the mraid with a data source. The modes dropped are the one with active false, the one
		// with no active attribute, the banner, the webview whose source is not a valid URL and
		// the mraid with a file source.
		ArrayList<Ad> ads = modes("<mode active=\"true\" name=\"woobi\">" + URL + "</mode>"
				+ "<mode active=\"false\" name=\"vast\">" + URL + "</mode>"
				+ "<mode name=\"vast\">" + URL + "</mode>"
				+ "<mode active=\"true\" name=\"banner\">" + URL + "</mode>"
				+ "<mode active=\"true\" name=\"vast\" priority=\"3\" method=\"parallel\" timeout=\"250\" skip=\"40\" preload=\"streaming_only\">" + URL + "</mode>"
				+ "<mode active=\"true\" name=\"webview\"><source type=\"url\">not a url</source></mode>"
				+ "<mode active=\"true\" name=\"webview\">" + URL + "</mode>"
				+ "<mode active=\"true\" name=\"mraid\"><source type=\"data\">&lt;div/&gt;</source><isad type=\"okad\">div</isad></mode>"
				+ "<mode active=\"true\" name=\"mraid\"><source type=\"file\">x</source></mode>");

		assertEquals(4, ads.size());
		assertEquals(Ad.TYPE_WOOBI, ads.get(0).adType);
		assertEquals("http://cpm1.adserver.example/a.xml", ads.get(0).woobiConfigUrl);
		Ad vast = ads.get(1);
		assertEquals(Ad.TYPE_NATIVE, vast.adType);
		assertEquals(3, vast.loadingPriority);
		assertTrue(vast.loadInParallel);
		// The config's timeout of 250 comes back as 1000.
		assertEquals(1000, vast.loadingTimeout);
		assertEquals(40, vast.skipOffset);
		assertEquals(Ad.STREAMING_VIDEO_ONLY, vast.preloadVideo);
		assertEquals("7", vast.linkbanId);
		assertEquals(Ad.TYPE_WEBVIEW, ads.get(2).adType);
		// The data source's escaped markup comes back unescaped.
		assertEquals("<div/>", ads.get(3).mraid);
		assertEquals("div", ads.get(3).okAdExpression);
		// The same vast mode yields null when the root lacks idlinkban.
		assertNull(new AdConfigParser().parse("<talbezo><modes>" + "<mode active=\"true\" name=\"vast\">" + URL + "</mode></modes></talbezo>"));
	}

	@Test
	public void externalModesNeedTheirNetworkAndItsMetadata() throws Exception {
		// Thirteen modes go in. Only the first six, each with its id and its network's extra key,
		// are kept, in order. The rest lack one key, carry metadata that is not JSON, name an
		// unknown network or have no network attribute.
		ArrayList<Ad> ads = modes(external("vungle", "{\"idvungle\":\"v\",\"placement\":\"p\"}")
				+ external("flurry", "{\"idflurry\":\"f\",\"flurry_ad_name\":\"n\"}")
				+ external("unityads", "{\"idunity\":\"u\"}")
				+ external("adcolony", "{\"idadcolony\":\"a\",\"zone\":\"z\"}")
				+ external("inmobi", "{\"idinmobi\":\"i\"}")
				+ external("vidcoin", "{\"idvidcoin\":\"c\",\"placement\":\"p\"}")
				+ external("flurry", "{\"idflurry\":\"f\"}")
				+ external("adcolony", "{\"zone\":\"z\"}")
				+ external("vidcoin", "{\"idvidcoin\":\"c\"}")
				+ external("vungle", "{}")
				+ external("inmobi", "not json")
				+ external("chartboost", "{\"id\":\"c\"}")
				+ "<mode active=\"true\" name=\"external\"><metadata>{\"idunity\":\"u\"}</metadata></mode>");

		assertEquals(6, ads.size());
		// The expected externalNetwork values follow the order of the kept modes.
		int[] networks = {1, 2, 3, 4, 5, 6};
		for (int i = 0; i < networks.length; i++) {
			assertEquals(Ad.TYPE_EXTERNAL, ads.get(i).adType);
			assertEquals(networks[i], ads.get(i).externalNetwork);
		}
		assertEquals("p", ads.get(0).vunglePlacement);
		assertEquals("n", ads.get(1).flurryAdSpaceName);
		assertEquals("u", ads.get(2).unityId);
		assertEquals("z", ads.get(3).adColonyZoneId);
		assertEquals("i", ads.get(4).inMobiId);
		assertEquals("p", ads.get(5).vidCoinPlacement);
	}

	@Test
	public void globalAlertsAreKeptPerLanguage() throws Exception {
		// The global alert has no lang, so it is stored under the "" key with its text trimmed.
		// The French alert has no cancel attribute.
		Ad ad = parse("<global><alert skip=\"Go\" cancel=\"Stay\"> Really skip? </alert>"
				+ "<alerts><alert lang=\"fr\" skip=\"Passer\">Passer ?</alert></alerts></global>"
				+ "<modes><mode active=\"true\" name=\"vast\">" + URL + "</mode></modes>").get(0);

		assertEquals("Really skip?", ad.skipAlertMap.get(""));
		assertEquals("Go", ad.skipValidateMap.get(""));
		assertEquals("Stay", ad.skipCancelMap.get(""));
		assertEquals("Passer ?", ad.skipAlertMap.get("fr"));
		assertEquals("Passer", ad.skipValidateMap.get("fr"));
		// A missing cancel attribute falls back to "Cancel".
		assertEquals("Cancel", ad.skipCancelMap.get("fr"));

		// Without any global element the defaults are Constants.DEFAULT_ALERT_TEXT and "Skip".
		Ad plain = modes("<mode active=\"true\" name=\"vast\">" + URL + "</mode>").get(0);
		assertEquals(Constants.DEFAULT_ALERT_TEXT, plain.skipAlertMap.get(""));
		assertEquals("Skip", plain.skipValidateMap.get(""));
	}

	@Test
	public void incentiveAppliesToTheModesAfterIt() throws Exception {
		String mode = "<mode active=\"true\" name=\"vast\">" + URL + "</mode>";
		// An incentive element in global marks the following mode as incentive; without it the
		// flag stays false.
		assertTrue(parse("<global><incentive/></global><modes>" + mode + "</modes>").get(0).isIncentive);
		assertFalse(modes(mode).get(0).isIncentive);
	}
}
