/*
 * Each method asks the config singleton on every call, so switching debugging on or off takes
 * effect from the next message.
 */
package com.jalvetix.v4.utils;

import android.util.Log;

import com.jalvetix.v4.webservice.JalvetixConfig;

/**
 * The app's logger. Messages go to android.util.Log under one tag, and only while debugging is
 * enabled, the same flag GrpApiException and NetworkException use before printing a stack trace.
 */
public class LogGrp {

	private static final String TAG = "Jalvetix";

	private static boolean enabled() {
		// Calls JalvetixConfig.getInstance(), so, like DrawableManager, logging must not run from
		// within the config's own construction.
		return JalvetixConfig.getInstance().getDEBUG_ENABLED();
	}

	public static void d(String msg) {
		if (enabled()) {
			Log.d(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (enabled()) {
			Log.e(TAG, msg);
		}
	}

	public static void i(String msg) {
		if (enabled()) {
			Log.i(TAG, msg);
		}
	}

	public static void v(String msg) {
		if (enabled()) {
			Log.v(TAG, msg);
		}
	}

	public static void w(String msg) {
		if (enabled()) {
			Log.w(TAG, msg);
		}
	}

	public static void printStackTrace(Throwable t) {
		if (enabled()) {
			// String.valueOf turns a null throwable into the text null instead of throwing.
			Log.e(TAG, String.valueOf(t), t);
		}
	}
}
