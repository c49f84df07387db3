// Stand-in for the Flurry SDK (outside code, an ad service): not the real SDK, only what FlurryAdManager calls.
package com.flurry.android;

public class FlurryAds {
    public static boolean testAds;

    public static void enableTestAds(boolean enable) { testAds = enable; }
}
