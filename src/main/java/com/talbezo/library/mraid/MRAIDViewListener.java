/*
 * Callbacks an MRAID view uses to report expand, close, resize, a finished load or that it had no
 * ad.
 */
package com.talbezo.library.mraid;

public interface MRAIDViewListener {
    public void mraidViewExpand(MRAIDView mraidView);

    public void mraidViewClose(MRAIDView mraidView, boolean completionStatus, String mraidData);

    public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);

    public void mraidViewLoaded(MRAIDView mraidView, String mraidData);

    public void mraidNoAd(MRAIDView mraidView);
}
