// Stand-in for Google Play services maps: a marker on a map (GoogleMap makes and keeps them).
package com.google.android.gms.maps.model;

/**
 * Made only by GoogleMap.addMarker, whose own subclass removes the marker from the map and shows
 * its info window.
 */
public abstract class Marker {

	/**
	 * The position is fixed; there is no setPosition, unlike the real marker.
	 */
	private final LatLng position;
	private final String snippet;

	protected Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}

	public abstract void remove();

	public abstract void showInfoWindow();
}
