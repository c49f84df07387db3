// Stand-in for the Vungle SDK (outside code, an ad service): not the real SDK, only what VungleAdManager calls.
package com.vungle.publisher;

public interface EventListener {
    void onAdEnd(boolean wasCallToActionClicked);

    void onAdStart();

    void onCachedAdAvailable();

    void onAdUnavailable(String reason);

    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
