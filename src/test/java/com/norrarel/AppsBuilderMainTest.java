/*
 * End-to-end Robolectric tests of the launcher and the server jobs. They run against a stub HTTP
 * server started once per class as a separate java process on port 8090, with its output written
 * to target/stub-server.log. Server answers arrive asynchronously, so the tests poll with waitFor
 * on views appearing or on text in the log. The start helper stores a definition before launching,
 * which lets each test choose which steps of the start chain run. The tests then drive the login,
 * mailing list, promo, logout and Facebook flows through the views.
 */
package com.norrarel;

import static com.norrarel.Helpers.text;
import static com.norrarel.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;
import com.norrarel.AppsBuilderApplication.ABResult;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that talk to the stub server, which runs on the port of baseurl */
@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

	/**
	 * The log is also the record of requests: tests search it for request paths and form fields.
	 */
	private static final File LOG = new File("target/stub-server.log");
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the stub's source file directly with the current JDK's java launcher, passing port
		// 8090 and the data file.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java", "8090", "stubs/server/data.properties")
				.redirectErrorStream(true).redirectOutput(LOG).start();
		// No test starts until the server has written "listening" to the log.
		waitFor(() -> log().contains("listening"));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void reset() throws Exception {
		Helpers.reset();
	}

	private static String log() {
		try {
			// A log that does not exist yet reads as empty, so waitFor keeps polling instead of
			// failing.
			return Files.readString(LOG.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	private static AppsBuilderMain start(String json) throws Exception {
		// The definition is stored before the activity is built, so the start chain uses it
		// instead of the shipped cache.json.
		AppsBuilderApplication.setJsonApp(RuntimeEnvironment.getApplication(), new JSONObject(json));
		return Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
	}

	private static boolean promoShown(Activity activity) {
		// The promo layout is in the page only after the popup is shown, so finding its container
		// means the chain reached the promo.
		return activity.findViewById(R.id.promopopupContainer) != null;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void releaseStartRegistersOnceAndShowsThePromo() throws Exception {
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Waits for both the promo and the id that registerDevice stores from the stub's answer.
		waitFor(() -> promoShown(activity) && !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
		WebView content = activity.findViewById(R.id.content);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Welcome!"));
		assertEquals("http://localhost:8090/", app.getServer());
		assertEquals(1, AppsBuilderApplication.getAppId());
		// A release start connects the location client and turns on the Bluetooth prompt setting.
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		assertTrue(app.isEnabledBluetoothNotification(app));
		// the shipped definition is stored once the app id is known
		assertTrue(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "").contains("Home"));
		// The log length marks where the second start's requests begin, so only those are searched
		// for the register path.
		int before = log().length();
		AppsBuilderMain again = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(() -> promoShown(again));
		assertFalse(log().substring(before).contains("/device/register"));
	}

	@Test
	public void pushStartOnlyShowsThePushedText() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class)
				.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Your order is ready");
		// The push extra makes app.init report PUSH mode.
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		assertEquals("Your order is ready", text(activity, R.id.mbMessage));
		// App id 0 and no location client show that the release set-up did not run.
		assertEquals(0, AppsBuilderApplication.getAppId());
		assertNull(AppsBuilderApplication.mLocationClient);
	}

	@Test
	public void startWithoutCategoriesSaysSoAndStops() throws Exception {
		// Empty categories fail the integrity check, so the auth in pageoption never brings up the
		// login view.
		AppsBuilderMain activity = start("{\"categories\":[],\"pageoption\":{\"auth\":{}}}");
		assertEquals("The app could not be loaded.", text(activity, R.id.mbMessage));
		assertNull(activity.findViewById(R.id.login));
	}

	@Test
	public void loginRetriesThenSucceedsAndLogoutClearsIt() throws Exception {
		// An "auth" object in pageoption makes the start ask for a login.
		String json = "{\"categories\":[{}],\"pageoption\":{\"auth\":{}}}";
		AppsBuilderMain activity = start(json);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		View login = activity.findViewById(R.id.login);
		type(activity, R.id.username, "demo");
		type(activity, R.id.password, "wrong");
		// The wrong password gives the retry message and leaves the login view visible.
		activity.findViewById(R.id.ok).performClick();
		waitFor(() -> activity.findViewById(R.id.mbMessage) != null);
		assertEquals("Wrong username or password.", text(activity, R.id.mbMessage));
		assertEquals(View.VISIBLE, login.getVisibility());
		type(activity, R.id.password, "secret");
		activity.findViewById(R.id.ok).performClick();
		// The right password lets the chain go on to the promo.
		waitFor(() -> promoShown(activity));
		assertEquals(View.GONE, login.getVisibility());
		// The home flag is on because the start passes true to checkAuthApp.
		assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
		assertTrue(app.getUserProfile(app).contains("demo"));
		// logged in already: no login view the next time
		AtomicReference<ABResult> result = new AtomicReference<>();
		// With a login stored, SUCCESS comes back at once without a login view.
		app.checkAuthApp(activity, null, new JSONObject(json), result::set, false);
		assertEquals(ABResult.SUCCESS, result.get());
		AtomicReference<String> answer = new AtomicReference<>();
		app.logout(activity, response -> answer.set(response._result));
		waitFor(() -> answer.get() != null);
		// Logout removes the stored login time, so the value is -1 again.
		assertEquals(-1, app.getTimeoutAuthentication(app));
		assertFalse(app.getButtonLogoutEnabled(app) || app.enabledUserProfile(app));
	}

	@Test
	public void cancelledLoginStopsTheStart() throws Exception {
		// Mailing list is enabled here, so a stopped chain shows up as its dialog never appearing.
		AppsBuilderMain activity = start("{\"categories\":[{}],\"pageoption\":{\"auth\":{}},\"mailing_list\":{\"enable\":true}}");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.username).getVisibility());
		activity.findViewById(R.id.cancel).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		// the mailing-list dialog, next in the chain, never comes
		assertEquals(View.GONE, activity.findViewById(R.id.email).getVisibility());
	}

	@Test
	public void mailingListChecksTheEmailAndRegistersIt() throws Exception {
		AppsBuilderMain activity = start("{\"categories\":[{}],\"mailing_list\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks!\"}}");
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The mailing list uses the login layout with the username field hidden.
		assertEquals("Join us", text(activity, R.id.message));
		assertEquals(View.GONE, activity.findViewById(R.id.username).getVisibility());
		// An invalid address shows the message and leaves the dialog open.
		type(activity, R.id.email, "not-an-email");
		activity.findViewById(R.id.ok).performClick();
		assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
		type(activity, R.id.email, "reader@example.com");
		activity.findViewById(R.id.ok).performClick();
		// A valid address shows the thank-you text and marks the app registered before the stub
		// logs the request.
		assertEquals("Thanks!", text(activity, R.id.mbMessage));
		assertTrue(app.getMailingListRegistered());
		waitFor(() -> log().contains("email=reader@example.com"));
		assertTrue(log().contains("email=reader@example.com"));
		// Pressing the bar's button moves the chain on to the promo.
		activity.findViewById(R.id.mbButton).performClick();
		waitFor(() -> promoShown(activity));
		assertTrue(promoShown(activity));
	}

	@Test
	public void emptyPromoMessageShowsNoPopup() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// With app id 2 the promo job reports SUCCESS without adding the popup.
		app.setAppId(activity, 2);
		AtomicReference<ABResult> result = new AtomicReference<>();
		app.promoPopup(activity, result::set);
		waitFor(() -> result.get() != null);
		assertEquals(ABResult.SUCCESS, result.get());
		assertFalse(promoShown(activity));
	}

	@Test
	public void facebookLoginRegistersTheTokenUnlessOffline() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		AtomicReference<ABResult> result = new AtomicReference<>();
		// Facebook login reports success at once; the user profile is filled later from the
		// server's answer.
		app.facebookLoginClicked(activity, "facebook-app", null, result::set);
		assertEquals(ABResult.SUCCESS, result.get());
		assertTrue(app.getFacebookAuthenticate());
		waitFor(() -> app.enabledUserProfile(app));
		assertTrue(app.getUserProfile(app).contains("facebook_user"));
		// Logout closes the active Facebook session and clears the flag.
		app.onClickLogout(activity);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
		result.set(null);
		// With no active network the login reports no result and shows the connection message.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "facebook-app", null, result::set);
		assertNull(result.get());
		assertEquals("Check your internet connection", text(activity, R.id.mbMessage));
	}
}
