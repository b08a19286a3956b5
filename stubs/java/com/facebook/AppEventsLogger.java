// Stand-in for the Facebook SDK 3.x: app-event tracking, with no effect.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}
}
