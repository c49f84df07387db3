/*
 * Holds the settings and run-time state of one ad entry: its type code, loading parameters,
 * skip-alert texts and the fields for each source kind (VAST, MRAID, webview, Woobi and each
 * external network). AdConfigParser builds these objects through the no-argument constructor and
 * fills the public fields directly. Other code reads the loading-status and type constants, calls
 * close to release the attached AdManager, and uses the two predicates to check which extra web
 * views the attached Vast object supplies.
 */
package com.talbezo.library;

import com.talbezo.library.external.ExternalAdNetworks;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.vast.Vast;

import java.util.HashMap;
import java.util.Map;

public class Ad {
	/**
	 * The three accepted values for preloadVideo. The parser copies the "preload" attribute as
	 * written, so other strings can also reach that field.
	 */
	public static final String PRELOADED_VIDEO_ONLY="preloaded_only";
	public static final String STREAMING_VIDEO_ONLY="streaming_only";
	public static final String PRELOADED_VIDEO_IF_READY="preloaded_if_ready";
	
	//ad loading status
	public static final int NOT_LOADED_YET = 0;
	/**
	 * Values for loadingStatus, which starts at NOT_LOADED_YET.
	 */
	public static final int LOADED = 1;
	public static final int UNAVAILABLE = 2;
	public static final int TIMEOUT = 3;
	public static final int ERROR = 4;
	
	//ad types
	public static final int NO_TYPE=0;
	/**
	 * Values for adType. The parser maps the config name "vast" to TYPE_NATIVE and never assigns
	 * NO_TYPE or TYPE_VPAID.
	 */
	public static final int TYPE_NATIVE=1;
	public static final int TYPE_MRAID=2;
	public static final int TYPE_WEBVIEW=3;
	public static final int TYPE_EXTERNAL=4;
	public static final int TYPE_WOOBI=5;
	public static final int TYPE_VPAID=6;
	
	public long id=0;
	public int adType=NO_TYPE;
	public String linkbanId=null; 
	public String statsId="1";
	public long requestId=0;
	public String amount=null; 
	public AdManager adManager=null;
	/**
	 * The parser raises any configured value below 1000 up to 1000.
	 */
	public int loadingTimeout=10000;
	public int loadingPriority=1;
	public boolean loadInParallel=false;
	public int skipOffset=0;
	public int loadingStatus=NOT_LOADED_YET;
	public String skipAlert=Constants.DEFAULT_ALERT_TEXT;
	public String skipValidate="Skip";
	public String skipCancel="Cancel";
	public TalbezoAdProperties properties=null;
	public boolean isIncentive=false;
	
	public String vastUrl=null;
	public Vast vast=null;
	public String preloadVideo=PRELOADED_VIDEO_IF_READY;
	public String cachedVideoFileName=null;
	public boolean videoFinishedCaching=false;
	public String orientation="autorotate";
	
	public String woobiConfigUrl=null;
	public String woobiClickTrackingUrl=null;
	
	public String mraid=null;
	public String mraidUrl=null;
	public String mraidNativeVideoUrl=null;
	
	public String okAdExpression=null, noAdExpression=null;
	public boolean mraidCustomLoadingCallbacks = false;

	public String webviewUrl=null;
	
	public int externalNetwork=0;
	
	//VUNGLE
	public String vungleId=null;
	public String vungleOrientation = null;
	public String vungleSound = null;
	public String vungleBackAlwaysEnabled = null;
	public String vungleImmersive = null;
	public String vungleIncentivized = null;
	public String vungleSkipTitle = null;
	public String vungleSkipText = null;
	public String vungleCloseButton = null;
	public String vungleKeepWatchingButton = null;
	public String vunglePlacement = null;
	
	//UNITYADS
	public String unityId=null;
	public String unityNoOfferScreen = null;
	public String unityOpenAnimated = null;
	public String unityMute = null;
	public String unityUseDeviceOrientation = null;
	
	//FLURRY
	public String flurryId=null;
	public String flurryAdSpaceName = null;
	
	//ADCOLONY
	public String adColonyId=null;
	public String adColonyZoneId = null;
	public String adColonyClientOptions = null;
	public String adColonyCustomId = null;
	
	//INMOBI
	public String inMobiId=null;

	//VIDCOIN
	public String vidCoinId=null;
	public String vidCoinPlacement=null;
	
	/**
	 * Alert texts keyed by the config "lang" attribute. The "" key holds the global default. Ads
	 * from one parse share the same map instances.
	 */
	public Map<String, String> skipAlertMap;
	public Map<String, String> skipValidateMap;
	public Map<String, String> skipCancelMap;
	
	/**
	 * Leaves id at 0 and all three maps null. The parser uses this constructor and then assigns
	 * the shared maps itself.
	 */
	public Ad(){
	}
	
	/**
	 * The id comes from the current time in milliseconds, so two ads created in the same
	 * millisecond get the same id. The maps start empty.
	 */
	public Ad(long pRequestId){
		this.id = System.currentTimeMillis();		
		this.requestId = pRequestId;
		this.skipAlertMap = new HashMap<String,String>();
		this.skipValidateMap = new HashMap<String,String>();
		this.skipCancelMap = new HashMap<String,String>();
	}
	
	/**
	 * An external-network ad keeps its manager running unless the session is ending. The reference
	 * is dropped in every case, so a second close never calls finish again.
	 */
	public void close(boolean isSessionEnd){
		if (adManager != null && (adType!=TYPE_EXTERNAL || isSessionEnd))
			adManager.finish();
		adManager=null;
	}

	/**
	 * True when the Vast object has end-screen content, given either as inline data or as a URL.
	 */
	public boolean hasEndWebView(){
		return vast != null && (vast.endScreenData!=null || vast.endScreenUrl!=null);
	}

	/**
	 * True only when both a top and a bottom web view are defined, each by a URL or by inline
	 * data.
	 */
	public boolean hasBackgroundWebViews(){
		return vast != null && 
			   (vast.topScreenUrl!=null || vast.topScreenData!=null) && 
	           (vast.bottomWebviewUrl!=null || vast.bottomWebviewData!=null);
	}

	/**
	 * Any code without a label here, including NO_TYPE and TYPE_VPAID, yields "Unknown type".
	 */
	public String adTypeString(){
		return adType == TYPE_NATIVE 		? "Native" :
			   adType == TYPE_MRAID 		? "MRAID" :
			   adType == TYPE_WEBVIEW 		? "Webview" :
			   adType == TYPE_EXTERNAL 		? "External" :
			   adType == TYPE_WOOBI 		? "Woobi" : "Unknown type";	   
	}
	
	public String toString(){
		return "Ad " 
				+ "(TYPE: " + this.adTypeString() 
				+ ", LINKEBAN:" + linkbanId 
				+ ", STATSID:" + statsId +")"
				+ "\n TIMEOUT: " + loadingTimeout 
				+ ", PRIORITY: " + loadingPriority 
				+ ", PARALLEL: " + loadInParallel
				+ ", SKIP: " + skipOffset 
				+ "\n SKIP alert: " + skipAlert
				+ "\n VAST URL: " + vastUrl 
				+ ", MRAID URL: " + mraidUrl
				+ ", MRAID DATA: " + mraid
				+ ", WEBVIEW URL: " + webviewUrl
				+ "\n EXTERNAL NETWORK: " + ExternalAdNetworks.getExternalManagerClassPath(this.externalNetwork); 
	}
}
