// Stand-in for Google Play services maps: the map's control switches (kept, nothing is drawn).
package com.google.android.gms.maps;

/**
 * Has no getters, unlike the real class, which reports each switch.
 */
public final class UiSettings {

	private boolean compassEnabled = true;
	private boolean myLocationButtonEnabled = true;
	private boolean tiltGesturesEnabled = true;
	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
