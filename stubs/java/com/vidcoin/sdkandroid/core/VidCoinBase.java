// Stand-in for the VidCoin SDK (outside code, an ad service): not the real SDK, only what VidCoinAdManager calls.
package com.vidcoin.sdkandroid.core;

public class VidCoinBase {
    public enum VCUserInfos { VC_USER_APP_ID, VC_USER_BIRTH_YEAR, VC_USER_GENDER }

    public enum VCData { VC_DATA_STATUS_CODE, VC_DATA_REWARD }
}
