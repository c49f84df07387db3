// Stand-in for the VidCoin SDK (outside code, an ad service): not the real SDK, only what VidCoinAdManager calls.
package com.vidcoin.sdkandroid.core.interfaces;

import com.vidcoin.sdkandroid.core.VidCoinBase;

import java.util.HashMap;

public interface VidCoinCallBack {
    void vidCoinCampaignsUpdate();

    void vidCoinViewWillAppear();

    void vidCoinDidValidateView(HashMap<VidCoinBase.VCData, String> viewInformation);

    void vidCoinViewDidDisappearWithViewInformation(HashMap<VidCoinBase.VCData, String> viewInformation);
}
