// Stand-in for the AppsFlyer SDK: install and event tracking, with no effect.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

	public static void setAppUserId(String id) {
	}

	public static void sendTracking(Context context) {
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
	}
}
