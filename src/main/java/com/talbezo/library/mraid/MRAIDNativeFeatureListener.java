/*
 * Callbacks for native actions that MRAID content asks for, such as calls, calendar events, video
 * playback, browsing, SMS and saving pictures.
 */
package com.talbezo.library.mraid;

public interface MRAIDNativeFeatureListener {
    public void mraidNativeFeatureCallTel(String url);

    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    public void mraidNativeFeaturePlayVideo(String url);

    public void mraidNativeFeaturePlayVastVideo(String url);

    public void mraidNativeFeatureOpenBrowser(String url);

    public void mraidNativeFeatureSendSms(String url);

    public void mraidNativeFeatureStorePicture(String url);
}
