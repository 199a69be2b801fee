/*
 * Launcher that runs the app's start-up work once the application object has reported its mode. A
 * push start only shows the pushed text in the message bar. Any other start checks the app
 * definition, checks the login, and then runs the mailing list, promo popup and beacons jobs in
 * that order, each one inside the callback of the one before.
 */
package com.norrarel;

import android.app.Activity;
import android.os.Bundle;

import com.norrarel.AppsBuilderApplication.ABMode;
import com.norrarel.AppsBuilderApplication.ABResult;
import com.norrarel.AppsBuilderApplication.OnABAuthListener;
import com.norrarel.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher activity: sets the app up and runs its start-up chain
 */
public class AppsBuilderMain extends Activity {

	/**
	 * Callback through which app.init reports the mode the app was started in.
	 */
	public interface OnABModeListener {
		public void callback(AppsBuilderApplication.ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			public void callback(ABMode mode) {
				// In PUSH mode the pushed text is the whole start: no definition check, login or
				// jobs run.
				if(mode == ABMode.PUSH) {
					app.getAbMessageBar(AppsBuilderMain.this, true).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
				} else {
					start(app);
				}
			}
		});
	}

	/**
	 * Each step starts in the callback of the previous one
	 */
	private void start(final AppsBuilderApplication app) {
		final Activity activity = this;
		JSONObject json = AppsBuilderApplication.getJsonApp(this);
		// A definition that fails the check shows a message and returns before any auth or job
		// runs.
		if(app.checkForIntegrity(this, json) != ABResult.SUCCESS) {
			app.getAbMessageBar(this, true).show("The app could not be loaded.", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		app.checkAuthApp(this, null, json, new OnABAuthListener() {
			public void onAuthListener(ABResult result) {
				// FAILED, as from a cancelled login, ends the chain here. The results passed to
				// the later callbacks are never read, so those jobs always run to the end.
				if(result == ABResult.FAILED) return;
				app.mailingList(activity, new OnJobCompleteListener() { public void callback(ABResult result) {
					app.promoPopup(activity, new OnJobCompleteListener() { public void callback(ABResult result) {
						app.beacons(activity, new OnJobCompleteListener() { public void callback(ABResult result) { } });
					}});
				}});
			}
		}, true);
	}
}
