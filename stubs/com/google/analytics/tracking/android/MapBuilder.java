// Stand-in for the analytics hit builder: builds the hit fields that the tracker stand-in logs.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder b = new MapBuilder();
		b.map.put("&t", "event");
		b.map.put("&ec", category);
		b.map.put("&ea", action);
		b.map.put("&el", label);
		if (value != null)
			b.map.put("&ev", value.toString());
		return b;
	}

	public static MapBuilder createAppView() {
		MapBuilder b = new MapBuilder();
		b.map.put("&t", "appview");
		return b;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
