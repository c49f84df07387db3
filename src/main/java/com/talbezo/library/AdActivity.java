/*
 * Shows the ad held by Talbezo.currentInstance full screen and reports its start, clicks, tracking
 * events and close to Talbezo and AdTracker. onCreate checks that the launching intent's requestId
 * still matches the current instance, then picks one path by ad type: an MRAID interstitial, a
 * preloaded web view page, a VPAID page, or a VideoView with optional top, bottom and end pages.
 * The paths share the flags started, completed and closed. Every exit goes through close, which
 * reports adClosed once with the completion flag and finishes the activity.
 */
package com.talbezo.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.talbezo.library.mraid.MRAIDInterstitial;
import com.talbezo.library.mraid.MRAIDInterstitialListener;
import com.talbezo.library.vast.MediaUrl;
import com.talbezo.library.vast.vpaid.VPaidHtmlHelper;
import com.talbezo.library.vast.vpaid.VpaidEvent;
import com.talbezo.library.vast.vpaid.VpaidWebViewInterface;
import com.talbezo.library.vast.vpaid.VpaidWebViewListener;
import com.talbezo.library.webview.VideoEnabledWebView;
import com.talbezo.library.webview.WebViewInterface;

/**
 * Full screen display of the loaded ad of Talbezo.currentInstance: VAST and Woobi videos, web view
 * and VPAID pages, MRAID interstitials. The library ships no resources, so the screen is built in
 * code.
 */
public class AdActivity extends Activity implements VpaidWebViewListener, MRAIDInterstitialListener {
	private static final int PROGRESS_INTERVAL = 250;

	private Ad ad = null;
	private FrameLayout layout = null;
	private Button closeButton = null;
	private final Handler handler = new Handler();
	/**
	 * Set only by the video and VPAID paths on first play, so onPause leaves web view and MRAID
	 * ads alone.
	 */
	private boolean started = false;
	/**
	 * Passed to adClosed; set by video completion, the page's finish, a VPAID AdVideoComplete or
	 * the MRAID completion status.
	 */
	private boolean completed = false;
	private boolean paused = false;
	private boolean closed = false;

	private VideoView videoView = null;
	private Button skipButton = null;
	/**
	 * Quartile events already sent, 0 to 3; completion is tracked apart from these.
	 */
	private int trackedQuartiles = 0;

	private VideoEnabledWebView webView = null;
	private boolean isVpaid = false;

	private final Runnable progressTracker = new Runnable() {
		@Override
		public void run() {
			// Skips the check until the player knows its duration, which also avoids dividing by
			// zero; e.g. 7500 of 10000 ms gives 75 percent.
			if (videoView.getDuration() > 0) {
				trackProgress(videoView.getCurrentPosition() * 100 / videoView.getDuration());
			}
			// Reschedules itself until showEndScreen, close or onDestroy removes it.
			handler.postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Talbezo talbezo = Talbezo.currentInstance;
		// A missing instance, a requestId that differs from the intent's (0 when absent) or no
		// loaded ad finishes the screen without any Talbezo callback.
		if (talbezo == null || talbezo.requestId != getIntent().getLongExtra("requestId", 0) || talbezo.loadedAd == null) {
			finish();
			return;
		}
		ad = talbezo.loadedAd;

		// Both window requests must come before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Talbezo.ORIENTATION_PORTRAIT.equals(ad.orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (Talbezo.ORIENTATION_LANDSCAPE.equals(ad.orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		setContentView(layout);

		MediaUrl mediaUrl = ad.vast == null ? null : ad.vast.getValidMediaUrl();
		if (ad.adType == Ad.TYPE_MRAID) {
			showMraid(talbezo.mraidInterstitial);
		} else if (ad.adType == Ad.TYPE_WEBVIEW) {
			if (showWebView(talbezo.webView, talbezo.webViewInterface)) {
				// Web view ads count as started as soon as their page is on screen; MRAID start
				// comes from mraidInterstitialShow, video from onPrepared and VPAID from
				// AdVideoStart.
				Talbezo.adStarted(ad);
			}
		} else if (mediaUrl != null && mediaUrl.getType() == Ad.TYPE_VPAID) {
			isVpaid = true;
			showVpaid(talbezo, mediaUrl);
		} else if (mediaUrl != null) {
			showVideo(mediaUrl);
		} else {
			// Nothing to show: close reports adClosed with completed false.
			close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only an ad that is playing is paused; the paused flag lets onResume resume, and track
		// RESUME, only after a pause.
		if (started && !completed && !closed) {
			paused = true;
			if (videoView != null) {
				videoView.pause();
				AdTracker.trackVastOnly(ad, AdTrackingEvents.PAUSE);
			} else if (isVpaid) {
				webView.evaluateJavascript("pauseAd();", null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
			if (videoView != null) {
				videoView.start();
				AdTracker.trackVastOnly(ad, AdTrackingEvents.RESUME);
			} else if (isVpaid) {
				webView.evaluateJavascript("resumeAd();", null);
			}
		}
	}

	/**
	 * Not calling super keeps back from finishing the screen while only the video or the Skip
	 * control shows.
	 */
	@Override
	public void onBackPressed() {
		// Back acts as the close control, where one is shown.
		if (closeButton != null) {
			close();
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(progressTracker);
		if (webView != null) {
			// Detaches the page before destruction, as showWebView does from any earlier parent,
			// since a view has only one parent.
			layout.removeView(webView);
		}
		super.onDestroy();
	}

	/* VIDEO */

	private void showVideo(MediaUrl mediaUrl) {
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		layout.addView(column, matchParent());
		// With background pages the column splits 1:2:1 by weight, so the video frame takes half
		// the height, e.g. 400 of 800 px; without them it fills the column.
		if (ad.hasBackgroundWebViews()) {
			column.addView(screenWebView(ad.vast.topScreenData, ad.vast.topScreenUrl), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}
		FrameLayout videoFrame = new FrameLayout(this);
		videoView = new VideoView(this);
		videoFrame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		column.addView(videoFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
		if (ad.hasBackgroundWebViews()) {
			column.addView(screenWebView(ad.vast.bottomWebviewData, ad.vast.bottomWebviewUrl), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}

		// Added to the frame after the column so it draws on top, in the top end corner; hidden
		// until trackProgress reaches the skip offset.
		skipButton = addButton("Skip", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmSkip();
			}
		});
		skipButton.setVisibility(View.GONE);

		// A fully cached video plays from the app's file; otherwise the media URL is streamed.
		if (ad.videoFinishedCaching) {
			videoView.setVideoPath(getFileStreamPath(ad.cachedVideoFileName).getAbsolutePath());
		} else {
			videoView.setVideoURI(Uri.parse(mediaUrl.getUrl()));
		}
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				videoView.start();
				// onPrepared may run again; only the first run reports adStarted and starts the
				// progress tracker.
				if (!started) {
					started = true;
					Talbezo.adStarted(ad);
					handler.post(progressTracker);
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				videoCompleted();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				// A player error closes the ad at once; returning true marks the error handled.
				close();
				return true;
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only the lifting of a touch counts as a click; returning true consumes every
				// touch event.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					videoClicked();
				}
				return true;
			}
		});
	}

	/**
	 * Tracks the quartiles that playing has passed and shows the skip control once it reaches the
	 * skip offset, both in percent of the video.
	 */
	private void trackProgress(int percent) {
		// Sends each quartile passed since the last call, in order; e.g. from none tracked, 60
		// percent sends FIRST_QUARTILE and FIRST_QUARTILE + 1, leaving trackedQuartiles at 2 until
		// 75 is reached.
		while (trackedQuartiles < 3 && percent >= (trackedQuartiles + 1) * 25) {
			AdTracker.trackVastOnly(ad, AdTrackingEvents.FIRST_QUARTILE + trackedQuartiles);
			trackedQuartiles++;
		}
		// The VAST skip offset wins when positive, else the ad's own; with both 0 or less the Skip
		// button shows at the first check.
		int skipOffset = ad.vast.skipOffset > 0 ? ad.vast.skipOffset : ad.skipOffset;
		if (percent >= skipOffset && !completed) {
			skipButton.setVisibility(View.VISIBLE);
		}
	}

	private void videoClicked() {
		// The Woobi click tracking URL comes before the first VAST click-through; with neither,
		// the tap is ignored and no click is reported.
		String url = ad.woobiClickTrackingUrl;
		if (url == null && !ad.vast.clickThroughUrls.isEmpty()) {
			url = ad.vast.clickThroughUrls.get(0);
		}
		if (url != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			Talbezo.adClicked(ad);
		}
	}

	private void confirmSkip() {
		videoView.pause();
		// The dialog can't be cancelled, so playback stays paused until one of its two buttons is
		// pressed.
		new AlertDialog.Builder(this)
				.setMessage(ad.skipAlert)
				.setCancelable(false)
				.setPositiveButton(ad.skipValidate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AdTracker.trackVastOnly(ad, AdTrackingEvents.CLOSED);
						// A skip ends on the end screen only when the VAST data asks for it and an
						// end page exists; otherwise close reports completed false.
						if (ad.vast.showEndScreenWhenSkipped && ad.hasEndWebView()) {
							showEndScreen();
						} else {
							close();
						}
					}
				})
				.setNegativeButton(ad.skipCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						videoView.start();
					}
				})
				.show();
	}

	private void videoCompleted() {
		// Sends quartiles the 250 ms tracker missed before COMPLETED, e.g. last seen at 70 percent
		// sends the third quartile first.
		trackProgress(100);
		// Set before close or the end screen, so adClosed reports true.
		completed = true;
		AdTracker.trackVastOnly(ad, AdTrackingEvents.COMPLETED);
		if (ad.hasEndWebView()) {
			showEndScreen();
		} else {
			close();
		}
	}

	private void showEndScreen() {
		// The tracker must stop before videoView is cleared, since it reads the view.
		handler.removeCallbacks(progressTracker);
		videoView.stopPlayback();
		videoView = null;
		// Clears the video, background pages and Skip button; the end page then gets its own close
		// control.
		layout.removeAllViews();
		layout.addView(screenWebView(ad.vast.endScreenData, ad.vast.endScreenUrl), matchParent());
		addCloseButton();
	}

	private WebView screenWebView(String data, String url) {
		WebView screen = new WebView(this);
		screen.getSettings().setJavaScriptEnabled(true);
		screen.setWebViewClient(new WebViewClient());
		if (data != null) {
			screen.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		} else {
			screen.loadUrl(url);
		}
		return screen;
	}

	/* WEB VIEW AND VPAID */

	private void showVpaid(Talbezo talbezo, MediaUrl mediaUrl) {
		// A preloaded page is shown and told to play at once; a page built here waits for
		// webViewAdLoaded to call playAd.
		if (talbezo.webView != null) {
			if (showWebView(talbezo.webView, talbezo.webViewInterface)) {
				webView.evaluateJavascript("playAd();", null);
			}
		} else {
			// No preloaded page (streaming_only): the page is built now and played once ready.
			WebViewInterface jsInterface = new VpaidWebViewInterface(this, this, mediaUrl.getUrl());
			showWebView(VideoEnabledWebView.getWebViewInstanceFromData(this, VPaidHtmlHelper.getVpaidHtml(), jsInterface, this), jsInterface);
		}
	}

	/**
	 * Shows the page full screen with a close control and takes over its interface's calls; false
	 * (and closed) when there is no page.
	 */
	private boolean showWebView(VideoEnabledWebView savedWebView, WebViewInterface webViewInterface) {
		if (savedWebView == null) {
			close();
			return false;
		}
		webView = savedWebView;
		webViewInterface.setListener(this);
		if (webView.getParent() instanceof ViewGroup) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		layout.addView(webView, matchParent());
		// The close control is added after the page so it sits above it; web view and VPAID pages
		// always get one.
		addCloseButton();
		return true;
	}

	@Override
	public void webViewAdLoaded() {
		if (isVpaid) {
			webView.evaluateJavascript("playAd();", null);
		}
	}

	@Override
	public void webViewAdUnavailable(boolean webViewError) {
		close();
	}

	@Override
	public void webViewAdCompleted() {
		completed = true;
		close();
	}

	@Override
	public void handleVpaidEvent(VpaidEvent event, String[] arguments) {
		// Events without a tracking code (-1) skip tracking; a click-through is reported as an ad
		// click instead of a tracked event.
		if (event.adTrackingEvent != -1) {
			if (event == VpaidEvent.AdClickThru) {
				Talbezo.adClicked(ad);
			} else {
				AdTracker.trackVastOnly(ad, event.adTrackingEvent);
			}
		}
		if (event == VpaidEvent.AdVideoStart && !started) {
			started = true;
			Talbezo.adStarted(ad);
		} else if (event == VpaidEvent.AdVideoComplete) {
			completed = true;
		} else if (event == VpaidEvent.AdUserClose) {
			close();
		}
	}

	/* MRAID */

	private void showMraid(MRAIDInterstitial mraidInterstitial) {
		if (mraidInterstitial == null) {
			close();
			return;
		}
		// The listener is taken over before show, because show reports mraidInterstitialShow
		// straight away and that reports the start.
		mraidInterstitial.setListener(this);
		mraidInterstitial.show(layout);
		// The creative's custom close choice is read once here; a later choice leaves the Close
		// button in place.
		if (!mraidInterstitial.isUseCustomClose()) {
			addCloseButton();
		}
	}

	@Override
	public void mraidInterstitialShow(MRAIDInterstitial mraidView) {
		Talbezo.adStarted(ad);
	}

	@Override
	public void mraidInterstitialHide(MRAIDInterstitial mraidView, boolean completionStatus, String mraidData) {
		completed = completionStatus;
		close();
	}

	@Override
	public void mraidInterstitialLoaded(MRAIDInterstitial mraidView, String mraidData) {
	}

	@Override
	public void mraidInterstitialNoAd(MRAIDInterstitial mraidView) {
	}

	/* CLOSE */

	private void addCloseButton() {
		closeButton = addButton("Close", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});
	}

	private Button addButton(String text, View.OnClickListener onClickListener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(onClickListener);
		layout.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		return button;
	}

	private static FrameLayout.LayoutParams matchParent() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private void close() {
		// Several exits can reach close, e.g. a player error after the Close tap; the flag makes
		// adClosed and finish happen once.
		if (!closed) {
			closed = true;
			handler.removeCallbacks(progressTracker);
			Talbezo.adClosed(ad, completed);
			finish();
		}
	}
}
