// Stand-in for the Vungle SDK (outside code, an ad service): not the real SDK, only what VungleAdManager calls.
// Once initialised with an app id it has an ad cached; playing it reports the ad started, then a
// completed view, from another thread as the SDK would.
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();
    private String appId = null;
    private EventListener eventListener = null;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        this.appId = appId;
    }

    public void setEventListener(final EventListener listener) {
        eventListener = listener;
        if (listener != null && isCachedAdAvailable()) {
            new Thread(new Runnable() {
                public void run() {
                    listener.onCachedAdAvailable();
                }
            }).start();
        }
    }

    public boolean isCachedAdAvailable() {
        return appId != null;
    }

    public void playAd(AdConfig adConfig) {
        final EventListener listener = eventListener;
        new Thread(new Runnable() {
            public void run() {
                listener.onAdStart();
                listener.onAdEnd(false);
                // Always a full 15000 ms view here; the SDK reports actual watch time.
                listener.onVideoView(true, 15000, 15000);
            }
        }).start();
    }
}
