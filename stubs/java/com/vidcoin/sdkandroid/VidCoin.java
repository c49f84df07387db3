// Stand-in for the VidCoin SDK (outside code, an ad service): not the real SDK, only what VidCoinAdManager calls.
// Once initialised with a game id its placements have a video, which it tells through a campaigns
// update; playing reports the view appearing, then a validated, successful view with its reward,
// from another thread as the SDK would. User infos and the verbose tag are kept and do nothing more.
package com.vidcoin.sdkandroid;

import android.app.Activity;

import com.vidcoin.sdkandroid.core.VidCoinBase;
import com.vidcoin.sdkandroid.core.interfaces.VidCoinCallBack;

import java.util.HashMap;

public class VidCoin extends VidCoinBase {
    /** The reward of a watched video. */
    public static final String REWARD = "10";
    private static final VidCoin instance = new VidCoin();
    private String gameId = null;
    private VidCoinCallBack callBack = null;
    public boolean verbose;
    public HashMap<VCUserInfos, String> userInfos;

    public static VidCoin getInstance() {
        return instance;
    }

    public void init(Activity activity, String gameId, VidCoinCallBack callBack) {
        this.gameId = gameId;
        this.callBack = callBack;
        new Thread(new Runnable() {
            public void run() {
                VidCoin.this.callBack.vidCoinCampaignsUpdate();
            }
        }).start();
    }

    public void setVidCoinCallBack(VidCoinCallBack callBack) { this.callBack = callBack; }

    public void setVerboseTag(boolean verbose) { this.verbose = verbose; }

    public void setUserInfos(HashMap<VCUserInfos, String> userInfos) { this.userInfos = userInfos; }

    public boolean videoIsAvailableForPlacement(String placement) {
        return gameId != null && placement != null;
    }

    /**
     * Every view succeeds here with the fixed reward; the SDK can report other status codes.
     */
    public void playAdForPlacement(Activity activity, String placement, int requestCode) {
        final VidCoinCallBack current = callBack;
        new Thread(new Runnable() {
            public void run() {
                current.vidCoinViewWillAppear();
                HashMap<VCData, String> information = new HashMap<VCData, String>();
                information.put(VCData.VC_DATA_STATUS_CODE, "VC_STATUS_CODE_SUCCESS");
                information.put(VCData.VC_DATA_REWARD, REWARD);
                current.vidCoinDidValidateView(information);
                current.vidCoinViewDidDisappearWithViewInformation(information);
            }
        }).start();
    }
}
