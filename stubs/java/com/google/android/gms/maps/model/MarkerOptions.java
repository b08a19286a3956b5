// Stand-in for Google Play services maps: what a marker is made from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private String snippet;
	private BitmapDescriptor icon;
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	/**
	 * The icon is stored, but no getter returns it, unlike the real class's getIcon.
	 */
	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}
}
