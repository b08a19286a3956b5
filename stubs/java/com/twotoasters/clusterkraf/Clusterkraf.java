// Stand-in for the Clusterkraf library: clusters points by screen distance, one marker per cluster.
package com.twotoasters.clusterkraf;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Becomes the map's marker-click, info-window-click and camera-change listener. A pass groups
 * the points lying within the options' pixel distance of a cluster's first point on screen at
 * the camera's zoom, and adds one marker per cluster, dressed by the options' MarkerOptionsChooser.
 * The first pass runs on the main looper after the constructor returns (the real library
 * clusters in the background too), so options set after construction count; another runs when
 * the camera's zoom changes.
 */
public class Clusterkraf {

	private final GoogleMap map;
	private final Options options;
	private final ArrayList<InputPoint> points;
	private final Map<Marker, ClusterPoint> clusterPointsByMarker = new HashMap<Marker, ClusterPoint>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private float clusteredZoom = Float.NaN;

	private final Runnable firstPass = new Runnable() {
		@Override
		public void run() {
			showClusters();
		}
	};

	public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
		this.map = map;
		this.options = options;
		this.points = new ArrayList<InputPoint>(points);
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				if (position.zoom != clusteredZoom) {
					showClusters();
				}
				if (Clusterkraf.this.options.onCameraChangeDownstreamListener != null) {
					Clusterkraf.this.options.onCameraChangeDownstreamListener.onCameraChange(position);
				}
			}
		});
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return onClusterMarkerClick(marker);
			}
		});
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				onClusterInfoWindowClick(marker);
			}
		});
		handler.post(firstPass);
	}

	/** Removes this instance's markers and forgets its points; a pending pass is dropped. */
	public void clear() {
		handler.removeCallbacks(firstPass);
		removeMarkers();
		points.clear();
	}

	private void showClusters() {
		handler.removeCallbacks(firstPass);
		if (options.processingListener != null) {
			options.processingListener.onClusteringStarted();
		}
		removeMarkers();
		clusteredZoom = map.getCameraPosition().zoom;
		Projection projection = map.getProjection();
		ArrayList<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
		for (InputPoint point : points) {
			Point screenPosition = projection.toScreenLocation(point.getMapPosition());
			ClusterPoint joined = null;
			for (ClusterPoint cluster : clusters) {
				if (cluster.joins(screenPosition, options.pixelDistanceToJoinCluster)) {
					joined = cluster;
					break;
				}
			}
			if (joined != null) {
				joined.add(point);
			} else {
				clusters.add(new ClusterPoint(point, screenPosition));
			}
		}
		for (ClusterPoint cluster : clusters) {
			MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
			if (options.markerOptionsChooser != null) {
				options.markerOptionsChooser.choose(markerOptions, cluster);
			}
			clusterPointsByMarker.put(map.addMarker(markerOptions), cluster);
		}
		if (options.processingListener != null) {
			options.processingListener.onClusteringFinished();
		}
	}

	private void removeMarkers() {
		for (Marker marker : clusterPointsByMarker.keySet()) {
			marker.remove();
		}
		clusterPointsByMarker.clear();
	}

	/** A marker not made here reaches the downstream listener with a null cluster. */
	private boolean onClusterMarkerClick(Marker marker) {
		ClusterPoint cluster = clusterPointsByMarker.get(marker);
		if (options.onMarkerClickDownstreamListener != null
				&& options.onMarkerClickDownstreamListener.onMarkerClick(marker, cluster)) {
			return true;
		}
		if (cluster == null) {
			return false;
		}
		if (cluster.size() > 1) {
			if (options.clusterClickBehavior == Options.ClusterClickBehavior.ZOOM_TO_BOUNDS) {
				zoomToBounds(cluster);
			}
		} else if (options.singlePointClickBehavior == Options.SinglePointClickBehavior.SHOW_INFO_WINDOW) {
			marker.showInfoWindow();
		}
		return true;
	}

	private void onClusterInfoWindowClick(Marker marker) {
		ClusterPoint cluster = clusterPointsByMarker.get(marker);
		if (options.onInfoWindowClickDownstreamListener != null
				&& options.onInfoWindowClickDownstreamListener.onInfoWindowClick(marker, cluster)) {
			return;
		}
		if (cluster != null && cluster.size() > 1
				&& options.clusterInfoWindowClickBehavior == Options.ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS) {
			zoomToBounds(cluster);
		}
	}

	private void zoomToBounds(ClusterPoint cluster) {
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(cluster.getBounds(), options.zoomToBoundsPadding));
	}

	public interface ProcessingListener {
		void onClusteringStarted();

		void onClusteringFinished();
	}
}
