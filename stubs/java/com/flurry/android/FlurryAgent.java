// Stand-in for the Flurry SDK (outside code, an ad service): not the real SDK, only what FlurryAdManager calls.
// Sessions and logs are kept and do nothing more; an agent initialised with an API key serves ads.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    private static String apiKey = null;
    public static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) { logEnabled = enabled; }

    public static void init(Context context, String key) { apiKey = key; }

    public static boolean isInitialized() { return apiKey != null; }

    public static void onStartSession(Context context, String key) {}

    public static void onEndSession(Context context) {}
}
