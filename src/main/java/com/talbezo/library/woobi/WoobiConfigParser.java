/*
 * Reads an XML offers document into fields of an existing Ad using Android's pull parser. getVast
 * checks that the root is offers, then hands the first nested offers element to readOffer.
 * readOffer copies the clickURL, vastGenURL and payout text into the ad and passes any other
 * element to skip. Other children of the root are skipped too. If no nested offers element
 * appears, the ad comes back unchanged.
 */
package com.talbezo.library.woobi;

import android.util.Xml;
import android.webkit.URLUtil;

import com.talbezo.library.Ad;
import com.talbezo.library.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WoobiConfigParser {

    private static final String TAG = "WoobiConfigParser";
    //We don't use namespaces
    private static final String ns = null;
    private static final String OFFERS_TAG = "offers";
    private static final String PAYOUT_TAG = "payout";
    private static final String VAST_GEN_URL_TAG = "vastGenURL";
    private static final String CLICK_URL_TAG = "clickURL";

    public static Ad getVast(Ad ad, String config) throws XmlPullParserException, IOException {
        // getBytes uses the platform default charset, and passing null as the encoding below lets
        // the parser detect it from the document.
        InputStream in = new ByteArrayInputStream(config.getBytes());
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ns, OFFERS_TAG);
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the entry tag
                if (name.equals(OFFERS_TAG)) {
                    // Returns straight after the first nested offers element, so any later
                    // siblings are not read.
                    return readOffer(parser, ad);
                } else {
                    skip(parser);
                }
            }
        } finally {
            in.close();
        }
        return ad;
    }

    private static Ad readOffer(XmlPullParser parser, Ad ad) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, OFFERS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(CLICK_URL_TAG)) {
                parser.require(XmlPullParser.START_TAG, ns, CLICK_URL_TAG);
                // For an empty element such as <clickURL/>, next returns END_TAG and the text
                // branch is skipped. The require below still passes on that end tag.
                if (parser.next() == XmlPullParser.TEXT) {
                    // Values beginning with a double slash get the http scheme prefixed. Text that
                    // still fails URLUtil.isValidUrl leaves the ad's previous value in place.
                    String url = Utils.formatText(parser.getText()).replaceFirst("^//", "http://");
                    if (URLUtil.isValidUrl(url)) {
                        ad.woobiClickTrackingUrl = url;
                    }
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, ns, CLICK_URL_TAG);
            } else if (name.equals(VAST_GEN_URL_TAG)) {
                parser.require(XmlPullParser.START_TAG, ns, VAST_GEN_URL_TAG);
                if (parser.next() == XmlPullParser.TEXT) {
                    String url = Utils.formatText(parser.getText()).replaceFirst("^//", "http://");
                    if (URLUtil.isValidUrl(url)) {
                        ad.vastUrl = url;
                    }
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, ns, VAST_GEN_URL_TAG);
            } else if (name.equals(PAYOUT_TAG)) {
                parser.require(XmlPullParser.START_TAG, ns, PAYOUT_TAG);
                if (parser.next() == XmlPullParser.TEXT) {
                    // Payout is copied as formatted text with no URL or number check.
                    ad.amount = Utils.formatText(parser.getText());
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, ns, PAYOUT_TAG);
            } else {
                // Omit other elements in the tag
                skip(parser);
            }
        }
        return ad;
    }

    /**
     * Consumes the current element and everything inside it by counting depth. For example, for
     * <a><b/></a> starting on a, b's start raises depth to 2, b's end lowers it to 1, and a's end
     * reaches 0, leaving the parser on a's end tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }
}
