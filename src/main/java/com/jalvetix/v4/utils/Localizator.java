/*
 * Requests location updates for a caller's LocationListener and computes great-circle distances.
 * localizate registers the listener with the enabled network and GPS providers, then starts a
 * one-second Runnable tick on a Handler. After five ticks it removes the listener's updates and
 * reports "TIMEOUT" through onProviderDisabled, even if a fix has already arrived. The static
 * LocationManager and providersEnabled are shared by all instances and are rewritten on each call.
 */
package com.jalvetix.v4.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.jalvetix.v4.exceptions.JalvetixAppException;

import java.util.List;

public class Localizator{
	
	Context c;
	
	public Localizator(Context c) {
		this.c = c;
	}
	
	/**
	 * Localizate usando el LocationManager, los tiempos de espera y los callbacks.
	 * @param listener
	 * @throws JalvetixAppException
	 */
	public void localizate(final LocationListener listener) throws JalvetixAppException {

		LogGrp.i("localizando...");
		locationManager = (LocationManager) c
				.getSystemService(Context.LOCATION_SERVICE);

		List<String> enabledProviders = locationManager.getProviders(true);

		// If only the passive provider is enabled, it is treated like having none: the listener
		// gets "ALL", but the timeout below is still armed.
		if (enabledProviders.size() == 0
				|| (enabledProviders.size() == 1 && enabledProviders.get(0)
						.equals("passive"))) {
			listener.onProviderDisabled("ALL");
			LogGrp.i("Location providers are disabled");
			providersEnabled = false;
		} 
		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, listener);
			providersEnabled = true;
		}
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, listener);
			providersEnabled = true;
		}

		// The no-argument Handler binds to the calling thread's Looper, so localizate must run on
		// a thread that has one, and the timeout callback runs on that thread.
		locationTimeoutHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TIMEOUT_MESSAGE:
					locationManager.removeUpdates(listener);
					listener.onProviderDisabled("TIMEOUT");
					LogGrp.e("Timeout getting location - " + msg);
					break;
				}
				super.handleMessage(msg);
			}
		};
		locationTimeoutHandler.postDelayed(locationTimer, 1000);
	}
	

	// LOCALIZADOR
	public static LocationManager locationManager;
	public static boolean providersEnabled = true;
	private Handler locationTimeoutHandler;
	protected static final int TIMEOUT_MESSAGE = 256;
	private int locationTimeCount = 0;
	private int locationTimeout = 5; // SEGUNDOS
	public boolean localizado = false;

	private Runnable locationTimer = new Runnable() {
		public void run() {
			locationTimeCount++;

			// Example: ticks 1 to 4 repost themselves, and the fifth, about five seconds after the
			// call, sends TIMEOUT_MESSAGE.
			if (locationTimeCount < locationTimeout) {
				locationTimeoutHandler.postDelayed(this, 1000);
			} else {
				locationTimeoutHandler.removeCallbacks(this);
				Message msg = new Message();
				msg.what = TIMEOUT_MESSAGE;
				locationTimeoutHandler.sendMessage(msg);
				return;
			}
		}
	};
	
	/**
	 * Uses the spherical law of cosines to get the central angle in degrees. A null location, or a
	 * zero destination latitude or longitude, returns the sentinel 99999.
	 */
	public static double calculateDistance(Location myLocation, double destLat, double destLong, String unit) {
		if (myLocation == null) {
			return 99999;
		}
		double lat1 = myLocation.getLatitude();
		double lon1 = myLocation.getLongitude();

		if (destLat == 0 || destLong == 0) {
			return 99999;
		}
		double theta = lon1 - destLong;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(destLat)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(destLat)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		// Degrees times 60 gives nautical miles, and times 1.1515 gives statute miles. Example: a
		// 1 degree step along a meridian gives 69.09 miles, or about 111.19 for "K". "M" yields
		// nautical miles, and any other unit leaves statute miles.
		dist = dist * 60 * 1.1515;
		if (unit == "K") {
			dist = dist * 1.609344;
		} else if (unit == "M") {
			dist = dist * 0.8684;
		}
		return dist;
	}
	
	public static double calculateDistance(Location myLocation, Location dest) {
		return calculateDistance(myLocation,  dest.getLatitude(),  dest.getLongitude(), "K");
	}

	/* :: This function converts decimal degrees to radians : */
	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/* :: This function converts radians to decimal degrees : */
	private static double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}
}
