// Stand-in for Google Tag Manager: a container's string values.
package com.google.android.gms.tagmanager;

import java.util.Map;

public final class Container {

	private final Map<String, String> values;

	Container(Map<String, String> values) {
		this.values = values;
	}

	/** The value for the key, or "" when the container has none, as the real one answers. */
	public String getString(String key) {
		String value = values.get(key);
		return value != null ? value : "";
	}
}
