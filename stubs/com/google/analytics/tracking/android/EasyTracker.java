// Stand-in for the analytics tracker: the hits are only logged.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker {
	private static EasyTracker instance;
	private final Map<String, String> fields = new HashMap<String, String>();

	/**
	 * The context is ignored here; the library's tracker reads its settings from the app's
	 * resources through it.
	 */
	public static synchronized EasyTracker getInstance(Context ctx) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(fields);
		all.putAll(hit);
		Log.d("EasyTracker", "hit " + all);
	}

	public void activityStart(Activity act) {
		Log.d("EasyTracker", "start " + act.getClass().getSimpleName());
	}

	public void activityStop(Activity act) {
		Log.d("EasyTracker", "stop " + act.getClass().getSimpleName());
	}
}
