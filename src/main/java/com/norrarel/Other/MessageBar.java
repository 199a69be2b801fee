/*
 * Bottom-of-page bar with one message and one button, kept as a single instance per activity. init
 * must run before show: it inflates the bar once into the activity's content frame and leaves it
 * hidden. show fills in the text, icon and button and then reveals the bar. Pressing the button
 * hides the bar and then calls the listener.
 */
package com.norrarel.Other;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norrarel.R;

import java.util.WeakHashMap;

/**
 * A bar at the bottom of the page with a message and one button
 */
public class MessageBar {

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	/**
	 * Weak keys let an activity's entry go once nothing else references that activity.
	 */
	private static final WeakHashMap<Activity, MessageBar> bars = new WeakHashMap<Activity, MessageBar>();
	private View container;

	public static MessageBar getInstance(Activity activity) {
		MessageBar bar = bars.get(activity);
		if(bar == null) {
			bar = new MessageBar();
			bars.put(activity, bar);
		}
		return bar;
	}

	public void init(Activity activity, boolean fullWidth) {
		// Later calls keep the first bar, so the fullWidth value given to the first init wins.
		if(container != null) return;
		ViewGroup content = activity.findViewById(android.R.id.content);
		container = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
		container.setVisibility(View.GONE);
		content.addView(container, new FrameLayout.LayoutParams(fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	/**
	 * Show a message; an icon of -1 is none
	 */
	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		TextView messageView = container.findViewById(R.id.mbMessage);
		messageView.setText(message);
		// A resource id of 0 means no drawable, so an icon of -1 is mapped to 0.
		messageView.setCompoundDrawablesWithIntrinsicBounds(icon != -1 ? icon : 0, 0, 0, 0);
		TextView buttonView = container.findViewById(R.id.mbButton);
		buttonView.setText(button);
		buttonView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			container.setVisibility(View.GONE);
			if(listener != null) listener.onMessageClick();
		}});
		container.setVisibility(View.VISIBLE);
		// bringToFront keeps the bar above views added to the content frame after init, such as
		// the login overlay.
		container.bringToFront();
	}
}
