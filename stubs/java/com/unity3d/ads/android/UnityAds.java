// Stand-in for the Unity Ads SDK (outside code, an ad service): not the real SDK, only what UnityAdManager calls.
// Once initialised with a game id it has an ad to show and says so; showing reports the video
// started and completed unskipped, then hidden, from another thread as the SDK would. Debug and
// test modes are kept and do nothing more.
package com.unity3d.ads.android;

import android.app.Activity;

import java.util.HashMap;

public class UnityAds {
    private static String gameId = null;
    private static IUnityAdsListener listener = null;
    public static boolean debugMode, testMode;

    public static void init(Activity activity, String gameId, final IUnityAdsListener listener) {
        UnityAds.gameId = gameId;
        UnityAds.listener = listener;
        new Thread(new Runnable() {
            public void run() {
                listener.onFetchCompleted();
            }
        }).start();
    }

    public static void setDebugMode(boolean debug) { debugMode = debug; }

    public static void setTestMode(boolean test) { testMode = test; }

    public static void setListener(IUnityAdsListener listener) { UnityAds.listener = listener; }

    public static void changeActivity(Activity activity) {}

    public static boolean canShow() {
        return gameId != null;
    }

    public static boolean canShowAds() {
        return gameId != null;
    }

    public static boolean show() {
        return show(null);
    }

    public static boolean show(HashMap<String, Object> options) {
        final IUnityAdsListener current = listener;
        new Thread(new Runnable() {
            public void run() {
                current.onShow();
                current.onVideoStarted();
                current.onVideoCompleted("reward", false);
                current.onHide();
            }
        }).start();
        return true;
    }
}
