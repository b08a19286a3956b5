// Stand-in for Google Play services maps: screen/world conversion from the camera and view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-mercator pixels: at zoom z the world is 256 dp * 2^z wide, as on the real map. A snapshot
 * of the camera and view size at the time GoogleMap.getProjection() was called.
 */
public final class Projection {

	private static final double MAX_LATITUDE = 85.05112878;

	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final double worldSize;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.worldSize = worldSize(camera.zoom, density);
	}

	/**
	 * Only the camera's target and zoom are used here, so the result ignores the camera's bearing
	 * and tilt; the real Projection accounts for both when it maps a position to the screen and
	 * back.
	 */
	public Point toScreenLocation(LatLng location) {
		double x = worldX(location.longitude, worldSize) - worldX(camera.target.longitude, worldSize) + width / 2.0;
		double y = worldY(location.latitude, worldSize) - worldY(camera.target.latitude, worldSize) + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public VisibleRegion getVisibleRegion() {
		double cx = worldX(camera.target.longitude, worldSize);
		double cy = worldY(camera.target.latitude, worldSize);
		LatLng southwest = new LatLng(latitude(cy + height / 2.0, worldSize), longitude(cx - width / 2.0, worldSize));
		LatLng northeast = new LatLng(latitude(cy - height / 2.0, worldSize), longitude(cx + width / 2.0, worldSize));
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	static double worldSize(float zoom, float density) {
		return 256.0 * density * Math.pow(2.0, zoom);
	}

	static double worldX(double longitude, double worldSize) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	static double worldY(double latitude, double worldSize) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize;
	}

	static double longitude(double x, double worldSize) {
		return x / worldSize * 360.0 - 180.0;
	}

	static double latitude(double y, double worldSize) {
		double clamped = Math.max(0.0, Math.min(worldSize, y));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * clamped / worldSize))));
	}
}
