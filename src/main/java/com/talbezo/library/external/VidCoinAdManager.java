/*
 * Connects the VidCoin SDK to the same ad manager contract. requestAd stores its arguments, arms a
 * loading timeout, initializes the VidCoin singleton with this object as callback, and passes user
 * details taken from ad.properties. checkLoaded tests the placement and is reached from both the
 * timer and vidCoinCampaignsUpdate. Success goes through adLoaded and failure through
 * notifyAdNotAvailable. isNotified and ad.loadingStatus together let a request's listener hear
 * only one outcome. The close callback stores the reward in ad.amount and derives completion from
 * the status code before reporting through Talbezo.
 */
package com.talbezo.library.external;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.vidcoin.sdkandroid.VidCoin;
import com.vidcoin.sdkandroid.core.VidCoinBase;
import com.vidcoin.sdkandroid.core.interfaces.VidCoinCallBack;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class VidCoinAdManager implements AdManager, VidCoinCallBack {
	private static String TAG = "VidCoinManager";
	private boolean adCompleted = false;
	private Context context = null;
	private Ad ad = null;
	private AdLoadingListener adLoadingListener = null;
	private VidCoin mVidCoin;
	/**
	 * Reset by each request and set once the listener has heard loaded or unavailable. adLoaded
	 * checks it before posting, so later campaign updates post nothing.
	 */
	private boolean isNotified = false;
	
	public VidCoinAdManager() {
	}
	
	@Override
	public void requestAd(final Context context, final Ad ad, final AdLoadingListener adLoadingListener) {
		this.ad = ad;
        this.adLoadingListener = adLoadingListener;
        this.context = context;
        isNotified = false;
        
		// set timeout for the ad loading
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	// checkLoaded tests the ids before it touches mVidCoin, so a timer on a request
            	// that failed with ERROR never uses an uninitialized mVidCoin.
            	if (checkLoaded()) {
            		adLoaded();
            	}
            	else {
            		notifyAdNotAvailable("VidCoin ad's loading timed out after " + VidCoinAdManager.this.ad.loadingTimeout + " milliseconds.", Ad.TIMEOUT);
            	}
            	timer.cancel();
            }
        }, ad.loadingTimeout);
        
        // Both the id and the placement are required. If either is missing, ERROR is reported at
        // once and the SDK is not touched.
        if (ad.vidCoinId != null && ad.vidCoinPlacement != null) {
        	mVidCoin = VidCoin.getInstance();
			// Init runs on every valid request, and the cast requires an Activity context.
			mVidCoin.init((Activity)context, ad.vidCoinId, this);
		    mVidCoin.setVidCoinCallBack(this);
		    mVidCoin.setVerboseTag(Constants.DEBUG);
		    if (ad.properties != null) {
			    HashMap<VidCoinBase.VCUserInfos, String> userInfoMap = new HashMap<VidCoinBase.VCUserInfos, String>();
			    if (ad.properties.userId != null) {
			    	userInfoMap.put(VidCoinBase.VCUserInfos.VC_USER_APP_ID, ad.properties.userId);
			    }
			    if (ad.properties.targetAge > 0) {
			    	// The birth year is the current calendar year minus targetAge, so an age of 30
			    	// gives the current year minus 30. Ages of 0 or below send no birth year.
			    	int year = Calendar.getInstance().get(Calendar.YEAR) - ad.properties.targetAge;
			    	userInfoMap.put(VidCoinBase.VCUserInfos.VC_USER_BIRTH_YEAR, String.valueOf(year));
			    }
			    if (ad.properties.targetGender != null) {
			    	// Any value other than exactly "male", including "Male", maps to the female
			    	// constant.
			    	userInfoMap.put(VidCoinBase.VCUserInfos.VC_USER_GENDER, ad.properties.targetGender.equals("male") ? "VC_USER_GENDER_MALE" : "VC_USER_GENDER_FEMALE");
			    }
			    // setUserInfos is called only when at least one field was filled.
			    if(!userInfoMap.isEmpty()) {
			    	mVidCoin.setUserInfos(userInfoMap);
			    }
		    }
        }
        else {
        	notifyAdNotAvailable("One of VidCoin identifier is null (game id, secret or placement)", Ad.ERROR);
        }
	}
	
	private boolean checkLoaded() {
		return (ad.vidCoinId != null && ad.vidCoinPlacement != null && mVidCoin.videoIsAvailableForPlacement(ad.vidCoinPlacement));
	}
	
	/**
	 * A second call that arrives before the first post has run still posts, but the status check
	 * inside the runnable drops the duplicate.
	 */
	private void adLoaded() {
		if (!isNotified) {
			Handler mainHandler = new Handler(context.getMainLooper());
			 
			Runnable runnable = new Runnable() {
			@Override
			public void run() {
			 if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
					ad.loadingStatus = Ad.LOADED;
	         		adLoadingListener.onAdLoaded(ad);
	         		isNotified = true;
	         	}
			}
			};
			
			mainHandler.post(runnable);
		}
	}
	
	private void adFailed(final String reason, final int status) {
		Handler mainHandler = new Handler(context.getMainLooper());
		 
		Runnable runnable = new Runnable() {
		@Override
		public void run() {
			notifyAdNotAvailable(reason, status);
		}
		};
		 
		mainHandler.post(runnable);
	}

	@Override
	public void showAd() {
		// Plays only if the placement has a video; otherwise nothing happens and no callback
		// follows.
		if(mVidCoin.videoIsAvailableForPlacement(ad.vidCoinPlacement))
			mVidCoin.playAdForPlacement((Activity)context, ad.vidCoinPlacement, -1);
	}

	@Override
	public void finish() {}
	
	private void notifyAdNotAvailable(String reason, int loadingStatus) {
		// Unlike the load path, this check runs synchronously. The timer thread calls it directly,
		// while SDK-driven failures reach it through adFailed's post.
		if (!isNotified && ad.loadingStatus == Ad.NOT_LOADED_YET) {
			isNotified = true;
			ad.loadingStatus = loadingStatus;
			adLoadingListener.onAdUnavailable(ad);
			SdkLog.d(TAG, reason);
		}
	}
	
	@Override
	public void vidCoinCampaignsUpdate() {
		// Campaign updates arriving after a result are ignored through adLoaded's isNotified
		// check.
		if (checkLoaded()) {
			adLoaded();
		}
	}
	
	@Override
	public void vidCoinViewWillAppear() {
		Handler mainHandler = new Handler(context.getMainLooper());
		 
		Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			Talbezo.adStarted(ad);
		}
		};
		 mainHandler.post(myRunnable);
	}

	@Override
	public void vidCoinDidValidateView(HashMap<VidCoinBase.VCData, String> viewInformation) {}

	@Override
	public void vidCoinViewDidDisappearWithViewInformation(HashMap<VidCoinBase.VCData, String> viewInformation) {
	    String statusCode = viewInformation.get(VidCoinBase.VCData.VC_DATA_STATUS_CODE);
		String reward = viewInformation.get(VidCoinBase.VCData.VC_DATA_REWARD);
		
		Handler mainHandler = new Handler(context.getMainLooper());
		 
		// The reward is stored before posting, so Talbezo.adClosed sees ad.amount already set. A
		// missing status code counts as not completed.
		ad.amount = reward;
		adCompleted = (statusCode != null && statusCode.equals("VC_STATUS_CODE_SUCCESS"));
		
		Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			Talbezo.adClosed(ad, adCompleted);
		}
		};
		 mainHandler.post(myRunnable);
	}
}
