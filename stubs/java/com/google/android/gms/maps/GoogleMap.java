// Stand-in for Google Play services maps: keeps markers, camera and listeners; draws nothing.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one SupportMapFragment; its size is the fragment view's size. Camera moves take
 * effect at once; the camera-change listener hears of them on the main looper afterwards (several
 * moves in a row are reported once), as on the real map, which reports after the move ends.
 *
 * User hook (for tests): {@link #tap(LatLng, boolean)} taps the marker drawn at a place, or its
 * open info window, and routes the tap to the listeners as a finger on the screen would.
 */
public final class GoogleMap {

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	/** How far from a marker's point a tap still hits it, in dp. */
	private static final int TOUCH_RADIUS_DP = 24;

	private final SupportMapFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
	private boolean cameraChangePending;
	private Marker infoWindowMarker;

	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean trafficEnabled;
	private Location myLocation;
	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	private final Runnable reportCameraChange = new Runnable() {
		@Override
		public void run() {
			cameraChangePending = false;
			if (onCameraChangeListener != null) {
				onCameraChangeListener.onCameraChange(camera);
			}
		}
	};

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		}
		Marker marker = new MapMarker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
		infoWindowMarker = null;
	}

	public void moveCamera(CameraUpdate update) {
		camera = clampZoom(update.apply(camera, viewWidth(), viewHeight(), density()));
		if (!cameraChangePending) {
			cameraChangePending = true;
			handler.post(reportCameraChange);
		}
	}

	/** Nothing is drawn, so the animation ends at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, viewWidth(), viewHeight(), density());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/** While the my-location layer is on, the source in use is active, as on the real map. */
	public void setLocationSource(LocationSource source) {
		if (myLocationEnabled && locationSource != null) {
			locationSource.deactivate();
		}
		// A null source leaves the my-location layer with no position at all, unlike the real map,
		// which falls back to its own location provider.
		locationSource = source;
		if (myLocationEnabled && locationSource != null) {
			locationSource.activate(myLocationListener);
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		if (locationSource != null) {
			if (enabled) {
				locationSource.activate(myLocationListener);
			} else {
				locationSource.deactivate();
			}
		}
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	/**
	 * User hook (tests): a tap at {@code at}. It hits the marker whose point lies nearest to it on
	 * screen, within 24 dp (the last added wins a tie). With {@code onInfoWindow} the tap lands on
	 * that marker's info window, which counts only while the window is open, and goes to the
	 * info-window click listener; otherwise it goes to the marker click listener, and when that
	 * does not consume it the marker's info window opens (the real map's default). A tap that hits
	 * no marker closes the open info window.
	 *
	 * @return the marker tapped, or null when the tap hit nothing
	 */
	public Marker tap(LatLng at, boolean onInfoWindow) {
		Projection projection = getProjection();
		Point touch = projection.toScreenLocation(at);
		double best = TOUCH_RADIUS_DP * density();
		Marker hit = null;
		for (Marker marker : markers) {
			Point p = projection.toScreenLocation(marker.getPosition());
			double distance = Math.hypot(p.x - touch.x, p.y - touch.y);
			if (distance <= best) {
				best = distance;
				hit = marker;
			}
		}
		if (hit == null) {
			// A tap on the bare map closes the open info window.
			infoWindowMarker = null;
			return null;
		}
		if (onInfoWindow) {
			if (hit != infoWindowMarker) {
				return null;
			}
			if (onInfoWindowClickListener != null) {
				onInfoWindowClickListener.onInfoWindowClick(hit);
			}
		} else if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
			hit.showInfoWindow();
		}
		return hit;
	}

	private CameraPosition clampZoom(CameraPosition position) {
		float zoom = Float.isNaN(position.zoom) ? MIN_ZOOM : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		return CameraPosition.fromLatLngZoom(position.target, zoom);
	}

	private int viewWidth() {
		View view = fragment.getView();
		return view != null ? view.getWidth() : 0;
	}

	private int viewHeight() {
		View view = fragment.getView();
		return view != null ? view.getHeight() : 0;
	}

	private float density() {
		View view = fragment.getView();
		Resources resources = view != null ? view.getResources() : Resources.getSystem();
		return resources.getDisplayMetrics().density;
	}

	/** A marker of this map: removing it drops it from the map; its info window uses the adapter. */
	private final class MapMarker extends Marker {

		MapMarker(MarkerOptions options) {
			super(options);
		}

		@Override
		public void remove() {
			markers.remove(this);
			if (infoWindowMarker == this) {
				infoWindowMarker = null;
			}
		}

		/**
		 * Builds the window through the adapter (its own frame first, then contents in the default
		 * frame). With no view from it, only a marker with a snippet gets the default window.
		 */
		@Override
		public void showInfoWindow() {
			if (!markers.contains(this)) {
				return;
			}
			View window = null;
			if (infoWindowAdapter != null) {
				window = infoWindowAdapter.getInfoWindow(this);
				if (window == null) {
					window = infoWindowAdapter.getInfoContents(this);
				}
			}
			if (window != null || getSnippet() != null) {
				infoWindowMarker = this;
			}
		}
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}
}
