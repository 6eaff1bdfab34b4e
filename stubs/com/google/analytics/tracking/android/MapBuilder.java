// Stand-in for Google Analytics v3's MapBuilder: builds a hit's fields from its arguments.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> fields = new HashMap<String, String>();

	private MapBuilder set(String key, Object value) {
		fields.put(key, String.valueOf(value));
		return this;
	}

	/**
	 * Keys here are plain names such as "hitType", unlike Google Analytics v3, whose MapBuilder
	 * stores Fields keys such as "&t".
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("hitType", "event").set("eventCategory", category)
				.set("eventAction", action).set("eventLabel", label).set("eventValue", value);
	}

	public static MapBuilder createException(String description, Boolean fatal) {
		return new MapBuilder().set("hitType", "exception").set("exDescription", description)
				.set("exFatal", fatal);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
