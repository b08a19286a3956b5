// Stand-in for Google Tag Manager: the data layer keeps what is pushed (no tags fire).
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Pushed keys overwrite earlier values; a null value clears the key (the app pushes nulls to clear
 * a finished transaction).
 */
public final class DataLayer {

	private final Map<String, Object> model = new HashMap<String, Object>();

	DataLayer() {
	}

	public void push(String key, Object value) {
		push(mapOf(key, value));
	}

	public synchronized void push(Map<String, Object> update) {
		for (Map.Entry<String, Object> entry : update.entrySet()) {
			if (entry.getValue() == null) {
				model.remove(entry.getKey());
			} else {
				model.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Pushes the update together with "event" set to the event name. */
	public void pushEvent(String eventName, Map<String, Object> update) {
		Map<String, Object> withEvent = new HashMap<String, Object>(update);
		withEvent.put("event", eventName);
		push(withEvent);
	}

	/** The value last pushed under the key, or null. */
	public synchronized Object get(String key) {
		// A dotted key is matched whole, unlike the real get, which follows the path into nested
		// maps.
		return model.get(key);
	}

	/** Key, value, key, value... Keys must be strings. */
	public static Map<String, Object> mapOf(Object... objects) {
		if (objects.length % 2 != 0) {
			throw new IllegalArgumentException("expected even number of key-value pairs");
		}
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < objects.length; i += 2) {
			if (!(objects[i] instanceof String)) {
				throw new IllegalArgumentException("key is not a string: " + objects[i]);
			}
			map.put((String) objects[i], objects[i + 1]);
		}
		return map;
	}
}
