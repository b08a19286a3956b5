// Stand-in for Google Analytics: a tracker whose hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	/** No analytics service here: the hit is dropped. */
	public void send(Map<String, String> params) {
	}
}
