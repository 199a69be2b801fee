package com.norrarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

final class Helpers {

	/** Runs the main looper, its clock going with the real one, until the condition holds, ten seconds at most */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Sets a private field of the application, as a new process would find it */
	static void set(Object target, String name, Object value) throws Exception {
		Field field = AppsBuilderApplication.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	static void reset() throws Exception {
		set(null, "jsonApp", null);
		set(null, "APP_ID", 0);
		set(null, "demo", false);
		AppsBuilderApplication.mLocationClient = null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
