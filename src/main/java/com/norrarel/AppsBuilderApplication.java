/*
 * Application object that keeps app-wide state for the builder runtime: run mode, server URL,
 * layout flags, cached app JSON, a shared Volley image queue and loader, and many flags kept in
 * one SharedPreferences file. init runs once from the launching Activity and reports DEMO, RELEASE
 * or PUSH through a listener. Later steps such as mailingList, promoPopup and beacons share the
 * OnJobCompleteListener callback, so a caller can chain them. Category lookups walk the cached
 * JSON tree by a list of child indexes. Facebook login goes through this object as the
 * Session.StatusCallback, with the calling Activity and auth listener held in fields between
 * calls.
 */
package com.norrarel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.norrarel.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	
	static final private String TAG = "AppsBuilderApplication";
	
	/**
	 * Evaluates to 16777201; MENU_PROFILE below is 16777202.
	 */
	public static final int MENU_LOGOUT = 0x00ffffff - 14;
	public static final int MENU_PROFILE = 0x00ffffff - 13;
	
	/**
	 * Static so that isDemoApp can be read without an instance; set once per init from the demo
	 * string resource.
	 */
	private static boolean demo;
	
	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	
	public static final String AB_SHARED_PREFERENCES = "com.norrarel.AB_SHARED_PREFERENCES";
	public static final String AB_BROADCAST = "com.norrarel.intent.action.broadcast";
	public static final String AB_BEACONS_SERVICES = "com.norrarel.intent.action.beacons_services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SERVICES = "com.norrarel.intent.action.services";

	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	
	/**
	 * 1024 * 1024 * 4 = 4,194,304, passed as the size to BitmapLruImageCache when the image loader
	 * is first built.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;
	/**
	 * These three statics are created lazily on first use and then shared by every Activity for
	 * the life of the process.
	 */
	private static RequestQueue requestImgQueue;
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;
	private static WebView advWebView;
	
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.norrarel.PUSH_INTENT";
	
	/**
	 * Holds the last JSON object parsed by getFeed.
	 */
	private JSONObject feeds;
	
	/**
	 * The app id
	 */
	private static int APP_ID = 0;
	
	public boolean facebookSessionStarted = false;
	/**
	 * The server api
	 */
	private String server;
	/**
	 * In-memory copy of the app JSON; getJsonApp fills it from preferences or the cache file, and
	 * setJsonApp replaces it.
	 */
	private static JSONObject jsonApp = null;
	private MediaPlayer player;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTab;
	private boolean isLayoutTabSlide;
	private boolean gpsEnabled;
	
	// Location
	public static LocationClient mLocationClient;
	
	private boolean noLandscape;
	/**
	 * The Activity from the latest facebookLoginClicked, used later by facebookView to reach the
	 * Application.
	 */
	private Activity activity;
	
	public enum ABMode { DEMO, RELEASE, PUSH };
	
	/**
	 * A launch carrying the push extra skips all setup and reports PUSH at once. Otherwise the
	 * layout flags are reset, demo and GPS modes are read from string resources ("1" means on),
	 * the server is set to the base URL, and location, device registration and the Bluetooth
	 * prompt flag are prepared. Only release mode parses and stores the app id, so in demo mode
	 * getAppId stays 0 unless set elsewhere.
	 */
	public void init(Activity context, AppsBuilderMain.OnABModeListener listener) {
		Intent intent = context.getIntent();
		if(intent.getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			listener.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			setAppDemo(context.getString(R.string.demo).equals("1") ? true : false);
			// Passing null makes setServer fall back to the baseurl resource.
			setServer(context, null);
			setGpsEnabled(context.getString(R.string.gps).equals("1") ? true : false);
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(context, this);
			
			Utilities.registerDevice(context);
			/**
			 * Bluetooth prompt settings
			 */
			this.enableBluetoothNotification(getApplicationContext(), true);
			if(isDemoApp()) {
				listener.callback(ABMode.DEMO);
			} else {
				// Integer.parseInt throws NumberFormatException if the app_id resource is not a
				// number.
				setAppId(context, Integer.parseInt(context.getString(R.string.app_id)));
				listener.callback(ABMode.RELEASE);
			}
		}
	}
	
	
	public static boolean hasBeacons(Activity context) {
		boolean beacons = false;
		// Calls getJsonApp up to three times; all return the same cached object once it is loaded.
		if(getJsonApp(context) != null && getJsonApp(context).has("beacons")) {
			JSONArray arrayBeacons = getJsonApp(context).optJSONArray("beacons");
			if(arrayBeacons != null && arrayBeacons.length() > 0) {
				beacons = true;
			}
		}
		return beacons;
	}
	
	/**
	 * Takes the shared MessageBar for the Activity and sets it up again on each call, so callers
	 * get a bar sized for the current screen.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean fullWidth) {
		MessageBar messageBar = MessageBar.getInstance(activity);
		messageBar.init(activity, fullWidth);
		return messageBar;
	}
	
	/**
	 * When no client exists yet, setUserLocationRetrieve is called on the assumption that it fills
	 * mLocationClient; the result may still be null.
	 */
	public static LocationClient getGoogleServicesLocationClient(final Context context) {
		if(mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}
	
	private void setAppDemo(final boolean b) {
		AppsBuilderApplication.demo = b;
	}
	
	public static boolean isDemoApp() {
		return AppsBuilderApplication.demo;
	}
	
	/**
	 * The disk cache lives under the app's cache dir, in the path_cache format filled with the app
	 * id plus "/images". The queue is started once and reused, so later calls ignore the given
	 * activity.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		return requestImgQueue;
	}
	
	public static void addImageRequest(Activity activity, ImageRequest req) {
		AppsBuilderApplication.getRequestImgQueue(activity).add(req);
	}
	
	/**
	 * The loader and its memory cache share the same image request queue as addImageRequest.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(AppsBuilderApplication.getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}
	
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public void setNoLandscape(boolean b) {
		noLandscape = b;
	}
	
	private void setGpsEnabled(Boolean gps) {
		gpsEnabled = gps;
	}
	
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}
	
	/**
	 * Stores both flags in the shared preferences file; isButtonMenuLogoutHome and
	 * getButtonLogoutEnabled read them back with false as the default.
	 */
	public void setButtonLogout(Context context, boolean b, boolean home) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", b).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
	}

	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences global = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return global.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences global = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return global.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	/**
	 * Persisted rather than held in a field, so the flag survives restarts; init sets it to true
	 * on every non-push launch.
	 */
	public void enableBluetoothNotification(Context c, boolean value) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", value).commit();
	}
	
	public boolean isEnabledBluetoothNotification(Context c) {
		SharedPreferences global = c.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return global.getBoolean("enabled_bluetooth_notification", false);
	}
	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	public void setAppLayoutFixedMenu(Boolean bool) {
		isLayoutFixedMenu = bool;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	public void setAppLayoutTab(Boolean bool) {
		isLayoutTab = bool;
	}
	
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean bool) {
		isLayoutTabSlide = bool;
	}
	
	/**
	 * Stores the current time in epoch milliseconds; getTimeoutAuthentication returns -1 until
	 * this has run once.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences global = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return global.getLong("auth_timeout", -1);
	}
	
	/**
	 * Returns true only on the first call after install or data clear, because it writes false at
	 * once; later calls return false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		Boolean isFirstRun = settings.getBoolean("first_start", true);
		if( isFirstRun ) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return isFirstRun;
	}
	
	/**
	 * An empty string is returned by getAppsBuilderId when no id has been stored.
	 */
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}
	
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}
	
	/**
	 * Set app id
	 */
	public void setAppId(Activity c, int app_id) {
		AppsBuilderApplication.APP_ID = app_id;
	}
	
	/**
	 * Null or empty input falls back to the baseurl resource. The value is also persisted under
	 * "server" so getServer can restore it in demo mode after the field is lost.
	 */
	public void setServer(Activity c, String server) {
		this.server = (server != null && !TextUtils.isEmpty(server)) ? server : c.getString(R.string.baseurl);
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}
	
	/**
	 * Release builds always use the baseurl resource and overwrite the field. Demo builds keep the
	 * field and read the stored value only when the field is null, defaulting to baseurl.
	 */
	public String getServer() {
		if(!isDemoApp()) {
			server = getString(R.string.baseurl);
		} else {
			if(this.server == null) {
				SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
				server = settings.getString("server", getString(R.string.baseurl));
			}
		}
		return server;
	}
	
	/**
     * Get app id
     * @return int
     */
    public static int getAppId(){
        return APP_ID;
    }
	
	/**
     * Store a category json
     * @return the key it was stored under
     */
    public String setNextFeed(Activity activity, JSONObject json){
    	String time = String.valueOf(System.currentTimeMillis());
    	try {
    		SharedPreferences global = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        	global.edit().putString(time, json.toString()).commit();
    	 } catch (Exception e) {
    		 e.printStackTrace();
    	 }
    	return time;
    }

    /**
     * Get and remove a stored category json
     * @return JSONObject
     */
    public JSONObject getFeed(Activity activity, String time) {
    	SharedPreferences global = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	String feedsAsString = global.getString(time, "");
    	activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(time).commit();
    	try {
			feeds = new JSONObject(feedsAsString);
		} catch (JSONException e) {
			  e.printStackTrace();
		}
    	return feeds;
    }
	
	/**
     * Set informations of the app
     */
	public static void setJsonApp(Context context, JSONObject infos) {
		jsonApp = infos;
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("json", infos.toString()).commit();
	}
    
	/**
     * Get informations of the app
     * @return JSONObject
     */
    public static JSONObject getJsonApp(Context context){
    	if(jsonApp == null) {
			SharedPreferences global = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    	String sInfos = global.getString("json", "");
	    	// try to use cache if empty stored json
	    	if(TextUtils.isEmpty(sInfos)) sInfos = Utilities.getCacheJsonFile(context);
	    	try {
	    		// If parsing fails jsonApp stays null and the method returns null.
	    		jsonApp = new JSONObject(sInfos);
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
	    	// store only once an app id is set and the json could be read
	    	if(getAppId() != 0 && jsonApp != null) setJsonApp(context, jsonApp);
    	}
        return jsonApp;
    }
    
    public void setFacebookPreferences(boolean b) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", b).commit();
	}
	
	public boolean getFacebookAuthenticate() {
		SharedPreferences global = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return global.getBoolean("facebookAuth", false);
	}
	
	public void setMailingListRegistered(boolean b) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", b).commit();
	}
	
	public boolean getMailingListRegistered() {
		SharedPreferences global = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return global.getBoolean("mailing_list", false);
	}
	
	public MediaPlayer getMediaPlayer() {
		if(player == null) {
			player = new MediaPlayer();
		}
		return player;
	}
	
	/**
	 * SUCCESS only for a non-null object whose "categories" array has at least one entry; an empty
	 * array or a missing key gives FAILED.
	 */
	public ABResult checkForIntegrity(Activity context, JSONObject jo) {
		return (jo != null && jo.has("categories") && jo.optJSONArray("categories").length() > 0) ? ABResult.SUCCESS : ABResult.FAILED; 
	}
	
	public enum ABResult { SUCCESS, FAILED };
	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}
	
	public void logout(final Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}
	
	/**
	 * Check if the application needs authentication 
	 * Uses the page options of the json to check
	 */
	public void checkAuthApp(final Activity activity, final View v, final JSONObject json, final OnABAuthListener listener, final boolean home) {
		JSONObject auth = null;
		boolean enable = false;
		try {
			if(json != null && json.has("pageoption")) {
				// The try block catches the NullPointerException thrown when "pageoption" is
				// present but is not a JSON object.
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			}
			if(auth != null) {
				enable = auth.optBoolean("enable", true);
			}
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
		if(auth != null && enable) {
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					Utilities.checkForAppAuth(activity, v, listener, home);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}
	
	/**
	 * With a null parent the runnable is dropped and never runs.
	 */
	static public void prepareRunnableMainThread(final Activity parent, final Runnable runnable) {
		if(parent != null) {
			parent.runOnUiThread(runnable);
		}
	}
	
	/**
	 * Check if logout button is enabled
	 * 
	 * Just a simple check to see if the logout button should be hidden.
	 * 
	 */
	public void checkForAuth(final Activity activity) {
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if(pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The prompt shows only when the mailing list config has enable=true and the user has not
	 * answered before; in every other case the callback gets SUCCESS at once. Both answers mark
	 * the user as registered, so the prompt is not shown again.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		
		final JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if(mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			final Runnable yesClick = new Runnable() { public void run() {
				Utilities.hideSoftwareKeyboard(activity);
				boolean cancel = false;
				// Reads the email from the activity's view tree, not from the inflated dialog
				// view, so the dialog's email field must be attached to the activity for this to
				// find it.
				EditText emailView = activity.findViewById(R.id.email);
				String emailSet = emailView.getText().toString();
				EmailValidator ev = EmailValidator.getInstance();
				if(TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) cancel = true;
				
				MessageBar mMessageBar = getAbMessageBar(activity, false);
				
				// An invalid email only shows a retry bar and does not call the callback, so the
				// dialog stays open for another try.
				if(cancel) {
					mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() { public void onMessageClick() { } });
				} else {
					setMailingListRegistered(true);
					activity.findViewById(R.id.login).setVisibility(View.GONE);
					final HashMap<String,String> aData = new HashMap<String, String>();
					final String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
					aData.put("email", emailSet);
					// The email is posted with no completion listener; the thank-you bar shows
					// without waiting for the server, and the callback fires only when its OK is
					// tapped.
					Utilities.getRemoteFile(activity, sUrl, aData, null, false);
					mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() { public void onMessageClick() { callback.callback(ABResult.SUCCESS); } });
				}
			}};
			final Runnable noClick = new Runnable() { public void run() {
				setMailingListRegistered(true);
				callback.callback(ABResult.SUCCESS);
			}};
			
			// The dialog is built on the UI thread; yesClick and noClick are handed to
			// Utilities.prepareRunnableAuth, which wires them to the dialog's buttons.
			prepareRunnableMainThread(activity, new Runnable() { public void run() {
				final View view = Utilities.inflateLoginView(activity);
				Utilities.prepareDialogStyle(activity, view);
				final TextView messageView = view.findViewById(R.id.message);
				final EditText emailView = view.findViewById(R.id.email);
				messageView.setText(mailingListMessage);
				emailView.setHint("email@");
				emailView.setText("");
				emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				emailView.setVisibility(View.VISIBLE);
				Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
			}});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}
	
	/**
	 * Show the promo popup if the server returns a message for it
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		// hide software keyboard
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId());
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					final String content = new JSONObject(response._result).optString("message");
					if(TextUtils.isEmpty(content))  {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = activity.findViewById(android.R.id.content);
						// Posted to the content view so the inflation and WebView calls run on the
						// UI thread, since the download callback may arrive on another thread.
						container.post(new Runnable() {
							public void run() {
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								final WebView mWebView = mContainer.findViewById(R.id.content);
								final TextView mButton = mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
									Log.i("XXX", "OK CALLBACK");
									mContainer.setVisibility(View.INVISIBLE); 
									listener.callback(ABResult.SUCCESS);
								}});
								// Using the server as base URL lets relative links in the promo
								// HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}
	
	/**
	 * 
	 * Add child category Json to root Json  
	 * 
	 */
	public void addContentToTree(final Activity activity, ArrayList<Integer> ids, JSONArray childCategories) {
		if(ids != null && ids.size() != 0) {
			try {
				JSONArray categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
				int i;
				// walk down to the parent of the last position
				for(i=0; i < ids.size()-1; i++) {
					categories = categories.getJSONObject(ids.get(i)).getJSONArray("child");
				}
				// After the loop i equals ids.size() - 1, so this indexes the last position; an
				// index out of range throws JSONException, which is only printed.
				categories.getJSONObject(ids.get(i)).put("child", childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Empty or null ids return the whole app JSON. For ids [1, 3] the result is
	 * categories[1].child[3]. A bad index or a missing "child" array returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> ids) {
		JSONObject categories = AppsBuilderApplication.getJsonApp(activity);
		if(ids != null && ids.size() != 0) {
			try {
				try {
					JSONArray arrayCategories = categories.getJSONArray("categories");
					int i;
					// walk down to the parent of the last position
					for(i=0; i < ids.size()-1; i++) {
						arrayCategories = arrayCategories.getJSONObject(ids.get(i)).getJSONArray("child");
					}
					categories = arrayCategories.getJSONObject(ids.get(i));
				} catch(NullPointerException e) {
					e.printStackTrace();
					categories = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				categories = null;
			}
		}
		return categories;
	}
	
	/**
	 * Facebook connect
	 */
	
	public void facebookLoginClicked(final Activity activity, final String ABfacebook_appid, final Bundle savedInstanceState, final OnABAuthListener callback) {
		this.activity = activity;
		authCallback = callback;
		Session session = null;
		if (session == null) {
		   if (savedInstanceState != null) {
			   session = Session.restoreSession(activity, null, this, savedInstanceState);
		   }
		   if (session == null) {
		  	 session = new Session.Builder(activity).setApplicationId(ABfacebook_appid).build();
		   }
		   Session.setActiveSession(session);
		   // A session with a cached token opens right away, without showing the login UI.
		   if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
		  	 session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		   }
		}
		if ( session.getState().equals(SessionState.CREATED) 
		  	|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) 
		  	|| session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}    	
			} else {
				AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
				app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		 }
		
	}
	  
	/**
	 * Every session state change from the Facebook SDK routes here and then into facebookView.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}
	
	/**
	 * On an opened session the auth listener gets SUCCESS at once, while a background thread sends
	 * the access token to the server and stores the returned user_profile. Any error in that reply
	 * is swallowed, so the stored profile stays unchanged.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					final HashMap<String, String> data = new HashMap<String, String>();

					String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
						public void onAsyncDownloadComplete(DownloadData response) {
							
							String sResponse = response._result;	
							try {
								final JSONObject jResponse = new JSONObject(sResponse);
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
							}
						}
					}, false);
				}}).start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if(facebookSessionStarted && session.isClosed()) {
		}
	}
	
	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}
	  
	private OnABAuthListener authCallback;
		  
	
    /**
     * Closes the active session, clears its token and resets the stored Facebook flag; with no
     * session or one already closed, nothing changes.
     */
    public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}
    
    /**
     * Syncs the beacons from the app JSON into the local database: rows whose id already exists
     * are updated, the others are added. disableAllBeacons runs before the upserts, so each JSON
     * beacon's own enabled value is written after it. The callback fires after the Bluetooth
     * check.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		 // beacons check
		if(!AppsBuilderApplication.hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
		 // get json
			JSONObject jsonApp = AppsBuilderApplication.getJsonApp(getApplicationContext());
		 // get beacons array
			JSONArray ibeacons = jsonApp.optJSONArray("beacons");
			if(ibeacons != null && ibeacons.length() > 0) {
				Log.i("XXX", "beacon");
					List<Integer> ids = new ArrayList<Integer>();
					DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
					dbHelper.open();
					dbHelper.disableAllBeacons();
					Cursor cursorBeacons = dbHelper.getAllBeacons();
					// Collects existing row ids so each JSON beacon can be matched by its "id" to
					// choose between update and insert.
					while (cursorBeacons.moveToNext()) {
					    ids.add(cursorBeacons.getInt(cursorBeacons.getColumnIndex("_id")));
					}
					cursorBeacons.close();
					for(int i = 0; i < ibeacons.length(); i++) {
						JSONObject ibeacon = ibeacons.optJSONObject(i);
						if (ids.contains(ibeacon.optInt("id"))) {
							// update into db
						  dbHelper.updateBeacon(ibeacon.optInt("id"), 
								  ibeacon.optBoolean("enabled"), 
								  ibeacon.optString("uuid"), 
								  ibeacon.optInt("major"), 
								  ibeacon.optInt("minor"),
								  ibeacon.optDouble("longitude"),
								  ibeacon.optDouble("latitude"),
								  ibeacon.optString("message"), 
								  ibeacon.optString("redirect_url"), 
								  ibeacon.optString("distance"), 
								  ibeacon.optInt("timeout"));
						} else {
						    // add into db
						  dbHelper.addBeacon(ibeacon.optInt("id"), 
								  ibeacon.optBoolean("enabled"), 
								  ibeacon.optString("uuid"), 
								  ibeacon.optInt("major"), 
								  ibeacon.optInt("minor"),
								  ibeacon.optDouble("longitude"),
								  ibeacon.optDouble("latitude"),
								  ibeacon.optString("message"), 
								  ibeacon.optString("redirect_url"), 
								  ibeacon.optString("distance"), 
								  ibeacon.optInt("timeout"));
						}
					}
					dbHelper.close();
					// The callback always gets SUCCESS, whatever boolean the Bluetooth check
					// returns.
					Utilities.verifyBluetooth(activity, new OnSuccessListener() {
						@Override
						public void callback(boolean response) {
							callback.callback(ABResult.SUCCESS);
						}
					});
			}
		}
	}
    
	public void setUserProfile(Context context, String data) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("user_profile", data).commit();	
	}

	public String getUserProfile(Context context) {
		SharedPreferences global = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return global.getString("user_profile", "");
	}
	
	/**
	 * This function returns whether or not the user has created a user
	 * profile.
	 */
	public boolean enabledUserProfile(Context context) {
		String userProfile = getUserProfile(context);
		return (userProfile.length() > 3) ? true : false;
	}
	
	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}
	/**
	 * Holder passed to OnAsyncDownloadCompleteListener; _result carries the response body, which
	 * the callers here parse as JSON.
	 */
	static final class DownloadData {
    	public Bundle _args;
    	public String _result;
    }
	
	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject json);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue);
	}
	
	public interface OnSuccessListener {
		public void callback(boolean response);
	}
	
}
