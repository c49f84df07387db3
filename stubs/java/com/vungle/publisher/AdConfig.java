// Stand-in for the Vungle SDK (outside code, an ad service): not the real SDK, only what VungleAdManager calls.
// Play options are kept and not used.
package com.vungle.publisher;

public class AdConfig {
    public Orientation orientation;
    public boolean soundEnabled, backButtonImmediatelyEnabled, immersiveMode, incentivized;
    public String incentivizedUserId, cancelDialogTitle, cancelDialogBodyText, cancelDialogCloseButtonText, cancelDialogKeepWatchingButtonText, placement;

    public void setOrientation(Orientation orientation) { this.orientation = orientation; }
    public void setSoundEnabled(boolean enabled) { soundEnabled = enabled; }
    public void setBackButtonImmediatelyEnabled(boolean enabled) { backButtonImmediatelyEnabled = enabled; }
    public void setImmersiveMode(boolean enabled) { immersiveMode = enabled; }
    public void setIncentivized(boolean incentivized) { this.incentivized = incentivized; }
    public void setIncentivizedUserId(String userId) { incentivizedUserId = userId; }
    public void setIncentivizedCancelDialogTitle(String text) { cancelDialogTitle = text; }
    public void setIncentivizedCancelDialogBodyText(String text) { cancelDialogBodyText = text; }
    public void setIncentivizedCancelDialogCloseButtonText(String text) { cancelDialogCloseButtonText = text; }
    public void setIncentivizedCancelDialogKeepWatchingButtonText(String text) { cancelDialogKeepWatchingButtonText = text; }
    public void setPlacement(String placement) { this.placement = placement; }
}
