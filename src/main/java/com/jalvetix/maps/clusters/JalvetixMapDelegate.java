/*
 * Frames a Google map camera so that a base location and up to three points of interest are
 * visible. The one-list configuraZoom picks the base (the configured location, else the store
 * position, else none) and passes it to the LatLng-and-list variant. That variant may sort the
 * list, takes its first three points and hands them to encuadrarPunts, which builds bounds and
 * moves the camera. The four-argument variant instead stores each point's distance from the base
 * on its deal and sorts by it with the inner comparator. Map and context are held weakly, and
 * camera moves are skipped with a log line once the map is gone.
 */
package com.jalvetix.maps.clusters;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.utils.JalvetixComparator;
import com.jalvetix.v4.utils.Localizator;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JalvetixMapDelegate {

	private final WeakReference<Context> contextRef;
	private final WeakReference<GoogleMap> mapRef;
	
	Location from = new Location("from");
	Location to = new Location("to");
	
	public JalvetixMapDelegate(Context context, GoogleMap map) {
		this.contextRef = new WeakReference<Context>(context);
		this.mapRef = new WeakReference<GoogleMap>(map);
	}

	/**
	 * Resolves the base location in order of preference. A null base is allowed and only drops the
	 * base from the framed points.
	 */
	public void configuraZoom(List<JalvetixPoi> puntsDataSource) {
		if(JalvetixConfig.getInstance().getLocation() !=null) {
			configuraZoom(new LatLng(JalvetixConfig.getInstance().getLocation().getLatitude(), JalvetixConfig.getInstance().getLocation().getLongitude()),puntsDataSource);
		} else {
			JalvetixConfig.getInstance().getCurrentStore(contextRef.get());
			if(Store.getLocationPosition(contextRef.get()) != null) {
				JalvetixConfig.getInstance().getCurrentStore(contextRef.get());
				configuraZoom(Store.getLocationPosition(contextRef.get()),puntsDataSource);
			} else {
				configuraZoom(null, puntsDataSource);
			}
		}
	}
	
	/**
	 * Configura el zoom, sin puntos de referencia para encuandrar 
	 * 
	 */
	public void configuraZoom(LatLng baseLocation) {

		CameraUpdate newLatLng = CameraUpdateFactory.newLatLng(baseLocation);
		// The camera jumps to the base first and is then animated to zoom level 14, so the zoom
		// runs around the new centre.
		CameraUpdate zoomTo = CameraUpdateFactory.zoomTo(14);
		if (mapRef.get() != null) {
			mapRef.get().moveCamera(newLatLng);
			mapRef.get().animateCamera(zoomTo);
		} else {
			LogGrp.e("error configurant zoom");
		}
	}

	/**
	 * Configura el zoom para que en el mapa se muestre la localización actual y los 3 puntos más cercanos
	 * 
	 * @param baseLocation
	 * @param puntsDataSource
	 */
	public void configuraZoom(LatLng baseLocation, boolean mapa, Context ctx, List<JalvetixPoi> puntsDataSource) {
		if(JalvetixConfig.getInstance().getLocation() !=null) {
			List<LatLng> puntosEncuadre = new ArrayList<LatLng>();
			puntosEncuadre.add(baseLocation);
			
			// The shared from field is overwritten on each call, so its value lasts only for this
			// framing.
			from.setLatitude(baseLocation.latitude);
			from.setLongitude(baseLocation.longitude);
			
			for(JalvetixPoi pi : puntsDataSource) {
				// The distance is written onto the deal because PlanComparatorDistanceToPoint
				// reads it back from there rather than computing it.
				pi.getDeal().setDistanceToMap(Localizator.calculateDistance(from, pi.getPosition().latitude, pi.getPosition().longitude, "K"));
			}

			// Sorting reorders the caller's list in place, nearest first.
			Collections.sort(puntsDataSource, new PlanComparatorDistanceToPoint());
			
			// Takes at most three nearest points; with two POIs the bounds cover the base plus
			// those two.
			for (int i=0; i<3 && i<puntsDataSource.size(); i++) {
				puntosEncuadre.add(puntsDataSource.get(i).getPosition());
			}

			try {
				encuadrarPunts(puntosEncuadre);
			} catch (Exception e) {
				LogGrp.e("Error encuadrando puntos del mapa. Seguramente el mapa todavia no está inicializado");
			}
		} else {
			configuraZoom(baseLocation);
		}
	}
	/**
	 * Configura el zoom para que en el mapa se muestre la localización actual y los 3 primeros puntos de la lista
	 * 
	 * @param baseLocation
	 * @param puntsDataSource
	 */
	public void configuraZoom(LatLng baseLocation, List<JalvetixPoi> puntsDataSource) {

		List<LatLng> puntosEncuadre = new ArrayList<LatLng>();
		// Without a base the bounds are built from the points alone.
		if (baseLocation != null) {
			puntosEncuadre.add(baseLocation);
		}

		// The list is sorted only when a configured location exists; otherwise its existing order
		// decides which three points are used.
		if(JalvetixConfig.getInstance().getLocation() !=null) {
			Collections.sort(puntsDataSource, new JalvetixComparator().getComparatorPoi(contextRef.get()));
		}
		
		// Pillan els 3 primers punts de la llista
		int maxPunts = 3;
		// An empty list leaves only the base; if both are missing, encuadrarPunts receives an
		// empty list and does nothing.
		for (JalvetixPoi poi : puntsDataSource) {
			puntosEncuadre.add(poi.getPosition());
			maxPunts--;
			if (maxPunts == 0) {
				break;
			}
		}

		// Any exception while framing is logged and swallowed, so callers never see it.
		try {
			encuadrarPunts(puntosEncuadre);
		} catch (Exception e) {
			LogGrp.e("Error encuadrando puntos del mapa. Seguramente el mapa todavia no está inicializado");
		}
	}

	/**
	 * Se encarga de dejar en la pantalla del móvil los puntos (localizaciones) que se pasen como parámetro.
	 * 
	 * @param punts
	 */
	private void encuadrarPunts(List<LatLng> punts) {
		// The empty check is needed because LatLngBounds.Builder.build throws when no point was
		// included.
		if (punts.size() != 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (LatLng punt : punts) {
				builder.include(punt);
			}

			LatLngBounds bounds = builder.build();

			int padding = 15; // offset from edges of the map in pixels
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

			if (mapRef.get() != null) {
				mapRef.get().moveCamera(cu);
			} else {
				LogGrp.e("Error encuandrant punts");
			}
		}

	}
	
	public class PlanComparatorDistanceToPoint implements Comparator <JalvetixPoi> {

		@Override
		public int compare(JalvetixPoi lhs, JalvetixPoi rhs) {
			
			Double dist1 = lhs.getDeal().getDistanceToMap();
			Double dist2 = rhs.getDeal().getDistanceToMap();
			
			// Equal distances, including both null, fall back to ordering by deal title so ties
			// sort in a stable, predictable way.
			if (dist1 == dist2 || (dist1 != null && dist1.equals(dist2))) {
				return lhs.getDeal().getTitle().compareTo(rhs.getDeal().getTitle());
			}
			return dist1.compareTo(dist2);
		}

	}
	
}
