// Stand-in for the AdColony SDK (outside code, an ad service): not the real SDK, only what AdColonyAdManager calls.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
