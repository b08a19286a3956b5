// Stand-in for Google Play services maps: a camera move, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Either a new target and/or zoom (null target or NaN zoom keep the current one), or bounds to
 * fit with a padding. Bounds without their own size use the map view's size, which must be laid
 * out.
 */
public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int width;
	private final int height;
	private final int padding;

	CameraUpdate(LatLng target, float zoom) {
		this(target, zoom, null, 0, 0, 0);
	}

	CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
		this(null, Float.NaN, bounds, width, height, padding);
	}

	private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, float density) {
		if (bounds == null) {
			return CameraPosition.fromLatLngZoom(target != null ? target : current.target,
					Float.isNaN(zoom) ? current.zoom : zoom);
		}
		int w = width > 0 ? width : viewWidth;
		int h = height > 0 ? height : viewHeight;
		if (w == 0 || h == 0) {
			throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
					+ " Most likely, layout has not yet occured for the map view.");
		}
		// Sizes at zoom 0; each zoom step doubles them.
		double world0 = Projection.worldSize(0f, density);
		double west = Projection.worldX(bounds.southwest.longitude, world0);
		double east = Projection.worldX(bounds.northeast.longitude, world0);
		double north = Projection.worldY(bounds.northeast.latitude, world0);
		double south = Projection.worldY(bounds.southwest.latitude, world0);
		// Bounds that cross the 180th meridian give a width of zero or less here, so the width
		// sets no limit on zoom, unlike the real map, which fits such bounds across the meridian.
		double fitX = (east - west) > 0 ? (w - 2.0 * padding) / (east - west) : Double.POSITIVE_INFINITY;
		double fitY = (south - north) > 0 ? (h - 2.0 * padding) / (south - north) : Double.POSITIVE_INFINITY;
		float fitZoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2.0));
		LatLng centre = new LatLng(Projection.latitude((north + south) / 2.0, world0),
				Projection.longitude((west + east) / 2.0, world0));
		return CameraPosition.fromLatLngZoom(centre, fitZoom);
	}
}
