// Stand-in for Google Analytics: builds hit parameter maps (sent nowhere).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/** Uses the real library's parameter names for timing hits. */
	public static class TimingBuilder {

		private final Map<String, String> params = new HashMap<String, String>();

		public TimingBuilder() {
			params.put("&t", "timing");
		}

		public TimingBuilder setCategory(String category) {
			params.put("&utc", category);
			return this;
		}

		public TimingBuilder setVariable(String variable) {
			params.put("&utv", variable);
			return this;
		}

		public TimingBuilder setValue(long value) {
			params.put("&utt", Long.toString(value));
			return this;
		}

		public TimingBuilder setLabel(String label) {
			params.put("&utl", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}
}
