/*
 * Static helpers behind the app's server jobs and overlay dialogs. Every server call here goes
 * through getRemoteFile, which uses one lazily made Volley queue, sends POST form fields when data
 * is given and GET otherwise, and hands the listener the body or an empty string on failure.
 * registerDevice, the login in checkForAppAuth and logout are built on it. The login overlay is
 * made by inflateLoginView, prepareDialogStyle and prepareRunnableAuth, in that order.
 */
package com.norrarel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norrarel.AppsBuilderApplication.ABResult;
import com.norrarel.AppsBuilderApplication.DownloadData;
import com.norrarel.AppsBuilderApplication.OnABAuthListener;
import com.norrarel.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.norrarel.AppsBuilderApplication.OnSuccessListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

	/**
	 * Created on the first request from the application context, so it outlives any single
	 * activity.
	 */
	private static RequestQueue requestQueue;

	static class FileRequestQueue {
	}

	/**
	 * Ask the server for an id for this device, once
	 */
	public static void registerDevice(final Context context) {
		// A stored id means the device is already registered, so no request is sent again.
		if(!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(context))) return;
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplicationContext();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("app_id", context.getString(R.string.app_id));
		getRemoteFile(context, app.getServer() + context.getString(R.string.register_device), data, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData response) {
				// An empty result, which is also what a failed request delivers, leaves the id
				// unset so the next call tries again.
				if(!TextUtils.isEmpty(response._result)) AppsBuilderApplication.setAppsBuilderId(context, response._result.trim());
			}
		}, false);
	}

	/**
	 * The app definition shipped for the first start
	 */
	public static String getCacheJsonFile(Context context) {
		try (Scanner scanner = new Scanner(context.getAssets().open("cache.json"), "UTF-8")) {
			// The \A delimiter matches only at the start of the input, so next returns the whole
			// file as one token. An empty asset has no token and gives "".
			scanner.useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} catch (IOException e) {
			// A missing or unreadable asset also gives "".
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		// null when there is no definition or when it has no "mailing_list" object.
		return json != null ? json.optJSONObject("mailing_list") : null;
	}

	/**
	 * POST with the data as form fields, or GET without data; the listener gets the body on the
	 * main thread, or an empty result when the request fails
	 */
	public static void getRemoteFile(Context context, String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean cache) {
		if(requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		// The method is chosen by data alone: a null map gives GET, and any map, even an empty
		// one, gives POST.
		StringRequest request = new StringRequest(data != null ? Request.Method.POST : Request.Method.GET, url, new Response.Listener<String>() {
			public void onResponse(String response) {
				deliver(listener, response);
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// Every Volley error, including an HTTP error status, becomes an empty result, so
				// a listener cannot tell a failure from an empty body.
				deliver(listener, "");
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley sends this map as the form-encoded body of a POST.
				return data;
			}
		};
		// cache decides whether Volley may answer this request from its cache.
		request.setShouldCache(cache);
		requestQueue.add(request);
	}

	private static void deliver(OnAsyncDownloadCompleteListener listener, String result) {
		// With a null listener the request still runs and its answer is dropped.
		if(listener == null) return;
		DownloadData response = new DownloadData();
		response._result = result;
		listener.onAsyncDownloadComplete(response);
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if(focus != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Put a fresh login view over the page
	 */
	public static View inflateLoginView(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Removing an earlier login view first keeps a single R.id.login on the page, so the
		// lookup below finds the new view and not a stale one.
		View old = content.findViewById(R.id.login);
		if(old != null) content.removeView(old);
		// inflate with a root attaches the layout and returns the root, hence the second lookup by
		// id.
		return activity.getLayoutInflater().inflate(R.layout.login, content).findViewById(R.id.login);
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		// 0x99000000 is black at alpha 0x99 (153 of 255, about 60%), which dims the page. Making
		// the view clickable stops touches from reaching the views below it.
		view.setBackgroundColor(0x99000000);
		view.setClickable(true);
	}

	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean auth) {
		// Without auth the username and password fields are hidden, so the same layout can serve a
		// dialog without credentials.
		int fields = auth ? View.VISIBLE : View.GONE;
		view.findViewById(R.id.username).setVisibility(fields);
		view.findViewById(R.id.password).setVisibility(fields);
		// OK does not hide the view; the yes action decides, so a failed login can leave the
		// dialog up for a retry.
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			yes.run();
		}});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			view.setVisibility(View.GONE);
			no.run();
		}});
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Ask for username and password unless the user is logged in already
	 */
	public static void checkForAppAuth(final Activity activity, final View v, final OnABAuthListener listener, final boolean home) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 means no login time is stored. Any other value counts as logged in, and success is
		// reported without showing a view.
		if(app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		// The page view v stays hidden while the login view is up and is shown again on success or
		// cancel.
		if(v != null) v.setVisibility(View.GONE);
		final View view = inflateLoginView(activity);
		prepareDialogStyle(activity, view);
		prepareRunnableAuth(activity, view, new Runnable() { public void run() {
			hideSoftwareKeyboard(activity);
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("username", ((EditText) view.findViewById(R.id.username)).getText().toString());
			data.put("password", ((EditText) view.findViewById(R.id.password)).getText().toString());
			getRemoteFile(activity, app.getServer() + activity.getString(R.string.login_url), data, new OnAsyncDownloadCompleteListener() {
				public void onAsyncDownloadComplete(DownloadData response) {
					JSONObject profile = null;
					try {
						// An empty or non-JSON body, or one without a "user_profile" object,
						// leaves profile null. That shows the retry message and keeps the login
						// view visible.
						profile = new JSONObject(response._result).optJSONObject("user_profile");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(profile == null) {
						app.getAbMessageBar(activity, false).show("Wrong username or password.", "RETRY", -1, null);
					} else {
						// The login time, profile and logout button are all set before success is
						// reported.
						app.setTimeoutAuthentication(activity);
						app.setUserProfile(activity, profile.toString());
						app.setButtonLogout(activity, true, home);
						view.setVisibility(View.GONE);
						if(v != null) v.setVisibility(View.VISIBLE);
						listener.onAuthListener(ABResult.SUCCESS);
					}
				}
			}, false);
		}}, new Runnable() { public void run() {
			if(v != null) v.setVisibility(View.VISIBLE);
			// Cancel reports FAILED, which stops the launcher's start chain.
			listener.onAuthListener(ABResult.FAILED);
		}}, true);
	}

	public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener callback) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("user_profile", app.getUserProfile(activity));
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.logout_url), data, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData response) {
				// This runs whatever the server answered, so the login time, profile and logout
				// button are cleared even when the request failed.
				activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
				app.setUserProfile(activity, "");
				app.setButtonLogout(activity, false, false);
				if(callback != null) callback.onAsyncDownloadComplete(response);
			}
		}, false);
	}

	/**
	 * true when Bluetooth is on; when it is off, asks the user to turn it on if the prompt is enabled
	 */
	@SuppressWarnings("deprecation")
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has a null default adapter.
		if(adapter != null && adapter.isEnabled()) {
			listener.callback(true);
			return;
		}
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The enable prompt is started only when an adapter exists and the setting allows it.
		// Either way the listener gets false at once, not after the user answers.
		if(adapter != null && app.isEnabledBluetoothNotification(activity)) {
			activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
		}
		listener.callback(false);
	}
}
