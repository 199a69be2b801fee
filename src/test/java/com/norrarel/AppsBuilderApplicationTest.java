/*
 * Robolectric tests of the application's local jobs, each run on a fresh plain Activity after
 * Helpers.reset. They cover which server is used, loading and checking the app definition, the
 * category tree, the one-time feed handover, stored settings, the message bar and the image cache.
 * They also cover the beacon store, the Bluetooth check and the location and media helpers. The
 * image test serves its PNG from its own loopback HTTP server.
 */
package com.norrarel;

import static com.norrarel.Helpers.text;
import static com.norrarel.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.location.LocationClient;
import com.norrarel.AppsBuilderApplication.ABResult;
import com.norrarel.Other.MessageBar;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The jobs that need no server of the app's */
@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {

	private Activity activity;
	private AppsBuilderApplication app;

	@Before
	public void setUp() throws Exception {
		Helpers.reset();
		// Activity built for each test in setUp; app is the application object it runs under.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (AppsBuilderApplication) activity.getApplication();
	}

	@Test
	public void demoKeepsItsOwnServerAndReleaseUsesBaseurl() throws Exception {
		// While the static demo flag is unset, setServer leaves getServer at the 8090 address.
		// Once Helpers.set turns the flag on, the given server is used.
		app.setServer(activity, "http://example.test/");
		assertEquals("http://localhost:8090/", app.getServer());
		Helpers.set(null, "demo", true);
		app.setServer(activity, "http://example.test/");
		assertEquals("http://example.test/", app.getServer());
		// after a restart the stored server is used
		Helpers.set(app, "server", null);
		assertEquals("http://example.test/", app.getServer());
		// An empty server makes getServer fall back to the 8090 address.
		app.setServer(activity, "");
		assertEquals("http://localhost:8090/", app.getServer());
	}

	@Test
	public void appDefinitionFallsBackToTheShippedCacheAndIsChecked() throws Exception {
		// With nothing stored, the definition comes from the shipped cache.json, whose first
		// category is "Home".
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		assertEquals("Home", json.getJSONArray("categories").getJSONObject(0).getString("title"));
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, json));
		// An empty categories array, a missing one and a null definition all fail the check.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[]}")));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{}")));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
		// a stored definition wins over the shipped one
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"stored\":true}"));
		// Clearing the static jsonApp field forces the next getJsonApp to read the stored
		// preferences.
		Helpers.set(null, "jsonApp", null);
		assertTrue(AppsBuilderApplication.getJsonApp(activity).has("stored"));
		// an unreadable stored definition is reported as missing
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("json", "{").commit();
		Helpers.set(null, "jsonApp", null);
		app.setAppId(activity, 1);
		assertNull(AppsBuilderApplication.getJsonApp(activity));
	}

	@Test
	public void categoryTreeIsWalkedAndGrownOnANestedPath() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{\"child\":[{\"title\":\"a\"},{\"title\":\"b\"}]}]}"));
		// Path entries are indexes: 0 picks the first category, and 1 picks the second item of its
		// "child" array, "b".
		ArrayList<Integer> path = new ArrayList<>(Arrays.asList(0, 1));
		assertEquals("b", AppsBuilderApplication.getABCategory(activity, path).getString("title"));
		// The new array goes under the node at the path, so adding index 0 to the path reaches its
		// first item, "c".
		app.addContentToTree(activity, path, new JSONArray("[{\"title\":\"c\"}]"));
		path.add(0);
		assertEquals("c", AppsBuilderApplication.getABCategory(activity, path).getString("title"));
		// Index 3 is past the single category and gives null. A null path gives the definition
		// object itself.
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(3))));
		assertSame(AppsBuilderApplication.getJsonApp(activity), AppsBuilderApplication.getABCategory(activity, null));
	}

	@Test
	public void feedIsHandedOverOnce() throws Exception {
		// setNextFeed returns the preferences key under which the feed is stored.
		String key = app.setNextFeed(activity, new JSONObject("{\"id\":7}"));
		JSONObject feed = app.getFeed(activity, key);
		assertEquals(7, feed.getInt("id"));
		// Reading the feed removes its key from the stored preferences.
		assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
		// a second read of the key finds nothing and returns the last feed
		assertSame(feed, app.getFeed(activity, key));
	}

	@Test
	public void storedSettingsFollowTheirRules() throws Exception {
		// isFirstStart is true only the first time it is asked.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
		// -1 until a login stores a time.
		assertEquals(-1, app.getTimeoutAuthentication(app));
		app.setUserProfile(app, "{}");
		// An empty JSON object does not count as a profile; one with a field does.
		assertFalse(app.enabledUserProfile(app));
		app.setUserProfile(app, "{\"id\":1}");
		assertTrue(app.enabledUserProfile(app));
		// pages that ask for no login turn the logout button off
		app.setButtonLogout(app, true, true);
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"pageoption\":{}}"));
		app.checkForAuth(activity);
		// Both the logout flag and its home-menu flag are cleared.
		assertFalse(app.getButtonLogoutEnabled(app) || app.isButtonMenuLogoutHome(app));
	}

	@Test
	public void messageBarShowsOneBarAndItsButtonCallsBack() {
		AtomicBoolean clicked = new AtomicBoolean();
		// One bar per activity: the different fullWidth of the second call still returns the same
		// bar.
		MessageBar bar = app.getAbMessageBar(activity, true);
		assertSame(bar, app.getAbMessageBar(activity, false));
		bar.show("Saved", "UNDO", -1, () -> clicked.set(true));
		assertEquals("Saved", text(activity, R.id.mbMessage));
		assertEquals("UNDO", text(activity, R.id.mbButton));
		activity.findViewById(R.id.mbButton).performClick();
		assertTrue(clicked.get());
		// The button hides the bar, which is the parent of the message view.
		assertEquals(View.GONE, ((View) activity.findViewById(R.id.mbMessage).getParent()).getVisibility());
	}

	@Test
	public void imagesAreFetchedIntoTheMemoryCache() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x3 PNG encoded in memory, served for every path.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/image.png";
		AtomicReference<Bitmap> requested = new AtomicReference<>();
		// A direct request through the app's queue; 0 and 0 as maximum width and height decode the
		// image at full size.
		AppsBuilderApplication.addImageRequest(activity, new ImageRequest(url, requested::set, 0, 0, Bitmap.Config.ARGB_8888, null));
		AtomicReference<Bitmap> loaded = new AtomicReference<>();
		ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
		// ImageLoader may call onResponse at once with a null bitmap before loading, so only a
		// non-null bitmap is kept.
		loader.get(url, new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer container, boolean immediate) {
				if (container.getBitmap() != null) loaded.set(container.getBitmap());
			}

			public void onErrorResponse(VolleyError error) {
			}
		});
		// Both loads finish asynchronously; waitFor polls until both bitmaps have arrived.
		waitFor(() -> requested.get() != null && loaded.get() != null);
		server.stop(0);
		assertEquals(4, requested.get().getWidth());
		assertEquals(3, loaded.get().getHeight());
		// After the load the bitmap sits in the memory cache under its URL and size.
		assertTrue(loader.isCached(url, 0, 0));
	}

	@Test
	public void beaconsAreStoredThenUpdatedOrDisabled() throws Exception {
		// Turns on the Bluetooth prompt setting before the beacon job runs.
		app.enableBluetoothNotification(app, true);
		List<ABResult> results = new ArrayList<>();
		// The first definition has beacons 1 and 2. The second keeps only beacon 1, now with major
		// 7.
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[{\"id\":1,\"enabled\":true,\"major\":5},{\"id\":2,\"enabled\":true}]}"));
		assertTrue(AppsBuilderApplication.hasBeacons(activity));
		app.beacons(activity, results::add);
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[{\"id\":1,\"enabled\":true,\"major\":7}]}"));
		app.beacons(activity, results::add);
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);
		Cursor beacons = new DBBeaconsAdapter(app).open().getAllBeacons();
		// Rows come back by _id. Beacon 1 is updated in place to major 7 and still enabled; beacon
		// 2 is missing from the new definition, so it stays stored but disabled.
		assertTrue(beacons.moveToNext());
		assertEquals(7, beacons.getInt(beacons.getColumnIndex("major")));
		assertEquals(1, beacons.getInt(beacons.getColumnIndex("enabled")));
		assertTrue(beacons.moveToNext());
		assertEquals(2, beacons.getInt(beacons.getColumnIndex("_id")));
		assertEquals(0, beacons.getInt(beacons.getColumnIndex("enabled")));
		assertFalse(beacons.moveToNext());
	}

	@Test
	public void bluetoothIsOnOffOrMissing() {
		app.enableBluetoothNotification(app, true);
		List<Boolean> answers = new ArrayList<>();
		// Bluetooth on: the answer is true and no enable prompt is started.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Utilities.verifyBluetooth(activity, answers::add);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Utilities.verifyBluetooth(activity, answers::add);
		// Bluetooth off with the prompt setting on: the enable request is started and the answer
		// is false.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// Without Bluetooth support getDefaultAdapter gives null: no prompt is started and the
		// answer is false.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Utilities.verifyBluetooth(activity, answers::add);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList(true, false, false), answers);
	}

	@Test
	public void locationClientIsMadeAndConnectedOnDemand() {
		// The first call makes and connects the client; the second returns the same object.
		LocationClient client = AppsBuilderApplication.getGoogleServicesLocationClient(app);
		assertTrue(client.isConnected());
		assertSame(client, AppsBuilderApplication.getGoogleServicesLocationClient(app));
	}

	@Test
	public void mediaPlayerIsKeptForTheApp() {
		// Both calls return the same player.
		assertSame(app.getMediaPlayer(), app.getMediaPlayer());
	}
}
