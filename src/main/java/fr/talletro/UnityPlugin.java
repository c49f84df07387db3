/*
 * Bridges a Unity game to the Talbezo SDK. Unity calls requestAd and showAd on the shared
 * instance, and both run their work on the activity's UI thread. The SDK's listener callbacks are
 * forwarded back to the Unity GameObject named Talbezo through UnitySendMessage. The Talbezo
 * object returned by requestAd is held so a later showAd can display it.
 */
package fr.talletro;

import android.app.Activity;
import android.widget.Toast;

import com.talbezo.library.Talbezo;
import com.talbezo.library.TalbezoAdProperties;
import com.talbezo.library.TalbezoListener;
import com.talbezo.library.utils.SdkLog;
import com.unity3d.player.UnityPlayer;

public class UnityPlugin implements TalbezoListener {

    private Talbezo talbezoAd;
    private static UnityPlugin instance = null;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static UnityPlugin instance() {
        if (instance == null) {
            instance = new UnityPlugin();
        }
        return instance;
    }

    private Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * String arguments must not be null, since isEmpty and toLowerCase are called on them. An
     * empty string leaves the matching property unset.
     */
    public void requestAd(final String publisherId, final String userId, final String trackingId, final String gender, final int age, final String target) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TalbezoAdProperties adProperties = new TalbezoAdProperties();
                if (!userId.isEmpty()) {
                    adProperties.userId = userId;
                }
                if (!trackingId.isEmpty()) {
                    adProperties.trackingId = trackingId;
                }
                // Gender matches case-insensitively, so MALE becomes male. Any other value leaves
                // targetGender unset.
                if (gender.toLowerCase().equals("male")) {
                    adProperties.targetGender = "male";
                } else if (gender.toLowerCase().equals("female")) {
                    adProperties.targetGender = "female";
                }
                if (!target.isEmpty()) {
                    adProperties.target = target;
                }
                // Age is always copied, with no empty or range check.
                adProperties.targetAge = age;
                UnityPlugin.this.talbezoAd = Talbezo.requestAd(getActivity(), publisherId, UnityPlugin.this, adProperties);
            }
        });
    }

    public void showAd() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing if requestAd has not yet assigned an ad on the UI thread.
                if (UnityPlugin.this.talbezoAd != null) {
                    UnityPlugin.this.talbezoAd.show();
                }
            }
        });
    }

    public static void setDebugLogsEnable(boolean enable) {
        Talbezo.setDebugLogsEnable(enable);
    }

    public static void setTestAdsModeEnable(boolean enable) {
        Talbezo.setTestAdsModeEnable(enable);
    }

    @Override
    public void adLoaded() {
        SdkLog.makeText(getActivity(), "Ad loaded", Toast.LENGTH_SHORT);
        UnityPlayer.UnitySendMessage("Talbezo", "adLoaded", "");
    }

    @Override
    public void adUnavailable(String reason) {
        SdkLog.makeText(getActivity(), "Ad unavailable: " + reason, Toast.LENGTH_LONG);
        // The reason is only shown in the toast; Unity receives an empty message.
        UnityPlayer.UnitySendMessage("Talbezo", "adUnavailable", "");
    }

    @Override
    public void adStarted() {
        SdkLog.makeText(getActivity(), "Ad started", Toast.LENGTH_SHORT);
        UnityPlayer.UnitySendMessage("Talbezo", "adStarted", "");
    }

    @Override
    public void adClosed(boolean completed) {
        SdkLog.makeText(getActivity(), "Ad closed, completed = " + completed, Toast.LENGTH_SHORT);
        // completed is sent as the string true or false.
        UnityPlayer.UnitySendMessage("Talbezo", "adClosed", completed ? "true" : "false");
    }
}
