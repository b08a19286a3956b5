/*
 * Shows a map with a marker for the user's position and one marker for each location of a Deal or
 * Coupon passed in the intent extras. It reads "deal" first and tries "cupon" only when no deal
 * was read. onCreate loads the locations and the closest location into fields, then DibujaMapa
 * adds the markers and frames the camera. If drawing throws, the error is logged and the screen
 * closes through tiraenrera, the same path as the close label and the back key, with a
 * slide-out-down animation.
 */
package com.jalvetix.jalvetix;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvetix.v4.model.Coupon;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.Loc;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.util.ArrayList;

public class BigMapaActivity extends MyFragmentActivityExtended {

    RobotoTextView closemap;
    Deal currentDeal;
    Coupon currentCupon;
    /**
     * User position as built in DibujaMapa; it stays unset if no location was available.
     */
    LatLng latLng;
    GoogleMap mapa;
    /**
     * Locations to mark, taken from the deal or the coupon; null when neither extra could be read,
     * and then no markers or camera framing follow the user marker.
     */
    private ArrayList<Loc> locations;
    /**
     * Closest location, paired with the user's marker to frame the camera when the user's position
     * is known.
     */
    private Loc closeLocation;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bigmapa);
		mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bigMap)).getMap();
		// Any failure here is swallowed. When no Deal is in the extras, currentDeal stays null and
		// the coupon branch below is tried.
		try {
			currentDeal = (Deal) getIntent().getExtras().get("deal");
			locations = currentDeal.getArrayGeoLocations();
			closeLocation = currentDeal.getLocation();
		} catch (Exception e) {
		}

		if (currentDeal == null) {
			try {
				currentCupon = (Coupon) getIntent().getExtras().get("cupon");
				locations = currentCupon.getCuponLocations();
				closeLocation = currentCupon.getClosestLocation();
			} catch (Exception e) {
			}
		}
		closemap = (RobotoTextView)findViewById(R.id.closexmapa);
		closemap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				tiraenrera();
			}
		});
		// Any exception while drawing closes the screen instead of leaving an empty map.
		try {
			DibujaMapa();
		} catch (Exception e) {
			LogGrp.e("Error dibujando mapa");
			tiraenrera();
		}
		
	}
	
	public void tiraenrera() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
	}
	
	/**
	 * Adds the user marker, then one marker for each location, then fits the camera to the user
	 * and the closest location, or to all markers when the user's position is unknown.
	 */
	public void DibujaMapa() {		
		ArrayList<MarkerOptions> arrayCord = new ArrayList<MarkerOptions>();
		ArrayList<LatLng> arrayLatLng = new ArrayList<LatLng>();
		MarkerOptions myMarker = new MarkerOptions();
		// If the config has no location, getLatitude throws and is caught here. myMarker then
		// stays an empty MarkerOptions and arrayCord holds only location markers.
		try {
			latLng = new LatLng(JalvetixConfig.getInstance().getLocation().getLatitude(),
					JalvetixConfig.getInstance().getLocation().getLongitude());
			mapa.addMarker(new MarkerOptions().position(latLng).snippet("me")					
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icosituacion)));
			mapa.getUiSettings().setCompassEnabled(true);
			mapa.getUiSettings().setZoomControlsEnabled(true);
			// This zoom of 10 is replaced by the moveCamera below whenever locations is non-null.
			mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f));
			arrayCord.add(new MarkerOptions().position(latLng).snippet("me")					
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icosituacion)));	
			// Index 0 is the user marker just added, kept for the bounds below.
			myMarker = arrayCord.get(0);
		} catch (Exception eio) {
			LogGrp.printStackTrace(eio);
		}
		
		if (locations != null) {
			for (int i = 0; i < locations.size(); i++) {
				MarkerOptions m =null;
				LatLng dealLatLng = new LatLng(locations.get(i).getLatitude(), locations.get(i).getLongitude());
				// Snippets carry the product id of the deal, or of the coupon when there is no
				// deal. With neither, the loop adds nothing.
				if (currentDeal == null) {
					if (currentCupon != null) {
						
						
						 m = new MarkerOptions()
								.position(dealLatLng)
								.snippet(currentCupon.getProductId())
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ico_ubicacion_jalvetix));
						mapa.addMarker(m);
						arrayCord.add(m);
					}
				} else {
					 m = new MarkerOptions()
							.position(dealLatLng)
							.snippet(currentDeal.getProductId())
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ico_ubicacion_jalvetix));
					mapa.addMarker(m);
					arrayCord.add(m);
				}
			}
			
			// With a known user position, the bounds cover only the user and closeLocation, not
			// every marker. They are fitted into a 480x200 pixel area with 15 pixels of padding.
			if(JalvetixConfig.getInstance().getLocation()!=null) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
			
				builder.include(myMarker.getPosition());
				LatLng minLatlng = new LatLng(closeLocation.getLatitude(), closeLocation.getLongitude());		
				builder.include(minLatlng);
				LatLngBounds bounds = builder.build();
				int padding = 15;
				mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 480, 200, padding));
			} else {
				// Without a user position, the bounds include every location marker collected
				// above.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (MarkerOptions m : arrayCord) {					
					builder.include(m.getPosition());					
				}
				LatLngBounds bounds = builder.build();
				int padding = 15;				
				mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 480, 200, padding));
				// One marker gives bounds of a single point, so the camera is zoomed to 15
				// afterwards for a usable view.
				if (arrayCord.size() == 1) {
					mapa.animateCamera(CameraUpdateFactory.zoomTo(15));
				}
			}						
		}
	}
}
