/*
 * Loads an MRAID interstitial for one Ad and reports the outcome to an AdLoadingListener.
 * requestAd settles the orientation and starts a timeout timer. It then builds an
 * MRAIDInterstitial from inline markup, fetches the markup first on a background task, or fails at
 * once. The interstitial answers through the callback methods below. ad.loadingStatus is the
 * shared switch: each path notifies only while it is still NOT_LOADED_YET and changes it first, so
 * a later path finds it changed and stays silent; finish then drops the listener.
 */
package com.talbezo.library.mraid;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MraidAdManager implements AdManager, MRAIDInterstitialListener, MRAIDNativeFeatureListener {
    private static final String TAG = "MraidAdManager";

    /**
     * Set on every requestAd call, so a later request overwrites the state of the one before it.
     */
    private Context context = null;
    private AdLoadingListener listener = null;
    private Ad ad = null;

    @Override
    public void requestAd(Context context, Ad ad, AdLoadingListener listener) {
        this.context = context;
        this.listener = listener;
        this.ad = ad;

        // A missing or "autorotate" orientation is resolved from the current screen. For example,
        // REVERSE_LANDSCAPE becomes "landscape". Sensor, user and any other value leave it as it
        // was, so null stays null.
        if (ad.orientation == null || ad.orientation != null && ad.orientation.equals("autorotate")) {
            switch (Utils.getScreenOrientation(context)) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    ad.orientation = "landscape";
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    ad.orientation = "portrait";
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                case ActivityInfo.SCREEN_ORIENTATION_USER:
                default:
                    break;
            }
        }

        // Fires once after ad.loadingTimeout milliseconds, whatever the outcome. It reports a
        // timeout only if nothing else has changed the status yet. It always calls finish, so even
        // after a successful load the listener is dropped at that point.
        Timer timer = new Timer(); // starts the ad loading timer
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (MraidAdManager.this.ad.loadingStatus == Ad.NOT_LOADED_YET) {
                    MraidAdManager.this.ad.loadingStatus = Ad.TIMEOUT;
                    MraidAdManager.this.listener.onAdUnavailable(MraidAdManager.this.ad);
                    SdkLog.d(TAG, "Mraid ad's loading timed out after " +
                            MraidAdManager.this.ad.loadingTimeout +
                            " milliseconds.");
                }
                MraidAdManager.this.finish();
                // Ends the timer's background thread once its single task has run.
                timer.cancel();
            }
        }, ad.loadingTimeout);

        // Inline markup takes priority; the URL is used only when there is no markup and URLUtil
        // accepts it.
        if (this.ad.mraid != null) {
            loadMraidView();
        } else if (this.ad.mraidUrl != null && URLUtil.isValidUrl(this.ad.mraidUrl)) {
            new LoadMraidDataTask().execute();
        } else {
            // The guard stops a second report if the timer has already marked the ad TIMEOUT.
            if (this.ad.loadingStatus == Ad.NOT_LOADED_YET) {
                this.ad.loadingStatus = Ad.ERROR;
                this.listener.onAdUnavailable(ad); //no data so noad
                SdkLog.e(TAG, "No valid mraid data or url.");
            }
            finish();
        }
    }

    @Override
    public void showAd() {
    }

    /**
     * Passes when no expression is set, or when okAdExpression occurs in the markup, or when
     * noAdExpression does not. For example, okAdExpression "x" with no "x" in the markup and
     * noAdExpression null gives false. If both are set, either test passing is enough. ad.mraid
     * must be non-null here, which loadMraidView checks first.
     */
    private boolean isOkAd() {
        return ad.okAdExpression == null && ad.noAdExpression == null ||
                ad.okAdExpression != null && ad.mraid.contains(ad.okAdExpression) ||
                ad.noAdExpression != null && !ad.mraid.contains(ad.noAdExpression);
    }

    private void loadMraidView() {
        if (this.ad.mraid != null && isOkAd()) {
            String[] supportedNativeFeatures = {MRAIDNativeFeature.INLINE_VIDEO};
            // The object is not kept here; its result comes back through mraidInterstitialLoaded
            // or mraidInterstitialNoAd. Only inline video is offered as a native feature, with the
            // app's asset folder as the base URL.
            new MRAIDInterstitial(
                    context,
                    "file:///android_asset/",
                    ad,
                    supportedNativeFeatures,
                    this,
                    this,
                    null,
                    ad.mraidCustomLoadingCallbacks
            );
        } else { // no ad
            if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
                // ERROR means there was no markup, for example because the fetch failed.
                // UNAVAILABLE means markup arrived but isOkAd rejected it.
                ad.loadingStatus = this.ad.mraid == null ? Ad.ERROR : Ad.UNAVAILABLE;
                listener.onAdUnavailable(ad);
            }
            finish();
        }
    }

    /**
     * Runs on the background task. It sends a GET with 10-second connect and read timeouts and the
     * platform's http.agent as User-Agent. It returns the body only for HTTP 200; any other status
     * or exception is logged and gives null.
     */
    private String loadMraidData(String urlRequestString) {
        String responseBodyData = null;
        try {
            // System properties are process-wide, so this turns off keep-alive for other HTTP
            // users in the app too.
            System.setProperty("http.keepAlive", "false");

            HttpParams httpParams = new BasicHttpParams();

            final int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            final int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpGet request = new HttpGet(urlRequestString);
            request.setHeader("User-Agent", System.getProperty("http.agent"));
            HttpResponse response = httpClient.execute(request);
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseBodyData = EntityUtils.toString(response.getEntity());
            } else {
                // Thrown so that a non-200 response takes the same log-and-return-null path as a
                // network failure.
                throw new IOException("Server Error. Response code:" + responseCode);
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "Error retrieving MRAID data from MRAID url", e);
        }
        return responseBodyData;
    }


    @Override
    public void mraidInterstitialShow(MRAIDInterstitial mraidView) {
    }

    @Override
    public void mraidInterstitialHide(MRAIDInterstitial mraidView, boolean completionStatus, String mraidData) {
    }

    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial mraidView, String mraidData) {
        // Set before the status check, so it is assigned even for a load that arrives after a
        // timeout.
        ad.adManager = this;
        // A load that arrives after a timeout or error is neither saved nor reported.
        if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
            ad.loadingStatus = Ad.LOADED;
            Talbezo.saveMraidInterstitialCurrentState(mraidView, ad.requestId);
            listener.onAdLoaded(ad);
        }
    }

    @Override
    public void mraidInterstitialNoAd(MRAIDInterstitial mraidView) {
        // Only the first outcome is reported; finish runs either way.
        if (ad.loadingStatus == Ad.NOT_LOADED_YET) {
            ad.loadingStatus = Ad.UNAVAILABLE;
            listener.onAdUnavailable(ad);
        }
        finish();
    }

    @Override
    public void mraidNativeFeatureCallTel(String url) {
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
    }

    @Override
    public void mraidNativeFeaturePlayVastVideo(String url) {
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
    }

    /**
     * After this, no listener is held; every listener call elsewhere is guarded by NOT_LOADED_YET,
     * a status each caller of finish has already left.
     */
    @Override
    public void finish() {
        listener = null;
    }

    /**
     * doInBackground fetches the markup on a worker thread, and onPostExecute builds the view back
     * on the main thread. A failed fetch leaves ad.mraid null, and loadMraidView then reports
     * ERROR.
     */
    class LoadMraidDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            ad.mraid = loadMraidData(ad.mraidUrl);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            loadMraidView();
        }
    }
}
