// Stand-in for Google Play services common: answers that the services (the maps stand-in) are there.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always reports success without checking the device.
		return ConnectionResult.SUCCESS;
	}
}
