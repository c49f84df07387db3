// Stand-in for the AdColony SDK (outside code, an ad service): not the real SDK, only what AdColonyAdManager calls.
// Once configured with an app id its zones have ads, and each availability listener hears so from
// another thread as the SDK would.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdColony {
    /** The reward of a V4VC zone. */
    public static final int REWARD_AMOUNT = 10;
    static String appId = null;
    static String[] zoneIds = new String[0];
    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
    public static String customId;

    public static void setCustomID(String id) { customId = id; }

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        AdColony.appId = appId;
        AdColony.zoneIds = zoneIds;
    }

    public static void addAdAvailabilityListener(final AdColonyAdAvailabilityListener listener) {
        new Thread(new Runnable() {
            public void run() {
                for (String zoneId : zoneIds) {
                    listener.onAdColonyAdAvailabilityChange(appId != null, zoneId);
                }
            }
        }).start();
    }

    /**
     * Does nothing here; the SDK stops notifying the listener.
     */
    public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {}

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        if (!v4vcListeners.contains(listener)) {
            v4vcListeners.add(listener);
        }
    }
}
