// Stand-in for the Unity Ads SDK (outside code, an ad service): not the real SDK, only what UnityAdManager calls.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
    void onFetchCompleted();

    void onFetchFailed();

    void onShow();

    void onHide();

    void onVideoStarted();

    void onVideoCompleted(String itemKey, boolean skipped);
}
