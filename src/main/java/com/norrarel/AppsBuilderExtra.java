package com.norrarel;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

	/**
	 * Start the location client only when the gps setting is on
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if(app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	/**
	 * Each call replaces the shared client field with a new client, so the reference to any
	 * earlier client is dropped.
	 */
	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
