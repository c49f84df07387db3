/*
 * Downloads a VAST XML document over HTTP, walks it with an XmlPull parser and fills a single Vast
 * object with media file URLs, tracking URLs, click URLs, duration, skip offset and end, top and
 * bottom screen content. getVast drives the whole flow: pullVastData fetches the text, then
 * readVast descends through Ad, InLine or Wrapper, Creatives, Creative, Linear and their children.
 * Each reader consumes exactly its own element, so its caller's loop stops at the matching end
 * tag. Wrapper ad tag URIs are followed recursively on this same instance, so every nested
 * document adds to the same parentVAST and screen maps, bounded by wrapperDepth. Screen content is
 * only collected during parsing and is assigned afterwards, once the chosen media file URL is
 * known.
 */
package com.talbezo.library.vast;

import android.util.Xml;
import android.webkit.URLUtil;

import com.talbezo.library.Ad;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;
import com.talbezo.library.vast.vpaid.VPaidWebViewHolder;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All collected state lives in instance fields that are never reset, so each getVast call on the
 * same instance adds to what earlier calls collected.
 */
public class VastParser {

    /**
     * Element and attribute names are compared exactly as written, case included, because
     * namespace processing is turned off in readVast.
     */
    private static final String VAST_START_TAG                              = "VAST";
    private static final String VAST_AD_TAG                                 = "Ad";
    private static final String VAST_INLINE_TAG                             = "InLine";
    private static final String VAST_WRAPPER_TAG                            = "Wrapper";
    private static final String VAST_IMPRESSION_TAG                         = "Impression";
    private static final String VAST_CREATIVES_TAG                          = "Creatives";
    private static final String VAST_CREATIVE_TAG                           = "Creative";
    private static final String VAST_LINEAR_TAG                             = "Linear";
    private static final String VAST_DURATION_TAG                           = "Duration";
    private static final String VAST_MEDIAFILES_TAG                         = "MediaFiles";
    private static final String VAST_MEDIAFILE_TAG                          = "MediaFile";
    private static final String VAST_TRACKINGEVENTS_TAG                     = "TrackingEvents";
    private static final String VAST_TRACKING_TAG                           = "Tracking";
    private static final String VAST_START_EVENT_TAG                        = "start";
    private static final String VAST_COMPLETE_EVENT_TAG                     = "complete";
    private static final String VAST_FIRST_QUARTILE_EVENT_TAG               = "firstQuartile";
    private static final String VAST_MIDPOINT_EVENT_TAG                     = "midpoint";
    private static final String VAST_THIRD_QUARTILE_EVENT_TAG               = "thirdQuartile";
    private static final String VAST_PAUSE_EVENT_TAG                        = "pause";
    private static final String VAST_RESUME_EVENT_TAG                       = "resume";
    private static final String VAST_CLOSE_EVENT_TAG                        = "close";
    private static final String VAST_CLICKTHROUGH_TAG                       = "ClickThrough";
    private static final String VAST_CLICKTRACKING_TAG                      = "ClickTracking";
    private static final String VAST_VIDEOCLICKS_TAG                        = "VideoClicks";
    private static final String VAST_ADTAGURI_TAG                           = "VASTAdTagURI";
    private static final String VAST_BACKGROUND_TAG                         = "Background";
    private static final String VAST_BACKGROUND_PLACEMENT_ATTRIBUTE         = "placement";
    private static final String VAST_BACKGROUND_SOURCE_TAG                  = "Source";
    private static final String VAST_END_SCREEN_SOURCE_VALUE_ATTRIBUTE      = "value";
    private static final String VAST_END_SCREEN_SOURCE_TYPE_ATTRIBUTE       = "type";
    private static final String VAST_END_SCREEN_SHOW_BEFORE_QUIT_ATTRIBUTE  = "show_before_quit";
    private static final String VAST_MEDIAFILE_API_FRAMEWORK_ATTRIBUTE      = "apiFramework";

    private static final String VPAID_TAG                                   = "VPAID";

    // maximum number of nested wrapper redirects followed, as recommended by the VAST specification
    private static final int    MAX_WRAPPER_DEPTH                           = 5;

    /**
     * Accumulator shared by every reader method and by nested wrapper documents; getVast returns
     * this same object when it passes the validity check.
     */
    private Vast                        parentVAST = null;
    /**
     * Screen candidates are keyed by the Source value attribute, a fragment later searched for
     * inside the chosen media file URL. The Data maps hold content of type "data" and the Urls
     * maps content of type "url", one pair per placement end, top and bottom; a later Source with
     * the same key replaces the earlier entry.
     */
    private HashMap<String, String>     endScreenData = new HashMap<String, String>();
    private HashMap<String, String>     endScreenUrls = new HashMap<String, String>();
    private HashMap<String, String>     topScreenData = new HashMap<String, String>();
    private HashMap<String, String>     topScreenUrls = new HashMap<String, String>();
    private HashMap<String, String>     bottomScreenData = new HashMap<String, String>();
    private HashMap<String, String>     bottomScreenUrls = new HashMap<String, String>();
    /**
     * Fallbacks used only for the end placement when a Source has a missing or empty value
     * attribute; a later such Source overwrites an earlier one of the same type.
     */
    private String                      defaultEndScreenData = null;
    private String                      defaultEndScreenUrl = null;
    private Object                      lock = new Object();
    private boolean                     vpaidLoading = false;
    /**
     * Count of wrapper redirects currently being followed; it is raised before and lowered after
     * each nested read, so sibling wrappers at the same level see the same count.
     */
    private int                         wrapperDepth = 0;
    private VPaidWebViewHolder          vpaidPuller;

    private static final String         TAG = "VastParser";

    public VastParser() {
        parentVAST = new Vast();
        lock = new Object();
    }

    /**
     * Gets information from the VAST XML. Handles wrappers.
     * 
     * @param urlParam            the URL from where to get the xml information.
     * @return        Vast object or null if there was a problem parsing.
     */
    public Vast getVast(String urlParam) {
        Vast parsedVast = null;
        // Null here means the URL was invalid or the download failed, and the method returns null
        // without parsing.
        String vastXmlString = pullVastData(urlParam);
        if (vastXmlString != null) {
            try {
                // Any XmlPullParserException, IOException or runtime exception thrown while
                // reading, including inside nested wrapper documents, lands in the catch below and
                // makes the result null, even if some fields were already filled.
                readVast(vastXmlString);
                // Screen matching runs only after readVast returns, so the whole wrapper chain has
                // added its media files before getValidMediaFileUrl is asked which one applies.
                if(parentVAST.isValid()) {
                    // there is end screen info in format <MediaFile, EndScreenInfo>
                    getEndScreenAccordingToMediaFileUrl();
                    getTopScreenAccordingToMediaFileUrl();
                    getBottomScreenAccordingToMediaFileUrl();
                    parsedVast = parentVAST;
                } else {
                    SdkLog.e(TAG, "Parsed VAST doesn't contain a media URL.");
                }
            }
            catch (Exception e) {
                SdkLog.e(TAG, "Error parsing VAST XML", e);
            }
        }
        return parsedVast;
    }

    /**
     * In wrappers we don't know the proper mediaUrl at the time when reading the end screen.
     * Search among the possible end screen objects and set it to the Vast parent class instance.
     */
    private void getEndScreenAccordingToMediaFileUrl() {
        // Looks first among data entries, then among url entries, and uses a default only when
        // neither map has a key contained in the media URL. Example: with key "clip720" and a
        // media URL ending in "/clip720.mp4", contains succeeds and that entry becomes
        // endScreenData. Matching is by substring, so a key "clip" would match too; when several
        // keys match, HashMap iteration order decides which is taken. Entries examined before the
        // match are removed from the map.
        boolean found = false;
        Iterator<Map.Entry<String, String>> iterator = endScreenData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> pair = iterator.next();
            if(parentVAST.getValidMediaFileUrl().contains(pair.getKey()))
            {
                found = true;
                parentVAST.endScreenData = pair.getValue();
                break;
            }
            else
            {
                iterator.remove(); // avoids a ConcurrentModificationException
            }
        }

        // The url map is searched only when no data entry matched, so for the same media file,
        // data content takes priority over a url.
        if(!found)
        {
            iterator = endScreenUrls.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = iterator.next();
                if(parentVAST.getValidMediaFileUrl().contains(pair.getKey()))
                {
                    found = true;
                    parentVAST.endScreenUrl = pair.getValue();
                    break;
                }
                else
                {
                    iterator.remove(); // avoids a ConcurrentModificationException
                }
            }
        }

        // Defaults apply only when neither keyed map matched; defaultEndScreenData is preferred,
        // and defaultEndScreenUrl is used only when no default data was stored.
        if(!found)
        {
            if(defaultEndScreenData != null){
                parentVAST.endScreenData = defaultEndScreenData;
            } else if(defaultEndScreenUrl != null){
                parentVAST.endScreenUrl = defaultEndScreenUrl;
            }
        }
    }

    /**
     * In wrappers we don't know the proper mediaUrl at the time when reading the top screen.
     * Search among the possible top screen objects and set it to the Vast parent class instance.
     */
    private void getTopScreenAccordingToMediaFileUrl() {
        // Same two-stage search as the end screen, data map first then url map, writing
        // topScreenData or topScreenUrl; there is no default step here, so with no matching key
        // both fields stay as the Vast object had them.
        boolean found = false;
        Iterator<Map.Entry<String, String>> iterator = topScreenData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> pair = iterator.next();
            if(parentVAST.getValidMediaFileUrl().contains(pair.getKey()))
            {
                found = true;
                parentVAST.topScreenData = pair.getValue();
                break;
            }
            else
            {
                iterator.remove(); // avoids a ConcurrentModificationException
            }
        }

        if(!found)
        {
            iterator = topScreenUrls.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = iterator.next();
                if(parentVAST.getValidMediaFileUrl().contains(pair.getKey()))
                {
                    found = true;
                    parentVAST.topScreenUrl = pair.getValue();
                    break;
                }
                else
                {
                    iterator.remove(); // avoids a ConcurrentModificationException
                }
            }
        }
    }

    /**
     * In wrappers we don't know the proper mediaUrl at the time when reading the bottom webview.
     * Search among the possible bottom webview objects and set it to the Vast parent class instance.
     */
    private void getBottomScreenAccordingToMediaFileUrl() {
        // Same two-stage search for the bottom placement, storing a match in bottomWebviewData or
        // bottomWebviewUrl; with no matching key neither field is set.
        boolean found = false;
        Iterator<Map.Entry<String, String>> iterator = bottomScreenData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> pair = iterator.next();
            if(parentVAST.getValidMediaFileUrl().contains(pair.getKey()))
            {
                found = true;
                parentVAST.bottomWebviewData = pair.getValue();
                break;
            }
            else
            {
                iterator.remove(); // avoids a ConcurrentModificationException
            }
        }

        if(!found)
        {
            iterator = bottomScreenUrls.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = iterator.next();
                if(parentVAST.getValidMediaFileUrl().contains(pair.getKey()))
                {
                    found = true;
                    parentVAST.bottomWebviewUrl = pair.getValue();
                    break;
                }
                else
                {
                    iterator.remove(); // avoids a ConcurrentModificationException
                }
            }
        }
    }

    /**
     * Downloads VAST xml data from the url specified as a string.
     * 
     * @param urlParam            the url String to download from.
     * @return string containing the XML in the server response or null if there was an issue.
     */
    private String pullVastData(String urlParam) {
        // The response body is returned only for a 200 status; a null or invalid URL, any other
        // status or any exception during the request is logged and yields null, so callers need
        // only a null check.
        String vastData = null;
        if (urlParam!= null && URLUtil.isValidUrl(urlParam)) {
            try {
                // This sets a process-wide system property, so it applies to any later connection
                // in the process that reads it, not only to this request.
                System.setProperty("http.keepAlive", "false");
                final HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                // The default value is zero, that means the timeout is not used.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT) 
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters); 
                final HttpGet httpGet = new HttpGet(urlParam);
                // Reuses the agent string held in the http.agent system property for this request.
                httpGet.setHeader("User-Agent", System.getProperty("http.agent"));
                final HttpResponse response = httpClient.execute(httpGet);
                final int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == HttpStatus.SC_OK) {
                    // EntityUtils.toString decodes the body with the charset named in the response
                    // Content-Type, falling back to ISO-8859-1 when none is given.
                    vastData = EntityUtils.toString(response.getEntity());
                } else {
                    // Thrown only to reach the single catch below, so a non-200 status is logged
                    // like a network failure and the method still returns null.
                    throw new IOException("Server Error. Response code:" + responseCode);
                }
            }
            catch (final Exception e) {
                SdkLog.e(TAG, "Error accessing VAST URL: " + urlParam+", connection problem?",e);
            }
        }
        else {
            SdkLog.e(TAG, "Invalid url in vast: " + urlParam);
        }
        return vastData;
    }

    // VAST xml

    private void readVast(String xmlDataString) throws XmlPullParserException, IOException {
        // With namespaces off, getName reports names exactly as written, so every require call
        // below matches plain tag names with a null namespace.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xmlDataString));
        // nextTag moves from the document start to the first element; require then throws
        // XmlPullParserException unless that root is VAST, which aborts the whole parse in
        // getVast.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, VAST_START_TAG);
        // Each child is consumed completely by readAd or skip, so the next END_TAG reached at this
        // level is the closing VAST tag that ends the loop. For a wrapper chain this method runs
        // once per nested document.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String mainTagName = parser.getName();
            // A document may hold several Ad elements; each is read in order into the same
            // parentVAST.
            if (mainTagName.equals(VAST_AD_TAG)) {
                readAd(parser);
            } else {
                skip(parser);
            }
        }
    }

    private void readAd(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, VAST_AD_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String adTag = parser.getName();
            // InLine and Wrapper children both write into the same parentVAST, so an Ad containing
            // both contributes data from each.
            if (adTag.equals(VAST_INLINE_TAG)) {
                readInLine(parser);
            }
            if (adTag.equals(VAST_WRAPPER_TAG))
            {
                readWrapper(parser);
            }
        }
    }

    private void readMediaFiles(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILES_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String mediaFileTag = parser.getName();
            if (mediaFileTag == null || !mediaFileTag.equals(VAST_MEDIAFILE_TAG)) {
                skip(parser);
                continue;
            }
            parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILE_TAG);
            // The attribute must be read before readText, because readText moves the parser off
            // the start tag, the only position where attributes are available.
            String apiFramework = parser.getAttributeValue(null, VAST_MEDIAFILE_API_FRAMEWORK_ATTRIBUTE);
            String mediaUrl = readText(parser);
            MediaUrl mu = new MediaUrl(mediaUrl);
            // A file is marked VPAID only when apiFramework is exactly "VPAID" and the URL
            // contains ".js" in any letter case; apiFramework="VPAID" with a URL ending
            // "player.JS" qualifies, while the same URL with apiFramework="vpaid" stays a plain
            // media URL.
            if(apiFramework != null && apiFramework.equals(VPAID_TAG) && mediaUrl.toLowerCase().contains(".js")) {
                // VPAID javascript media file
                mu.setType(Ad.TYPE_VPAID);
            }
            // Media files are appended in document order, so a wrapper chain yields the files from
            // every level in one list.
            parentVAST.mediaFileUrls.add(mu);
            // readText leaves the parser on the element's end tag whether it held text or was
            // empty, so this check holds in both cases.
            parser.require(XmlPullParser.END_TAG, null, VAST_MEDIAFILE_TAG);
        }
    }

    private void readTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_TRACKINGEVENTS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String trackingTag = parser.getName();
            if (trackingTag == null || !trackingTag.equals(VAST_TRACKING_TAG)) { 
                skip(parser);
                continue;
            }

            // Read before readText for the same reason as apiFramework in readMediaFiles:
            // attributes exist only while the parser sits on the start tag.
            String trackEvent = parser.getAttributeValue(null, "event");
            parser.require(XmlPullParser.START_TAG, null, VAST_TRACKING_TAG);
            // Each recognised event appends to its own list, so repeated Tracking elements for one
            // event all accumulate, including those from wrapper documents.
            if(trackEvent.equals(VAST_START_EVENT_TAG))
            {
                parentVAST.startTrackerUrls.add(readText(parser));
            }
            else if(trackEvent.equals(VAST_COMPLETE_EVENT_TAG))
            {
                parentVAST.completeTrackerUrls.add(readText(parser));
            }
            else if(trackEvent.equals(VAST_FIRST_QUARTILE_EVENT_TAG))
            {
                parentVAST.firstQuartileTrackerUrls.add(readText(parser));
            }
            else if(trackEvent.equals(VAST_MIDPOINT_EVENT_TAG))
            {
                parentVAST.midpointTrackerUrls.add(readText(parser));
            }
            else if(trackEvent.equals(VAST_THIRD_QUARTILE_EVENT_TAG))
            {
                parentVAST.thirdQuartileTrackerUrls.add(readText(parser));
            }
            else if(trackEvent.equals(VAST_PAUSE_EVENT_TAG))
            {
                parentVAST.pauseTrackerUrls.add(readText(parser));
            }
            else if(trackEvent.equals(VAST_RESUME_EVENT_TAG))
            {
                parentVAST.resumeTrackerUrls.add(readText(parser));
            }
            else if(trackEvent.equals(VAST_CLOSE_EVENT_TAG))
            {
                parentVAST.closeTrackerUrls.add(readText(parser));
            }
            else {
                // Unknown events still go through readText, so the parser reaches the Tracking end
                // tag that the check below requires.
                readText(parser);
            }
            parser.require(XmlPullParser.END_TAG, null, VAST_TRACKING_TAG);
        }
    }

    private void readVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_VIDEOCLICKS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String videoClicksTag = parser.getName();
            // Each ClickThrough and ClickTracking is appended rather than replaced, so a wrapper
            // chain can add several of each.
            if (videoClicksTag != null && videoClicksTag.equals(VAST_CLICKTHROUGH_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_CLICKTHROUGH_TAG);
                String clickThrough = readText(parser);
                parentVAST.clickThroughUrls.add(clickThrough);
                parser.require(XmlPullParser.END_TAG, null, VAST_CLICKTHROUGH_TAG);
            }
            else if (videoClicksTag != null && videoClicksTag.equals(VAST_CLICKTRACKING_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_CLICKTRACKING_TAG);
                String clickTracking = readText(parser);
                parentVAST.clickTrackingUrls.add(clickTracking);
                parser.require(XmlPullParser.END_TAG, null, VAST_CLICKTRACKING_TAG);
            }
            else {
                skip(parser);
            }
        }
    }

    private void readLinear(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, VAST_LINEAR_TAG);
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            // getName is taken before the event check and is null for text events, which is why
            // every branch below tests linearTag for null.
            String linearTag = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (linearTag != null && linearTag.equals(VAST_DURATION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_DURATION_TAG);
                // Duration is kept as the raw trimmed text, for example "00:00:30"; a later
                // Duration element, such as one in a nested document, replaces an earlier one.
                parentVAST.duration = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_DURATION_TAG);
            }
            else if (linearTag != null && linearTag.equals(VAST_TRACKINGEVENTS_TAG)) {
                readTrackingEvents(parser);
            }
            else if (linearTag != null && linearTag.equals(VAST_MEDIAFILES_TAG)) {
                readMediaFiles(parser);
            }
            else if (linearTag != null && linearTag.equals(VAST_VIDEOCLICKS_TAG))
            {
                readVideoClicks(parser);
            }
            else {
                skip(parser);
            }   
        }
    }

    private void readCreative(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVE_TAG);
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String creativeTag = parser.getName();
            if (creativeTag != null && creativeTag.equals(VAST_LINEAR_TAG)) {
                // get skipOffset value.
                String skipoffsetStr = parser.getAttributeValue(null, "skipoffset");
                // A value without a colon is treated as a percentage whose last character is
                // dropped: "25%" becomes substring(0, 2) = "25" and skipOffset is 25. If the
                // remainder is not a number, Integer.parseInt throws NumberFormatException and
                // getVast returns null.
                if(skipoffsetStr != null && skipoffsetStr.indexOf(":") < 0) {
                    // if there is no ':' in skipOffset, means it is a percentage value
                    // e.g.: <Linear skipoffset="5%">
                    parentVAST.skipOffset = Integer.parseInt(
                            skipoffsetStr.substring(0, skipoffsetStr.length()-1));
                } else if(skipoffsetStr != null && skipoffsetStr.indexOf(":") >= 0){
                    // if there is ':' in skipOffset, means it is an absolute value.
                    // But we want only relative values. 
                    // e.g.: <Linear skipoffset="00:00:01">
                    parentVAST.skipOffset = -1;
                    SdkLog.w(TAG, "Absolute time value ignored for skipOffset in VAST xml. Only percentage values will pe parsed.");
                }
                readLinear(parser);
            } else {
                skip(parser);
            }
        }
    }

    private void readCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVES_TAG);
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String creativesTag = parser.getName();
            // Each Creative is read in turn; inside readCreative only a Linear child is used and
            // any other creative type is skipped.
            if (creativesTag != null && creativesTag.equals(VAST_CREATIVE_TAG)) {
                readCreative(parser);
            }
            else {
                skip(parser);
            }
        }
    }

    /**
     * Reads the VASTAdTagURI text, then downloads that document and parses it with readVast on
     * this same instance, so its data adds to parentVAST and the screen maps. Depth trace: the top
     * document runs at 0 and each followed URI raises the count, so five nested documents load and
     * a URI met at depth 5 is only logged. The finally block restores the count even when the
     * nested read throws, and the exception still propagates to getVast.
     */
    private void getWrappedVast(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_ADTAGURI_TAG);
        String wrapperVastUrl = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, VAST_ADTAGURI_TAG);
        if (wrapperDepth >= MAX_WRAPPER_DEPTH) {
            SdkLog.w(TAG, "Wrapper limit reached, not following VAST ad tag URI: " + wrapperVastUrl);
            return;
        }
        wrapperDepth++;
        try {
            String vastXmlStr = pullVastData(wrapperVastUrl);
            // A failed download is already logged by pullVastData and gives null; the wrapper's
            // remaining children are still read.
            if (vastXmlStr != null) {
                readVast(vastXmlStr);
            }
        } finally {
            wrapperDepth--;
        }
    }

    /**
     * Gets information about the end screen information (text or url together with background).
     * Can be defined in InLine way or in Wrapper way.
     * 
     * @param parser            the parser positioned at the Background start tag.
     */
    private void getEndScreenInfo(XmlPullParser parser ) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, VAST_BACKGROUND_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String backgroundTag = parser.getName();
            if (backgroundTag != null && backgroundTag.equals(VAST_BACKGROUND_SOURCE_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_BACKGROUND_SOURCE_TAG);
                // All three attributes are read while the parser sits on the Source start tag,
                // before parser.next moves into its content.
                String placement    = parser.getAttributeValue(null, VAST_BACKGROUND_PLACEMENT_ATTRIBUTE);
                String value        = parser.getAttributeValue(null, VAST_END_SCREEN_SOURCE_VALUE_ATTRIBUTE);
                String type         = parser.getAttributeValue(null, VAST_END_SCREEN_SOURCE_TYPE_ATTRIBUTE);
                String endScreenDataOrUrl = null;
                // With text content, nextTag moves to the Source end tag; for an empty element
                // next already returns that end tag, so the require at the end of this branch
                // holds either way.
                if(parser.next() == XmlPullParser.TEXT) {
                    endScreenDataOrUrl = Utils.formatText(parser.getText());
                    parser.nextTag();
                }

                // Empty content stores nothing, even when all three attributes are set.
                if(endScreenDataOrUrl != null && !endScreenDataOrUrl.isEmpty()) {

                    // Example: placement="top", type="url", value="clip720" with text T stores T
                    // in topScreenUrls under "clip720". A type or placement outside the listed
                    // values stores nothing.
                    if(value != null && !value.isEmpty()) 
                    {
                        // store end screen into a HashMap, based the MediaFile url it corresponds to.
                        // end screen data and urls can correspond to several creatives. Later we'll choose from here.

                        if(type != null && type.equals("data")) 
                        {
                            // "data" type means html page with possible embedded CoV.
                            if(placement != null && placement.equals("end")) {
                                endScreenData.put(value, endScreenDataOrUrl);
                            } else if(placement != null && placement.equals("top")) {
                                topScreenData.put(value, endScreenDataOrUrl);
                            } else if(placement != null && placement.equals("bottom")) {
                                bottomScreenData.put(value, endScreenDataOrUrl);
                            }
                        }
                        else if(type != null && type.equals("url")) 
                        {
                            if(placement != null && placement.equals("end")) {
                                endScreenUrls.put(value, endScreenDataOrUrl);
                            } else if(placement != null && placement.equals("top")) {
                                topScreenUrls.put(value, endScreenDataOrUrl);
                            } else if(placement != null && placement.equals("bottom")) {
                                bottomScreenUrls.put(value, endScreenDataOrUrl);
                            }
                        }
                    }
                    else // store a default end screen
                    {
                        // Without a value key only the end placement is kept; top and bottom
                        // Sources lacking a value are dropped.
                        if(placement != null && placement.equals("end")) {
                            if(type != null && type.equals("data")) {
                                defaultEndScreenData = endScreenDataOrUrl;
                            }
                            else if(type != null && type.equals("url")) {
                                defaultEndScreenUrl = endScreenDataOrUrl;
                            }
                        }
                    }
                }
                parser.require(XmlPullParser.END_TAG, null, VAST_BACKGROUND_SOURCE_TAG);
            }
            else {
                skip(parser);
            }
        }
        // The loop exits on the Background end tag, since every child is consumed by the branch
        // above or by skip.
        parser.require(XmlPullParser.END_TAG, null, VAST_BACKGROUND_TAG);
    }

    private void readWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, VAST_WRAPPER_TAG);
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String wrapperTag = parser.getName();

            // Impression URLs from every level of a wrapper chain are appended to the same list.
            if (wrapperTag != null && wrapperTag.equals(VAST_IMPRESSION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
                String impressionUrl = readText(parser);
                parentVAST.impressionTrackerUrls.add(impressionUrl);
                parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
            }
            else if (wrapperTag != null && wrapperTag.equals(VAST_CREATIVES_TAG)) {
                readCreatives(parser);
            }
            else if (wrapperTag != null && wrapperTag.equals(VAST_ADTAGURI_TAG)) {
                // we are reading a wrapper, get wrapped vast
                getWrappedVast(parser);
            }
            else if (wrapperTag != null && wrapperTag.equals(VAST_BACKGROUND_TAG)) {
                // Read before getEndScreenInfo moves past the Background start tag. Only the exact
                // string "true" sets the flag and nothing here clears it, so one true at any level
                // of the chain is kept.
                String showBeforeQuit = parser.getAttributeValue(null, VAST_END_SCREEN_SHOW_BEFORE_QUIT_ATTRIBUTE);
                if(showBeforeQuit != null && showBeforeQuit.equals("true")){
                    parentVAST.showEndScreenWhenSkipped = true;
                }
                getEndScreenInfo(parser);
            }

            else {
                skip(parser);
            }
        }
    }

    /**
     * Handles the same Impression, Creatives and Background children as readWrapper but does not
     * follow VASTAdTagURI; such an element is skipped with the other unrecognised children.
     */
    private void readInLine(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, VAST_INLINE_TAG);
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String inlineTag = parser.getName();

            if (inlineTag != null && inlineTag.equals(VAST_IMPRESSION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
                String impressionUrl = readText(parser);
                parentVAST.impressionTrackerUrls.add(impressionUrl);
                parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
            }
            else if (inlineTag != null && inlineTag.equals(VAST_CREATIVES_TAG)) {
                readCreatives(parser);
            }
            else if (inlineTag != null && inlineTag.equals(VAST_BACKGROUND_TAG)) {
                String showBeforeQuit = parser.getAttributeValue(null, VAST_END_SCREEN_SHOW_BEFORE_QUIT_ATTRIBUTE);
                if(showBeforeQuit != null && showBeforeQuit.equals("true")){
                    parentVAST.showEndScreenWhenSkipped = true;
                }
                getEndScreenInfo(parser);   
            }
            else {
                skip(parser);
            }
        }
    }

    /**
     * Consumes the current element and all its descendants, leaving the parser on its matching end
     * tag so the caller's next call continues with the following sibling. Example for <a><b/></a>
     * entered at a: b's start raises depth to 2, b's end lowers it to 1 and a's end to 0, stopping
     * on a's end tag. Calling it anywhere but on a start tag throws IllegalStateException.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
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
            }
        }
    }

    /**
     * Returns the element's text trimmed, or an empty string when the element has no text, and for
     * text or an empty element leaves the parser on the end tag. The plain next call reports CDATA
     * sections as TEXT, so a URL wrapped in CDATA is returned as well, with surrounding whitespace
     * removed by trim.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        } else {
            SdkLog.w(TAG, "No text: " + parser.getName());
        }

        return result.trim();
    }
}
