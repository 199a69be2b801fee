package com.norrarel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher would (mvn -q test -Dtest=Launch, -Dpush=TEXT for a push start)
 * and prints the texts it shows, for 15 seconds, while the stub server answers
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class);
		if (System.getProperty("push") != null) intent.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, System.getProperty("push"));
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		Set<String> printed = new HashSet<>();
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			print(activity.getWindow().getDecorView(), printed);
		}
	}

	private static void print(View view, Set<String> printed) {
		if (view.getVisibility() != View.VISIBLE) return;
		String text = null;
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			text = "[page] " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
		} else if (view instanceof TextView) {
			text = ((TextView) view).getText().toString();
		}
		if (text != null && !text.isEmpty() && printed.add(view.hashCode() + text)) System.out.println(text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), printed);
		}
	}
}
