// Stand-in for the InMobi SDK (outside code, an ad service): not the real SDK, only what InMobiAdManager calls.
package com.inmobi.monetization;

public enum IMErrorCode {
    INVALID_REQUEST, INTERNAL_ERROR, NO_FILL
}
