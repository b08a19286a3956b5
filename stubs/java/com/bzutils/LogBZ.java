// Stand-in for the bzutils helper library: logging through android.util.Log.
package com.bzutils;

import android.util.Log;

/**
 * Static methods; getInstance() serves callers that log through an instance.
 */
public class LogBZ {

	private static final String TAG = "LogBZ";
	private static final LogBZ INSTANCE = new LogBZ();

	private LogBZ() {
	}

	public static LogBZ getInstance() {
		return INSTANCE;
	}

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void printStackTrace(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
