// Stand-in for the Vungle SDK (outside code, an ad service): not the real SDK, only what VungleAdManager calls.
package com.vungle.publisher;

public enum Orientation {
    autoRotate, matchVideo
}
