/*
 * Requests an ad through Talbezo and keeps the returned object, printing each listener callback;
 * the runner polls two flags: shown once adLoaded has called show, and done once the ad is
 * reported unavailable or closed.
 */
package com.talbezo.example;

import android.app.Activity;

import com.talbezo.library.Talbezo;
import com.talbezo.library.TalbezoListener;

/**
 * The example app's activity: requests an ad, prints each callback, shows the ad once loaded.
 */
public class ExampleActivity extends Activity implements TalbezoListener {
	public Talbezo talbezo = null;
	public boolean shown = false;
	/**
	 * Set by both adUnavailable and adClosed, so either outcome ends the runner's final wait.
	 */
	public boolean done = false;

	public void requestAd(String publisherId) {
		talbezo = Talbezo.requestAd(this, publisherId, this);
	}

	@Override
	public void adLoaded() {
		System.out.println("TalbezoListener.adLoaded()");
		talbezo.show();
		shown = true;
	}

	@Override
	public void adUnavailable(String reason) {
		System.out.println("TalbezoListener.adUnavailable(\"" + reason + "\")");
		done = true;
	}

	@Override
	public void adStarted() {
		System.out.println("TalbezoListener.adStarted()");
	}

	@Override
	public void adClosed(boolean completed) {
		System.out.println("TalbezoListener.adClosed(" + completed + ")");
		done = true;
	}
}
