// Stand-in for the Flurry SDK (outside code, an ad service): not the real SDK, only what FlurryAdManager calls.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH, RENDER, CLICK
}
