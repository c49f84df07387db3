// Stand-in for the InMobi SDK (outside code, an ad service): not the real SDK, only what InMobiAdManager calls.
package com.inmobi.commons;

import android.content.Context;

public class InMobi {
    private static String propertyId = null;

    public static void initialize(Context context, String propertyId) { InMobi.propertyId = propertyId; }

    public static boolean isInitialized() { return propertyId != null; }
}
