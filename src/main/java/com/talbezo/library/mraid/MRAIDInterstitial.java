package com.talbezo.library.mraid;

import android.content.Context;
import android.view.ViewGroup;

import com.talbezo.library.Ad;

/**
 * A full screen MRAID ad: builds the MRAIDView of ad.mraid and reports its load, no ad, show and
 * hide to its MRAIDInterstitialListener, and to the MRAIDViewListener when one is given.
 */
public class MRAIDInterstitial implements MRAIDViewListener {
    private final MRAIDView mraidView;
    private final MRAIDViewListener viewListener;
    private MRAIDInterstitialListener listener;

    /**
     * The view is built and its page loaded here. This object is its listener and forwards each
     * call. listener must not be null, as the calls below use it unchecked.
     */
    public MRAIDInterstitial(Context context, String baseUrl, Ad ad, String[] supportedNativeFeatures, MRAIDInterstitialListener listener,
                             MRAIDNativeFeatureListener nativeFeatureListener, MRAIDViewListener viewListener, boolean customLoadingCallbacks) {
        this.listener = listener;
        this.viewListener = viewListener;
        // true makes the creative's placement "interstitial".
        this.mraidView = new MRAIDView(context, baseUrl, ad.mraid, supportedNativeFeatures, this, nativeFeatureListener, true, customLoadingCallbacks);
    }

    /**
     * Hands the interstitial's callbacks over to another listener, such as the screen showing it.
     */
    public void setListener(MRAIDInterstitialListener listener) {
        // Later calls go only to the new listener.
        this.listener = listener;
    }

    public boolean isUseCustomClose() {
        return mraidView.isUseCustomClose();
    }

    /**
     * Displays the ad full screen in the given container and tells the creative it is shown.
     */
    public void show(ViewGroup container) {
        // Taken off any former container first, as a view has only one parent.
        if (mraidView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mraidView.getParent()).removeView(mraidView);
        }
        container.addView(mraidView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The creative is told once the view is in the container, and then the listener hears of
        // the show.
        mraidView.showToCreative();
        listener.mraidInterstitialShow(this);
    }

    public void destroy() {
        mraidView.destroy();
    }

    @Override
    public void mraidViewLoaded(MRAIDView view, String mraidData) {
        // The view listener hears each event before the interstitial listener does.
        if (viewListener != null) {
            viewListener.mraidViewLoaded(view, mraidData);
        }
        listener.mraidInterstitialLoaded(this, mraidData);
    }

    @Override
    public void mraidNoAd(MRAIDView view) {
        if (viewListener != null) {
            viewListener.mraidNoAd(view);
        }
        listener.mraidInterstitialNoAd(this);
    }

    @Override
    public void mraidViewClose(MRAIDView view, boolean completionStatus, String mraidData) {
        if (viewListener != null) {
            viewListener.mraidViewClose(view, completionStatus, mraidData);
        }
        listener.mraidInterstitialHide(this, completionStatus, mraidData);
    }

    @Override
    public void mraidViewExpand(MRAIDView view) {
        if (viewListener != null) {
            viewListener.mraidViewExpand(view);
        }
    }

    @Override
    public boolean mraidViewResize(MRAIDView view, int width, int height, int offsetX, int offsetY) {
        // Without a view listener, a resize is refused.
        return viewListener != null && viewListener.mraidViewResize(view, width, height, offsetX, offsetY);
    }
}
