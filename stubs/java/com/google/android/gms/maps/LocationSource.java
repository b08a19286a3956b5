// Stand-in for Google Play services maps: a provider of the "my location" position.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
