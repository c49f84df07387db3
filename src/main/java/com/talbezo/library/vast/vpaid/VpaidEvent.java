package com.talbezo.library.vast.vpaid;

import com.talbezo.library.AdTrackingEvents;

/**
 * This enum declares Vpaid (javascript vpaid specifications to be precise) events.
 * Each constant carries the id of the tracking event used by java side for tracking,
 * or -1 when there is none.
 */
public enum VpaidEvent {

    /* api events */
    AdVideoStart(-1),
    /**
     * A value of -1 means the event has no tracking id on the Java side.
     */
    AdVideoComplete(-1),

    /**
     * These ids are used by the Java side as tracking event numbers.
     */
    AdVideoFirstQuartile(AdTrackingEvents.FIRST_QUARTILE),
    AdVideoMidpoint(AdTrackingEvents.MIDPOINT),
    AdVideoThirdQuartile(AdTrackingEvents.THIRD_QUARTILE),
    AdClickThru(AdTrackingEvents.CLICKED),
    AdUserClose(AdTrackingEvents.CLOSED),
    AdPaused(AdTrackingEvents.PAUSE),
    AdPlaying(AdTrackingEvents.RESUME),


    AdRemainingTimeChange(-1),
    AdDurationChange(-1);
    /**
     * The field is public and not final, so any caller can change the value.
     */
    public int adTrackingEvent;

    VpaidEvent(int adTrackerEvent) {
        this.adTrackingEvent = adTrackerEvent;
    }


}
