// Stand-in for the Clusterkraf library: one point to cluster, with the caller's own data.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

public class InputPoint {

	private final LatLng mapPosition;
	private final Object tag;

	public InputPoint(LatLng mapPosition, Object tag) {
		this.mapPosition = mapPosition;
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	LatLng getMapPosition() {
		return mapPosition;
	}
}
