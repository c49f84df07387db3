/*
 * String names for native features that a caller can list as supported when it builds an MRAID
 * view.
 */
package com.talbezo.library.mraid;

public final class MRAIDNativeFeature {
    public static final String CALENDAR = "calendar";
    public static final String INLINE_VIDEO = "inlineVideo";
    public static final String SMS = "sms";
    public static final String STORE_PICTURE = "storePicture";
    public static final String TEL = "tel";
}
