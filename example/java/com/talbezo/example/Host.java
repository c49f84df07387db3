package com.talbezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import com.talbezo.library.AdActivity;
import com.talbezo.library.mraid.MRAIDView;
import com.talbezo.library.vast.vpaid.VpaidWebViewInterface;
import com.talbezo.library.webview.WebViewInterface;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The host's part, which Android and its browser engine do on a device and Robolectric does not:
 * it launches the activity Talbezo starts, runs the pages of the web views (making the calls
 * their text holds on their Android or mraid interface, as the page would), plays the video as the
 * media player would, and taps the controls as a user would.
 */
public class Host {
	/**
	 * Web views given a JavaScript interface whose page has not been run yet. The list is always
	 * used under its own lock.
	 */
	private static final List<WebView> pages = new ArrayList<WebView>();

	/**
	 * Keeps each web view given a JavaScript interface, to run its page.
	 */
	@Implements(WebView.class)
	public static class HostWebView extends ShadowWebView {
		@RealObject
		private WebView realWebView;

		@Implementation
		protected void addJavascriptInterface(Object object, String name) {
			super.addJavascriptInterface(object, name);
			synchronized (pages) {
				// Recorded now, but run only once it loads something; see runPages.
				pages.add(realWebView);
			}
		}
	}

	/**
	 * Starts the app's activity on a device with an id, as Android would.
	 */
	public static <T extends Activity> T launch(Class<T> activityClass) {
		// Set before the activity is built, so a device id read while it starts finds this one.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device-id");
		return Robolectric.buildActivity(activityClass).setup().get();
	}

	/**
	 * Runs the main looper, the pages and the other threads' work until done, or for at most
	 * timeoutMillis.
	 */
	public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
		// The timeout is in wall clock time. Each turn advances the main looper by 20 ms and
		// sleeps 20 ms, so other threads, such as downloads, get time to finish.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// False on a timeout or an interrupt; true once done holds.
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			runPages();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// Runs what is already due, so callbacks posted by the step that made done true are not
		// left waiting.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	public static void run(long millis) {
		// done never holds, so this always runs the full time and returns false.
		runUntil(() -> false, millis);
	}

	private static void runPages() {
		List<WebView> loaded = new ArrayList<WebView>();
		synchronized (pages) {
			for (WebView webView : pages) {
				HostWebView shadow = (HostWebView) shadowOf(webView);
				// A page runs once, on the first turn after it loaded a URL or data. The others
				// wait for later turns.
				if (shadow.getLastLoadedUrl() != null || shadow.getLastLoadDataWithBaseURL() != null) {
					loaded.add(webView);
				}
			}
			pages.removeAll(loaded);
		}
		// These run outside the lock, over a separate list, so web views that the calls create
		// join pages without changing a list being iterated.
		for (WebView webView : loaded) {
			runPage(webView, (HostWebView) shadowOf(webView));
		}
	}

	private static void runPage(WebView webView, HostWebView page) {
		Object android = page.getJavascriptInterface("Android");
		MRAIDView.MRAIDBridge mraid = (MRAIDView.MRAIDBridge) page.getJavascriptInterface(MRAIDView.BRIDGE_NAME);
		if (android instanceof VpaidWebViewInterface) {
			// The VPAID page loads the creative's script, then reports AdLoaded or AdError.
			VpaidWebViewInterface vpaid = (VpaidWebViewInterface) android;
			// The VPAID page counts as ready when the creative's script can be fetched, as the
			// page would load it.
			if (fetch(vpaid.jsUrl()) != null) {
				vpaid.adReady();
			} else {
				vpaid.noAd();
			}
		} else if (android instanceof WebViewInterface) {
			String url = page.getLastLoadedUrl();
			String html = fetch(url);
			if (html == null) {
				// -2 is WebViewClient.ERROR_HOST_LOOKUP. A fetched page naming neither call below
				// reports nothing.
				page.getWebViewClient().onReceivedError(webView, -2, "Page not loaded", url);
			} else if (html.contains("Android.adReady()")) {
				((WebViewInterface) android).adReady();
			} else if (html.contains("Android.noAd()")) {
				((WebViewInterface) android).noAd();
			}
		} else if (mraid != null) {
			String data = page.getLastLoadDataWithBaseURL().data;
			// data starts with the bridge script that MRAIDView prepends, so only the creative
			// after its first </script> is searched.
			String html = data.substring(data.indexOf("</script>"));
			// Page finished comes first, as in a browser, so without custom loading callbacks the
			// load is reported before the creative's own calls.
			page.getWebViewClient().onPageFinished(webView, page.getLastLoadDataWithBaseURL().baseUrl);
			if (html.contains("mraid.useCustomClose(true)")) {
				mraid.useCustomClose(true);
			}
			if (html.contains("mraid.loaded(")) {
				mraid.loaded("loaded");
			} else if (html.contains("mraid.noAd()")) {
				mraid.noAd();
			}
		}
	}

	/**
	 * The page or script at url, or null when it can't be had.
	 */
	public static String fetch(String url) {
		try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "utf-8")) {
			// "\\A" makes the whole stream one token. An empty stream gives "", so only a failure,
			// or a null url, gives null.
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Launches the AdActivity that the app's activity started, as Android would.
	 */
	public static AdActivity launchAdActivity(Activity activity) {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			// Intents without a component, such as a click-through's ACTION_VIEW, are skipped.
			// Every intent read here is used up, whether or not it is the AdActivity.
			if (AdActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
				return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
			}
		}
		return null;
	}

	public static <T extends View> T find(View root, Class<T> type) {
		return type.cast(find(root, view -> type.isInstance(view)));
	}

	/**
	 * The visible button showing text.
	 */
	public static Button button(Activity activity, String text) {
		// Only visible buttons count, so the skip control is not found while hidden.
		return (Button) find(activity.getWindow().getDecorView(),
				view -> view instanceof Button && text.contentEquals(((Button) view).getText()) && view.getVisibility() == View.VISIBLE);
	}

	/**
	 * Searches depth first, the root included, and the first match wins.
	 */
	private static View find(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Plays the video of the AdActivity as the media player would, 10 seconds long: ready, then
	 * each second of playing until percent of it.
	 */
	public static VideoView playVideo(AdActivity adActivity, int percent) {
		VideoView videoView = find(adActivity.getWindow().getDecorView(), VideoView.class);
		ShadowVideoView player = shadowOf(videoView);
		player.setDuration(10000);
		// The listeners are handed null for the MediaPlayer; AdActivity's listeners do not use it.
		player.getOnPreparedListener().onPrepared(null);
		// Positions go in 1000 ms steps from 0 to percent of the 10000 ms: 4 positions for 30, 11
		// for 100.
		for (int position = 0; position <= percent * 100; position += 1000) {
			videoView.seekTo(position);
			run(300);
		}
		return videoView;
	}

	public static void endVideo(VideoView videoView) {
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		run(100);
	}

	/**
	 * Taps the skip control and answers its question: validate, or cancel.
	 */
	public static void skip(AdActivity adActivity, boolean validate) {
		button(adActivity, "Skip").performClick();
		// The skip dialog cannot be cancelled, so one of its two buttons has to be pressed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(validate ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		run(100);
	}
}
