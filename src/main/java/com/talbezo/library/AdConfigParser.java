/*
 * Turns an XML config string into a list of Ad objects. parse checks that the root element carries
 * a link id. It then reads an optional global section, which sets the shared alert-text maps and
 * the incentive flag. At the first modes element it returns the list that readFeed builds, calling
 * readMode once for each mode. readMode copies the parser's instance state into every Ad, so
 * global must come before modes in the document to take effect. skip consumes any subtree the
 * readers don't handle, which keeps the pull parser positioned on the enclosing loop's elements.
 */
package com.talbezo.library;

import android.util.Xml;
import android.webkit.URLUtil;

import com.talbezo.library.external.ExternalAdNetworks;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 *  Configfile structure:
 *  
 *  talbezo 
 *  |
 *  |---global
 *  |    |--alert
 *  |    |--incentive
 *  |    |--alerts
 *  |
 *  |---modes
 *  |    |--ad1
 *  |	 |--source
 *  |	 |--isad?>
 *  |	 |--metadata
 *  |
 *  |    |--ad2
 *  |	 |--source
 *  |	 |--isad?>
 *  |	 |--metadata
 *  |      ....
 *  |    ....
 *  |  
 *  
 *  global has:
 *  - alert.skip
 *  - alert.cancel
 *  - alert
 *  - incentive
 *  - alerts
 *  
 *  alerts has: 
 *  - alerts.alert.lang	
 *  - alerts.alert.skip
 *  - alerts.alert.cancel
 *  - alerts.alert.alert
 *  - ...
 *  
 *  
 *  modes has: 
 *  - mode.source.type
 *  - mode.source
 *  - mode.isad.type
 *  - mode.isad
 *  - mode.metadata
 *  
 *  
 *  The metadata must have the following fields depending on the external sdk:
 *  
 *  VUNGLE:
 *  "idvungle":"VUNGLE_APP_ID", 
 *  "orientation":"auto", 
 *  "sound":"on", 
 *  "back always enabled":"on", 
 *  "immersive":"off", 
 *  "incentivized":"on", 
 *  "incentivized skip title":"", 
 *  "incentivized skip text":"", 
 *  "incentivized close button":"", 
 *  "incentivized keep watching button":"", 
 *  "placement":""
 *  
 *  UNITYADS:
 *  idunity
 *  
 *  FLURRY:
 *  idflurry
 *  flurry_ad_name
 *  
 *  ADCOLONY
 *  idadcolony
 *  zone		
 *  
 *  INMOBI
 *  idinmobi
 *  
 *  VIDCOIN
 *  idvidcoin
 *  placement
 */

public class AdConfigParser {

	/**
	 * Log tag passed to SdkLog.
	 */
	private static final String TAG = "AdConfigParser";
	// We don't use namespaces
	private static final String ns = null;
	//root node
	private static final String TALBEZO_TAG = "talbezo";
	//global attributes member variable:/talbezo/global/*/skipValidate,skipCancel,alert
	private static final String AD_GLOBAL_TAG = "global";
	//alerts attributes
	private static final String AD_ALERTS_TAG = "alerts";
	//talbezo attributes
	private static final String LINKBAN_ID_ATTRIBUTE = "idlinkban";
	//ad attributes + member variable:/talbezo/modes/mode/*/type,statsId,priority,loadInParallel,timeout,skipOffset,oSet
	private static final String AD_FEED_TAG = "modes";
	private static final String AD_TAG = "mode";
	private static final String AD_ACTIVE_ATTRIBUTE = "active";
	private static final String AD_TYPE_ATTRIBUTE = "name";
	private static final String STATS_ID_ATTRIBUTE = "statsid";
	private static final String AD_TIMEOUT_ATTRIBUTE = "timeout";
	private static final String AD_PRIORITY_ATTRIBUTE = "priority";
	private static final String AD_SKIP_OFFSET_ATTRIBUTE = "skip";
	private static final String AD_ORIENTATION_ATTRIBUTE = "orientation";
	private static final String AD_PRELOAD_ATTRIBUTE = "preload";
	private static final String AD_LOADING_METHOD_ATTRIBUTE = "method";
	private static final String AD_LOADING_CALLBACKS_ATTRIBUTE = "custom_loading_callbacks";
	//alerts attributes + member variable:/talbezo/global/alert, /talbezo/global/alerts/alert
	private static final String AD_ALERT_TAG = "alert";
	private static final String AD_ALERT_LANG_ATTRIBUTE = "lang";
	private static final String AD_ALERT_VALIDATE_ATTRIBUTE = "skip";
	private static final String AD_ALERT_CANCEL_ATTRIBUTE = "cancel";
	//incentive attributes
	private static final String AD_INCENTIVE_TAG = "incentive";
	//source attributes
	private static final String AD_SOURCE_TAG = "source";
	private static final String AD_SOURCE_TYPE_ATTRIBUTE = "type";
	//external network attribute of /talbezo/modes/mode, and /talbezo/modes/mode/isad expression
	private static final String AD_EXTERNAL_NETWORK_ATTRIBUTE = "network";
	private static final String AD_ISAD_TAG = "isad";
	//metadata attributes
	private static final String AD_METADATA_TAG="metadata";
	
	//adcolony
	private static final String AD_COLONY_ID = "idadcolony";
	private static final String AD_COLONY_ZONE_ID = "zone";
	private static final String AD_COLONY_CLIENT_OPTIONS = "clientoptions";
	private static final String AD_COLONY_CUSTOM_ID = "customid";
	
	//inmobi
	private static final String INMOBI_ID = "idinmobi";
	
	//Vidcoin
	private static final String VID_COIN_ID = "idvidcoin";
	private static final String VID_COIN_PLACEMENT = "placement";	

	/**
	 * Keyed by alert language. parse seeds the "" entry with defaults. A global alert element
	 * overwrites it, and so does an alerts/alert element without a lang attribute.
	 */
	private Map<String,String> skipAlertText;
	private Map<String,String> skipValidateText;
	private Map<String,String> skipCancelText;
	
	private String linkbanId=null;
	private boolean isIncentive=false;
	
    /**
     * Returns null when the root has no idlinkban attribute or contains no modes element.
     * Otherwise it returns the list of valid ads, which may be empty. Throws when the root element
     * isn't talbezo or the XML is malformed.
     */
    public ArrayList<Ad> parse(String config) throws XmlPullParserException, IOException {
    	linkbanId=null;
    	this.skipAlertText = new HashMap<String,String>();
    	this.skipValidateText = new HashMap<String,String>();
    	this.skipCancelText = new HashMap<String,String>();
    	// Seeds the defaults before any config is read, so every map has a "" entry even when the
    	// config has no global section.
    	this.skipAlertText.put("", Constants.DEFAULT_ALERT_TEXT);
		this.skipValidateText.put("", "Skip");
		this.skipCancelText.put("", "Cancel");

		// getBytes encodes with the platform default charset. Passing a null encoding to setInput
		// lets the parser detect the encoding itself.
		InputStream in=new ByteArrayInputStream(config.getBytes());
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag skips leading whitespace to reach the first start tag. require then throws
            // unless that tag is talbezo.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ns, TALBEZO_TAG);
            
            //Read talbezo linkban id
        	this.linkbanId = parser.getAttributeValue(null, LINKBAN_ID_ATTRIBUTE);
        	if(this.linkbanId==null){
        		 SdkLog.e(TAG,"No linkban id in talbezo config file");
        		 return null;
        	}
            
            // Each child element is consumed completely by readGlobal or skip, so the next END_TAG
            // the loop sees is the one that closes talbezo.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals(AD_GLOBAL_TAG)) {
                    readGlobal(parser);
                } else if (parser.getName().equals(AD_FEED_TAG)) {
                    // Returning here means siblings after modes are never read, so a global
                    // element placed after modes has no effect on the ads.
                    return readFeed(parser);
                } else {
                	//skip unknown tags
                    skip(parser);
                }
            }
            SdkLog.e(TAG,"No tag '" + AD_FEED_TAG + "' in talbezo xml config file.");
        } finally {
            // Runs on every exit, including the early null returns and any exception from the
            // parser.
            in.close();
        }
    	
    	return null;
    }
    
    private void readGlobal(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, AD_GLOBAL_TAG);
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(AD_ALERT_TAG)) {
            	parser.require(XmlPullParser.START_TAG, ns, AD_ALERT_TAG);
            	// getAttributeValue returns null for a missing attribute, so a global alert
            	// without skip or cancel stores null under the "" key.
            	this.skipValidateText.put("",parser.getAttributeValue(null, AD_ALERT_VALIDATE_ATTRIBUTE));
                this.skipCancelText.put("",parser.getAttributeValue(null, AD_ALERT_CANCEL_ATTRIBUTE));
                // If the element has text, the text is formatted and stored, and nextTag moves to
                // the closing tag. For an empty element, next already lands on END_TAG and the
                // require below passes.
                if (parser.next() == XmlPullParser.TEXT) {
                	this.skipAlertText.put("",Utils.formatText(parser.getText()));
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, ns, AD_ALERT_TAG);
            } else if (name.equals(AD_INCENTIVE_TAG)) {
                parser.require(XmlPullParser.START_TAG, ns, AD_INCENTIVE_TAG);
                // The incentive element only needs to be present to set the flag. nextTag throws
                // if the element contains non-whitespace text.
                this.isIncentive=true;
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, ns, AD_INCENTIVE_TAG);
            } else if (name.equals(AD_ALERTS_TAG)) {
            	readAlert(parser);
            } else {
                skip(parser);
            }
        }
        
        parser.require(XmlPullParser.END_TAG, ns, AD_GLOBAL_TAG);
    }

    /**
     * Each alert child writes one entry per map under its lang. Unlike the global alert, a missing
     * attribute falls back to the defaults instead of null. A later alert with the same lang
     * replaces an earlier one, and a missing lang overwrites the "" default.
     */
    private void readAlert(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, AD_ALERTS_TAG);
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(AD_ALERT_TAG)) {
            	parser.require(XmlPullParser.START_TAG, ns, AD_ALERT_TAG);
            	String lang="";
            	String validate="Skip";
            	String cancel="Cancel";
            	String alert=Constants.DEFAULT_ALERT_TEXT;
            	if(parser.getAttributeValue(null, AD_ALERT_LANG_ATTRIBUTE)!=null){
            		lang=parser.getAttributeValue(null, AD_ALERT_LANG_ATTRIBUTE);
            	}
            	if(parser.getAttributeValue(null, AD_ALERT_VALIDATE_ATTRIBUTE)!=null){
            		validate=parser.getAttributeValue(null, AD_ALERT_VALIDATE_ATTRIBUTE);
            	}
            	if(parser.getAttributeValue(null, AD_ALERT_CANCEL_ATTRIBUTE)!=null){
            		cancel=parser.getAttributeValue(null, AD_ALERT_CANCEL_ATTRIBUTE);
            	}
                if (parser.next() == XmlPullParser.TEXT) {
                	alert=Utils.formatText(parser.getText());
                    parser.nextTag();
                }
                this.skipValidateText.put(lang,validate);
                this.skipCancelText.put(lang,cancel);
                this.skipAlertText.put(lang,alert);
                parser.require(XmlPullParser.END_TAG, ns, AD_ALERT_TAG);
            } else {
                skip(parser);
            }
        }
    }
    
    /**
     * Keeps the mode elements' document order and drops every mode for which readMode returns
     * null.
     */
    private ArrayList<Ad> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
    	ArrayList<Ad> ads = new ArrayList<Ad>();

        parser.require(XmlPullParser.START_TAG, ns, AD_FEED_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(AD_TAG)) {
            	Ad ad = readMode(parser);
            	if(ad!=null)
            		ads.add(ad);
            } else {
                skip(parser);
            }
        }  
        return ads;
    }
    
    /**
     * Returns null when the mode is inactive, when its name or network is missing or unknown, or
     * when its source or metadata is invalid. Every Ad receives references to the same alert maps,
     * not copies.
     */
    private Ad readMode(XmlPullParser parser) throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, ns, AD_TAG);
        
        Ad ad = new Ad();
        ad.isIncentive=this.isIncentive;
        ad.linkbanId=this.linkbanId;
        ad.skipAlertMap=this.skipAlertText;
        if(this.skipCancelText!=null) 
        	ad.skipCancelMap=this.skipCancelText;
        if(this.skipValidateText!=null) 
        	ad.skipValidateMap=this.skipValidateText;
        
        // All attributes are read now, while the parser is still on the mode start tag. After the
        // child loop the parser sits on the end tag and attributes can no longer be read.
        String active=parser.getAttributeValue(null, AD_ACTIVE_ATTRIBUTE);
        String adType=parser.getAttributeValue(null, AD_TYPE_ATTRIBUTE);
        String statsId=parser.getAttributeValue(null, STATS_ID_ATTRIBUTE);
        String loadingPriority=parser.getAttributeValue(null, AD_PRIORITY_ATTRIBUTE);
        String loadingMethod=parser.getAttributeValue(null, AD_LOADING_METHOD_ATTRIBUTE);
        String loadingTimeout=parser.getAttributeValue(null, AD_TIMEOUT_ATTRIBUTE);
        String skipOffset=parser.getAttributeValue(null, AD_SKIP_OFFSET_ATTRIBUTE);
        String preloadVideo=parser.getAttributeValue(null, AD_PRELOAD_ATTRIBUTE);
        String orientation=parser.getAttributeValue(null, AD_ORIENTATION_ATTRIBUTE);
        String customLoadingCallbacks=parser.getAttributeValue(null, AD_LOADING_CALLBACKS_ATTRIBUTE);
        
        // Only the exact string "true" enables a mode. A mode without an active attribute is
        // skipped.
        if(active!=null && active.equals("true")){
        	if(adType==null){
        		// skip consumes the rest of the mode subtree so that readFeed resumes at the next
        		// sibling. Returning without it would leave the parser inside this element.
        		skip(parser);
        		return null;
        	}
        	
        	//Set adType
            if(adType.equals("vast"))
    			ad.adType=Ad.TYPE_NATIVE;
            else if(adType.equals("webview"))
    			ad.adType=Ad.TYPE_WEBVIEW;
            else if(adType.equals("mraid"))
    			ad.adType=Ad.TYPE_MRAID;
            else if(adType.equals("woobi"))
    			ad.adType=Ad.TYPE_WOOBI;
            else if(adType.equals("external")){
    			// An external ad also needs a network attribute naming one of six known networks.
    			// Anything else, such as "admob", drops the mode.
    			ad.adType=Ad.TYPE_EXTERNAL;
    			//Set external network id
    			String network=parser.getAttributeValue(null, AD_EXTERNAL_NETWORK_ATTRIBUTE);
    			if (network==null){
    				skip(parser);
    				return null;
    			} else if(network.equals("vungle"))
    				ad.externalNetwork=ExternalAdNetworks.VUNGLE;
    			else if(network.equals("unityads"))
    				ad.externalNetwork=ExternalAdNetworks.UNITY;
    			else if(network.equals("flurry"))
    				ad.externalNetwork=ExternalAdNetworks.FLURRY;
    			else if(network.equals("adcolony"))
    				ad.externalNetwork=ExternalAdNetworks.AD_COLONY;
    			else if(network.equals("inmobi"))
    				ad.externalNetwork=ExternalAdNetworks.INMOBI;
    			else if(network.equals("vidcoin"))
    				ad.externalNetwork=ExternalAdNetworks.VID_COIN;
    			else {
        			skip(parser);
        			return null;
    			}
    		} else {
    			// A name such as "banner" matches no type, so the subtree is skipped and the mode
    			// is dropped.
    			skip(parser);
    			return null;
    		}
        	//Set ad optional data
            if (orientation!=null) ad.orientation=orientation;
            if (preloadVideo!=null) ad.preloadVideo=preloadVideo;
            if (statsId!=null) ad.statsId=statsId;
            // Integer.parseInt throws NumberFormatException on a non-numeric value. Nothing here
            // catches it, so the exception leaves parse.
            if (loadingPriority!=null) ad.loadingPriority=Integer.parseInt(loadingPriority);
            if (loadingMethod!=null && loadingMethod.equals("parallel")) ad.loadInParallel=true;
            // Sets a floor on the timeout. For example, timeout="500" becomes 1000, while "15000"
            // stays 15000.
            if (loadingTimeout!=null) ad.loadingTimeout=Math.max(Integer.parseInt(loadingTimeout),1000);
            if (skipOffset!=null)  ad.skipOffset=Integer.parseInt(skipOffset);
    		if (customLoadingCallbacks!=null && customLoadingCallbacks.equals("true")) ad.mraidCustomLoadingCallbacks=true;

            // If a mode has several source, isad or metadata children, the later ones overwrite
            // the earlier values.
            String source=null, sourceType=null, noad=null, okad=null;
        	JSONObject metadata=null;
    		while (parser.next() != XmlPullParser.END_TAG) {
    			if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
    			String name = parser.getName();
                if (name.equals(AD_SOURCE_TAG)) {
                	parser.require(XmlPullParser.START_TAG, ns, AD_SOURCE_TAG);
                	sourceType = parser.getAttributeValue(null, AD_SOURCE_TYPE_ATTRIBUTE);
                    if (parser.next() == XmlPullParser.TEXT) {
                        source = parser.getText();
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.END_TAG, ns, AD_SOURCE_TAG);
                } else if (name.equals(AD_ISAD_TAG)) {
                	parser.require(XmlPullParser.START_TAG, ns, AD_ISAD_TAG);
                	String type = parser.getAttributeValue(null, AD_SOURCE_TYPE_ATTRIBUTE);
                    if (parser.next() == XmlPullParser.TEXT) {
                    	// The text goes to noad or okad according to the type attribute, and any
                    	// other type discards it. nextTag still runs in every case so that the
                    	// require below finds the end tag.
                    	if (type!=null && type.equals("noad")) 
                    		noad = parser.getText();
                    	else if (type!=null && type.equals("okad"))
                    		okad = parser.getText();
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.END_TAG, ns, AD_ISAD_TAG);
                } else if (name.equals(AD_METADATA_TAG)) {
                	parser.require(XmlPullParser.START_TAG, ns, AD_METADATA_TAG);
                	 if (parser.next() == XmlPullParser.TEXT) {
                 		try {
                 			// Malformed JSON is only logged. metadata keeps its earlier value,
                 			// usually null, which makes an external ad fail the check further
                 			// down.
                 			metadata = new JSONObject(parser.getText());
                		} catch (JSONException e) {
                			SdkLog.e(TAG, "Error parsing config JSON metadata " + e);
                		}
                    	parser.nextTag();
                    }
                	parser.require(XmlPullParser.END_TAG, ns, AD_METADATA_TAG);
                } else {
                    skip(parser);
                }
    		}
    		
    		// The parser now sits on the mode end tag, so the null returns from here on need no
    		// skip call.
    		if (ad.adType == Ad.TYPE_MRAID){
    			if (source==null || sourceType==null) {
            		SdkLog.e(TAG,"Invalid mraid url and/or data.");
            		return null;
            	}
    			// The okad and noad expressions are kept only for MRAID ads and are ignored for
    			// every other type.
    			ad.okAdExpression=okad;
    			ad.noAdExpression=noad;
            	// A source of type "url" is formatted and stored as a URL, while "data" markup is
            	// stored unchanged. Any other type rejects the ad.
            	if(sourceType.equals("url"))
            		ad.mraidUrl=Utils.formatText(source);
            	else if(sourceType.equals("data"))
            		ad.mraid=source;
            	else{
            		SdkLog.e(TAG,"Invalid mraid url and/or data.");
            		return null;
            	}
    		} else if (ad.adType==Ad.TYPE_NATIVE){
    			// The formatted source must be non-null and pass URLUtil.isValidUrl. The webview
    			// and Woobi branches below apply the same check.
    			String vastUrl = Utils.formatText(source);
            	if(vastUrl==null || !URLUtil.isValidUrl(vastUrl)){
            		SdkLog.e(TAG,"Invalid vast url.");
            		return null;
            	}
            	ad.vastUrl=vastUrl;
    		} else if (ad.adType == Ad.TYPE_WEBVIEW){
    			String webviewUrl = Utils.formatText(source);
            	if(webviewUrl==null || !URLUtil.isValidUrl(webviewUrl)){
            		SdkLog.e(TAG,"Invalid webview url.");
            		return null;
            	}
            	ad.webviewUrl=webviewUrl;
    		} else if (ad.adType == Ad.TYPE_WOOBI){
    			String url = Utils.formatText(source);
            	if(url==null || !URLUtil.isValidUrl(url)){
            		SdkLog.e(TAG,"Invalid Woobi url.");
            		return null;
            	}
            	ad.woobiConfigUrl=url;
    		} else if (ad.adType == Ad.TYPE_EXTERNAL){
    			// Every external network reads its settings from the metadata JSON, so an external
    			// ad without metadata is dropped.
    			if(metadata==null) return null;
    			//set up external sdk manager
    			if(ad.externalNetwork==ExternalAdNetworks.VUNGLE)
    				ad = parseVungleParams(ad,metadata);
    			else if(ad.externalNetwork==ExternalAdNetworks.UNITY && jsonStr(metadata,"idunity")!=null)
    				ad = parseUnityParams(ad,metadata);
    			else if(ad.externalNetwork==ExternalAdNetworks.FLURRY && jsonStr(metadata,"idflurry")!=null && jsonStr(metadata,"flurry_ad_name")!=null){
    				try {
						// getString throws only when the key is missing, and the jsonStr checks
						// above have already confirmed both keys.
						ad.flurryId = metadata.getString("idflurry");
						ad.flurryAdSpaceName = metadata.getString("flurry_ad_name");
					} catch (JSONException e) {
            			SdkLog.e(TAG, "Error parsing config JSON metadata " + e);
            			return null;
					}
    			} else if(ad.externalNetwork==ExternalAdNetworks.AD_COLONY && jsonStr(metadata,"idadcolony")!=null && jsonStr(metadata,"zone")!=null)
    				ad = parseAdColonyParams(ad,metadata);
    			else if(ad.externalNetwork==ExternalAdNetworks.INMOBI && jsonStr(metadata,"idinmobi")!=null)
    				ad = parseInMobiParams(ad,metadata);
    			else if(ad.externalNetwork==ExternalAdNetworks.VID_COIN && jsonStr(metadata,"idvidcoin")!=null && jsonStr(metadata,"placement")!=null)
    				ad = parseVidCoinParams(ad,metadata);
    			else {
                    return null;
                }
    		}
        } else {
    		skip(parser);
    		return null;
        }
        return ad;
    }

    
    /**
     * Fills the Vungle fields. Every optional key that is absent from the metadata becomes null.
     */
    private Ad parseVungleParams(Ad ad,JSONObject metadata) {
    	if (jsonStr(metadata,"idvungle")==null) return null;
		ad.vungleId = jsonStr(metadata,"idvungle");
		ad.vungleOrientation = jsonStr(metadata,"orientation");
		ad.vungleSound = jsonStr(metadata,"sound");
		ad.vungleBackAlwaysEnabled = jsonStr(metadata,"back always enabled");
		ad.vungleImmersive = jsonStr(metadata,"immersive");
		ad.vungleIncentivized = jsonStr(metadata,"incentivized");
		ad.vungleSkipTitle = jsonStr(metadata,"incentivized skip title");
		ad.vungleSkipText = jsonStr(metadata,"incentivized skip text");
		ad.vungleCloseButton = jsonStr(metadata,"incentivized close button");
		ad.vungleKeepWatchingButton = jsonStr(metadata,"incentivized keep watching button");
		ad.vunglePlacement = jsonStr(metadata,"placement");
		return ad;
	}
	
	private Ad parseUnityParams(Ad ad,JSONObject metadata) {
		if (jsonStr(metadata,"idunity")==null) return null;
		ad.unityId=jsonStr(metadata,"idunity");  
		ad.unityNoOfferScreen = jsonStr(metadata,"no offer screen");
		ad.unityOpenAnimated = jsonStr(metadata,"open animated");
		ad.unityMute = jsonStr(metadata,"mute");
		ad.unityUseDeviceOrientation = jsonStr(metadata,"use device orientation");
		return ad;
	}
	
	private Ad parseAdColonyParams(Ad ad,JSONObject metadata) {
		if (jsonStr(metadata,"idadcolony")==null || jsonStr(metadata,"zone")==null) return null;
		ad.adColonyId=jsonStr(metadata,"idadcolony");
		ad.adColonyZoneId=jsonStr(metadata,"zone");
		ad.adColonyClientOptions = jsonStr(metadata,"clientoptions");
		ad.adColonyCustomId = jsonStr(metadata,"customid");
		return ad;
	}
	
	private Ad parseInMobiParams(Ad ad,JSONObject metadata) {
		if (jsonStr(metadata,"idinmobi")==null) return null;
		ad.inMobiId=jsonStr(metadata,"idinmobi");
		return ad;
	}
	
	private Ad parseVidCoinParams(Ad ad,JSONObject metadata) {
		if (jsonStr(metadata,"idvidcoin")==null || jsonStr(metadata,"placement")==null) return null;
		ad.vidCoinId=jsonStr(metadata,"idvidcoin");
		ad.vidCoinPlacement=jsonStr(metadata,"placement");
		return ad;
	}
    
    /**
     * Must start on a START_TAG and returns on its matching END_TAG. For <a><b/></a>, depth goes
     * 1, then 2 at b's start, 1 at b's end and 0 at a's end.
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
     * Turns JSONObject's exception for a missing or unusable key into a null return, which the
     * callers test directly.
     */
    private String jsonStr(JSONObject o, String fieldName){
    	String str = null;
    	try {
			str = o.getString(fieldName);
		} catch (JSONException e) {}
    	return str;
    }
}
