// Stand-in for the Clusterkraf library: the input points shown by one marker.
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

/**
 * Joined around its first point: others join when they lie close enough to that point on screen.
 * Its marker stands at the centre of its points' bounds.
 */
public class ClusterPoint {

	private final Point firstScreenPosition;
	private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();

	ClusterPoint(InputPoint first, Point firstScreenPosition) {
		this.firstScreenPosition = firstScreenPosition;
		points.add(first);
	}

	public int size() {
		return points.size();
	}

	public InputPoint getPointAtOffset(int index) {
		return points.get(index);
	}

	boolean joins(Point screenPosition, int pixelDistance) {
		return Math.hypot(screenPosition.x - firstScreenPosition.x, screenPosition.y - firstScreenPosition.y) <= pixelDistance;
	}

	void add(InputPoint point) {
		points.add(point);
	}

	LatLngBounds getBounds() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (InputPoint point : points) {
			builder.include(point.getMapPosition());
		}
		return builder.build();
	}

	LatLng getMapPosition() {
		return getBounds().getCenter();
	}
}
