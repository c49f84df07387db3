package com.talbezo.library;

import android.app.Activity;

import com.talbezo.example.Host;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app activity and its listener's callbacks, with the ad server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestCase implements TalbezoListener {
	/**
	 * Copy-on-write, so callbacks can be added while waitFor iterates over the list.
	 */
	protected final List<String> callbacks = new CopyOnWriteArrayList<String>();
	protected Activity activity;
	protected Talbezo talbezo;

	@Before
	public void startApp() throws Exception {
		AdServer.start();
		activity = Host.launch(Activity.class);
	}

	@After
	public void closeApp() {
		// Resets the static state, so test mode and the test log level do not carry over into the
		// next test.
		Talbezo.close();
		Constants.DEBUG = false;
		SdkLog.setProductionLogLevel();
	}

	/**
	 * Serves a config with these modes (and global element, if any) and requests an ad until it
	 * loads or is unavailable.
	 */
	protected void request(String global, String modes) {
		AdServer.serve("/tracking/ads_display.php", "<talbezo idlinkban=\"7\">" + global + "<modes>" + modes + "</modes></talbezo>");
		talbezo = Talbezo.requestAd(activity, "pub-1", this);
		// Returns on either outcome; the caller checks which one came.
		waitFor("adLoaded", "adUnavailable");
	}

	protected void waitFor(final String... callbackPrefixes) {
		Host.runUntil(() -> {
			for (String callback : callbacks) {
				for (String prefix : callbackPrefixes) {
					// Prefix match, since adUnavailable and adClosed carry their argument after a
					// space.
					if (callback.startsWith(prefix)) {
						return true;
					}
				}
			}
			return false;
		}, 20000);
	}

	/**
	 * Waits until the server got a request holding part.
	 */
	protected boolean waitForRequest(String part) {
		return Host.runUntil(() -> AdServer.requested(part), 5000);
	}

	/**
	 * Shows the loaded ad, and launches the AdActivity that shows it.
	 */
	protected AdActivity show() {
		talbezo.show();
		return Host.launchAdActivity(activity);
	}

	protected static String mode(String attributes, String children) {
		return "<mode active=\"true\" " + attributes + ">" + children + "</mode>";
	}

	protected static String source(String type, String value) {
		return "<source type=\"" + type + "\">" + value + "</source>";
	}

	@Override
	public void adLoaded() {
		callbacks.add("adLoaded");
	}

	@Override
	public void adUnavailable(String reason) {
		callbacks.add("adUnavailable " + reason);
	}

	@Override
	public void adStarted() {
		callbacks.add("adStarted");
	}

	@Override
	public void adClosed(boolean completed) {
		callbacks.add("adClosed " + completed);
	}
}
