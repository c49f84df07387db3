/*
 * Turns an ad's externalNetwork code into the manager object that serves it. Each code maps to a
 * class name in this package, and that class is created by reflection on first use. The instance
 * is kept in a static field per network, so later ads for the same network get the same manager.
 * The managers shown store the current ad and listener in fields, so each requestAd on a shared
 * manager replaces what the previous request stored.
 */
package com.talbezo.library.external;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.utils.SdkLog;

public class ExternalAdNetworks {
    public static final String TAG = "ExternalAdNetworks";

    /**
     * Network codes compared against ad.externalNetwork; each one maps to one class name and one
     * cache field below.
     */
    public static final int VUNGLE = 1;
    public static final int FLURRY = 2;
    public static final int UNITY = 3;
    public static final int AD_COLONY = 4;
    public static final int INMOBI = 5;
    public static final int VID_COIN = 6;

    /**
     * Cached managers, one per network, are filled lazily by getExternalAdManager and are not
     * cleared in this class.
     */
    public static AdManager vungleAdManager = null;
    public static AdManager unityAdManager = null;
    public static AdManager flurryAdManager = null;
    public static AdManager adColonyAdManager = null;
    public static AdManager inMobiAdManager = null;
    public static AdManager vidCoinAdManager = null;

    public static String EXTERNAL_PACKAGE = "com.talbezo.library.external";

    /**
     * Returns the fully qualified class name for a network code, or null for a code that has no
     * case, such as 0 or 7.
     */
    public static String getExternalManagerClassPath(int externalNetwork) {
        String externalManagerClass = null;

        switch (externalNetwork) {
            case VUNGLE:
                externalManagerClass = EXTERNAL_PACKAGE + ".VungleAdManager";
                break;
            case UNITY:
                externalManagerClass = EXTERNAL_PACKAGE + ".UnityAdManager";
                break;
            case FLURRY:
                externalManagerClass = EXTERNAL_PACKAGE + ".FlurryAdManager";
                break;
            case AD_COLONY:
                externalManagerClass = EXTERNAL_PACKAGE + ".AdColonyAdManager";
                break;
            case INMOBI:
                externalManagerClass = EXTERNAL_PACKAGE + ".InMobiAdManager";
                break;
            case VID_COIN:
                externalManagerClass = EXTERNAL_PACKAGE + ".VidCoinAdManager";
                break;
        }
        return externalManagerClass;
    }

    /**
     * On a cache hit the cached manager is returned and ad.adManager is left unchanged. Only a
     * first creation also stores the new instance in ad.adManager.
     */
    public static AdManager getExternalAdManager(Ad ad) {
        AdManager adManager = null;

        if (ad.externalNetwork == VUNGLE && vungleAdManager != null) {
            adManager = vungleAdManager;
        } else if (ad.externalNetwork == UNITY && unityAdManager != null) {
            adManager = unityAdManager;
        } else if (ad.externalNetwork == FLURRY && flurryAdManager != null) {
            adManager = flurryAdManager;
        } else if (ad.externalNetwork == AD_COLONY && adColonyAdManager != null) {
            adManager = adColonyAdManager;
        } else if (ad.externalNetwork == INMOBI && inMobiAdManager != null) {
            adManager = inMobiAdManager;
        } else if (ad.externalNetwork == VID_COIN && vidCoinAdManager != null) {
            adManager = vidCoinAdManager;
        } else {
            try {
                // Reflection needs the class to be present and to have an accessible no-argument
                // constructor. Otherwise one of the caught exceptions is logged and null is
                // returned; nothing is cached, so the next call tries again.
                Class<?> extAdManagerClass = Class.forName(getExternalManagerClassPath(ad.externalNetwork));
                ad.adManager = (AdManager) extAdManagerClass.newInstance();
            } catch (ClassNotFoundException e) {
                SdkLog.e(TAG, "Error finding external network class.");
                return null;
            } catch (InstantiationException e) {
                SdkLog.e(TAG, "Error instantiating external network class.");
                return null;
            } catch (IllegalAccessException e) {
                SdkLog.e(TAG, "Error accessing external network class.");
                return null;
            }

            // Storing the instance in the field for its network sends the next ad with the same
            // code down the cache path above.
            if (ad.externalNetwork == VUNGLE) {
                vungleAdManager = ad.adManager;
            } else if (ad.externalNetwork == UNITY) {
                unityAdManager = ad.adManager;
            } else if (ad.externalNetwork == FLURRY) {
                flurryAdManager = ad.adManager;
            } else if (ad.externalNetwork == AD_COLONY) {
                adColonyAdManager = ad.adManager;
            } else if (ad.externalNetwork == INMOBI) {
                inMobiAdManager = ad.adManager;
            } else if (ad.externalNetwork == VID_COIN) {
                vidCoinAdManager = ad.adManager;
            }
            adManager = ad.adManager;
        }
        return adManager;
    }
}
