/*
 * Shows a list of deals as clustered markers on a Google map, with a search box that geocodes a
 * place name and zooms around it. After a view is created, the clustering settings are built
 * first, then drawMap sets up the map, and then addDealsLocation turns every deal location into an
 * entry in markerDataSource and hands the entries to Clusterkraf. A click on a single-point marker
 * stores its deal in selectedDeal, which the info window adapter and openSelectedDeal both read.
 * Clicking a cluster at zoom 18 or more moves its members apart and rebuilds the markers. After
 * the first clustering pass, resetSituation zooms the camera with a 500 ms delay.
 */
package com.jalvetix.v4.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.jalvetix.jalvetix.DetalleDealActivity;
import com.jalvetix.jalvetix.HomeActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.maps.clusters.JalvetixMapDelegate;
import com.jalvetix.maps.clusters.JalvetixPoi;
import com.jalvetix.maps.clusters.ToastedMarkerOptionsChooser;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.Loc;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.utils.Localizator;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnInfoWindowClickDownstreamListener;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.util.OnCameraChangeDownstreamListener;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DealsMapFragment extends Fragment implements Clusterkraf.ProcessingListener, LocationSource{

    /**
     * The fragment keeps the caller's list as is; the cluster-spreading step in initClusterkraf
     * later calls setters on the Loc objects reached through it.
     */
    public static DealsMapFragment newInstance(ArrayList<Deal> deals) {
    	DealsMapFragment mapFragment = new DealsMapFragment();
		   mapFragment.deals=deals;
        return mapFragment;
    }

	private ArrayList<Deal> deals; // Lista de Deals.
	private JalvetixMapDelegate jalvetixMapDelegate;
	private View mainView;
	private LayoutInflater inflater;
	private GoogleMap googleMap;
	/**
	 * Red marker for the last geocoded search. It is removed before a new search places another
	 * one, and again whenever drawMap runs.
	 */
	Marker markerSearchLocation;
	private RobotoEditText buscar;
	private RelativeLayout layoutmapa;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	      // Because the instance is retained, a view from an earlier creation may still be
	      // attached to an old parent; it is detached before a fresh view replaces it.
	      if (mainView != null) {
	            ViewGroup parent = (ViewGroup) mainView.getParent();
	            if (parent != null)
	                parent.removeView(mainView);
	        }
		// With a null root, the layout's own root is not attached to the container here; the
		// fragment manager adds the returned view itself.
		mainView= inflater.inflate(R.layout.maps_main_layout, null);
        // Event tracking
        JalvetixConfig.getInstance().trackEvent(getActivity(), null, "around_" + JalvetixConfig.getInstance().getCurrentStore(getActivity()).getSegmentLabel());
		// Kept so that getInfoContents can inflate the info window layout long after this call
		// returns.
		this.inflater=inflater;
	    // A retained instance keeps deals, markerDataSource and clusteringFinished across
	    // configuration changes, so the first-clustering zoom is not repeated.
	    setRetainInstance(true);
		return mainView;
	}

	

	/**
	 * Removes the nested map fragment when the view is torn down, so a later inflate of the layout
	 * holding R.id.mapFragment finds no leftover fragment. The removal goes ahead even after the
	 * activity has saved its state.
	 */
	@Override
    public void onDestroyView() {
        super.onDestroyView();
       // An IllegalStateException from the lookup or the removal is caught and dropped, so view
       // teardown is never interrupted by it.
       try{
        SupportMapFragment f = (SupportMapFragment) getActivity()
            .getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        if (f != null) 
        	getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
    	}
       catch(IllegalStateException i)
       {
       }
    }

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        RelativeLayout backLayout = (RelativeLayout)  view.findViewById(R.id.mapsBackLayout);
        backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            getActivity().onBackPressed();				
			}
		});      
	    RobotoTextView backTitle = (RobotoTextView)  view.findViewById(R.id.categoryBackTitle);
	    backTitle.setText(getString(R.string.deals_mapBackTitle));
	    layoutmapa= (RelativeLayout) view.findViewById(R.id.layoutmapa);
   	    // Options must exist before addDealsLocation runs, because initClusterkraf reads every
   	    // clustering setting from it. Each of the two steps below has its own try, so a failure in
   	    // drawMap still lets the deals be added; they are only clustered if googleMap was
   	    // obtained.
   	    options=new Options();
		// Activem mapa.
		try {drawMap();} catch (Exception e) {LogGrp.printStackTrace(e);}
		// Activem deals.
		try {addDealsLocation();} catch (Exception e) {LogGrp.printStackTrace(e);}
	}
	/**
	 * Forwards to HomeActivity; getHomeActivity gives null when the host is any other activity.
	 */
	public void onBackPressed()
	{
	    getHomeActivity().onBackPressed();
	}
		/**
		 * Clears every marker from the map and detaches all children of layoutmapa; any failure is
		 * only logged.
		 */
		public void removeMap()
		{
			try{
		    	googleMap.clear();
		    	layoutmapa.removeAllViews();
		    	System.gc();
		    	}
		    	catch(Exception e)
		    	{
		    		LogGrp.e("Error removing map");
		    	}
		}
		
				
		public void drawMap()
	    {
	        // Nothing below runs unless Play Services reports SUCCESS, so googleMap, buscar and
	        // the delegate all stay unset on devices without it.
	        if (checkGooglePlayServices()) {
				try{
	        		// The nested SupportMapFragment can hand back a null map, which is why each
	        		// block below tests googleMap first.
	        		googleMap = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
			        buscar=(RobotoEditText) mainView.findViewById(R.id.buscar);
			        initBuscador();
	     	       	}
				catch (Exception e){LogGrp.printStackTrace(e);}
	            
	        
	        if (googleMap != null) {
	            // Returning null from getInfoWindow makes the map draw its default frame and ask
	            // getInfoContents for the body. A null body falls back to the default title and
	            // snippet window.
	            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
	            {
	            	@Override
	            	public View getInfoWindow(Marker marker){
	            	return null;
	            	}
	            	
	            	@Override
	            	public View getInfoContents(Marker  marker){
	            		View v=null;
	            		// Custom contents are shown only once a marker click has set selectedDeal,
	            		// and only for markers whose snippet is not "me" (case ignored). A null
	            		// snippet counts as not "me".
	            		if( (selectedDeal!=null && (marker.getSnippet()==null || !marker.getSnippet().equalsIgnoreCase("me"))) )
	            		{
							v =   inflater.inflate(R.layout.windowlayout, null);
							RobotoTextView title        = (RobotoTextView) v.findViewById(R.id.titlealerta);
							RobotoTextView dealoldprice = (RobotoTextView) v.findViewById(R.id.deal_oldpricealert);
							RobotoTextView dealdiscount = (RobotoTextView) v.findViewById(R.id.deal_discountalert);
							RobotoTextView dealprice    = (RobotoTextView) v.findViewById(R.id.deal_pricealert);
							ImageView imatge            = (ImageView) v.findViewById(R.id.imageView1);
							RobotoTextView timewindow   = (RobotoTextView) v.findViewById(R.id.timewindow);
							RobotoTextView distance     = (RobotoTextView) v.findViewById(R.id.distanceglobo);
							LinearLayout distanceLayout =(LinearLayout) v.findViewById(R.id.layoutlocglobo);
							title.setText(selectedDeal.getTitle());
							dealprice.setText(selectedDeal.getSpecialPrice() + getString(R.string.euro));
							dealdiscount.setText(selectedDeal.getDiscount()+ getString(R.string.percent));
							dealoldprice.setText(selectedDeal.getPrice()+getString(R.string.euro));
							// ORs the strike-through flag into the existing paint flags, so the
							// other text flags are kept.
							dealoldprice.setPaintFlags(dealoldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							timewindow.setVisibility(View.GONE);
							imatge.setVisibility(View.GONE);
							if(timewindow.getText().toString().contains("0h 0m"))
							{
								timewindow.setVisibility(View.GONE);
								imatge.setVisibility(View.GONE);
							}
							distance.setText(selectedDeal.getDistance(getActivity(),false)+ " Km");
							// Hides the distance row when the text is exactly "99999 Km" or
							// contains "-1", or when the deal's localizable value is "0" or
							// "false". For example, a distance of -1 renders "-1 Km" and the row
							// is hidden.
							if(distance.getText().toString().equalsIgnoreCase("99999 Km") ||distance.getText().toString().contains("-1") || selectedDeal.getLocalizable().equalsIgnoreCase("0")||selectedDeal.getLocalizable().equalsIgnoreCase("false"))
							{
								distanceLayout.setVisibility(View.GONE);
							}
							else
							{
								distanceLayout.setVisibility(View.VISIBLE);
							}
							// The snippet is stored as the view tag, so whoever receives the view
							// can tell which marker it belongs to.
							v.setTag(marker.getSnippet());
						}
	            		return v;
	            	}
	            });
	            googleMap.setTrafficEnabled(false);
	            googleMap.getUiSettings().setTiltGesturesEnabled(false);
	            if(markerSearchLocation!=null && googleMap!=null)
	            {
	            	markerSearchLocation.remove();
	            }
		        // A new delegate is created on every drawMap. The search box and resetSituation
		        // zoom through it, so it stays null if the map never came up.
		        setJalvetixMapDelegate(new JalvetixMapDelegate(getActivity(), googleMap));
	        }
	        if(googleMap!=null)
	        {

		        // The my-location layer is enabled only if the shared locationManager has the
		        // network or GPS provider on. In that case this fragment becomes the
		        // LocationSource, so the dot shows JalvetixConfig's stored location through
		        // activate rather than live fixes.
		        if (!Localizator.locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) 
		        	&& !Localizator.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
		            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		    		googleMap.setMyLocationEnabled(false);
		        }
		        else
		        {
		        	googleMap.setLocationSource(this);
		            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		    		googleMap.setMyLocationEnabled(true);
		        }
	        }
	        try
	        {
	        	 SupportMapFragment mf = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapFragment));
	        	 View mapView = mf.getView();
	        	  // Looks up the view with id 1 inside the map fragment's view. If it sits in a
	        	  // RelativeLayout, it is pinned top-left with 10 dp margins; at density 1.5 that
	        	  // is 15 px per side. Any exception leaves the layout as it was.
	        	  View btnMyLocation = mapView.findViewById(1);
	        	  if (btnMyLocation != null && btnMyLocation.getLayoutParams() instanceof RelativeLayout.LayoutParams) {             
	        	      // location button is inside of RelativeLayout
	        	      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnMyLocation.getLayoutParams();
	        	      
	        	      // position on top left
	        	      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        	      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	      final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
	        	      params.setMargins(margin, margin, margin, margin);
	        	  }
	        }
	        catch(Exception e){}
	        if(googleMap!=null)
	        {
	        Location targetLocation=new Location("targetlocation");
	        Location storeLocation=new Location("storeLocation");
	        }
	    }
	    }
		/**
		 * Reacts only to the IME search action with non-empty text. It geocodes the text, drops a
		 * red marker and zooms around it together with the current deal points. It always returns
		 * false, so the event is not reported as consumed.
		 */
		public void initBuscador()
	    {    
			buscar.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
	    		    @Override 
	    		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	    		    { 
	    		        if(actionId == EditorInfo.IME_ACTION_SEARCH)
	    		        {    
	    		        	if(buscar.getText().toString().length()!=0)
	    		        	{

		    		            try 
		    		            {
	    		            		// The previous search marker is removed first, so at most one
	    		            		// search marker is on the map.
	    		            		if(markerSearchLocation!=null)
	    		            		{
	    		            		markerSearchLocation.remove();
	    		            		}     		            	
		    		                Geocoder geocoder = new Geocoder(getActivity());
		    		        		LatLng searchPosition = null;
		                            //Tracking de busqueda ubicacion
		                            JalvetixConfig.getInstance().trackEvent(getHomeActivity(), "Cerca de mi - UBICACIÓN", null);
		                            // Asks for at most one geocoder result. If several came back,
		                            // the loop would keep the last one. With no result searchPosition
		                            // stays null and adding the marker fails inside the try.
		                            List<Address> addresses=geocoder.getFromLocationName(buscar.getText().toString(), 1);
		                            for(Address address : addresses)
		                            {
		                            	searchPosition=new LatLng(address.getLatitude(),address.getLongitude());
		                            }
		                            try
		                            {
		                        	markerSearchLocation = googleMap.addMarker(new MarkerOptions().position(searchPosition).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
		                            }  
		                            catch(Exception e){LogGrp.e("error añadiendo marker");}
		            				// Takes a snapshot of the deal points at search time; zoom
		            				// failures, including a missing search marker, are caught and
		            				// logged.
		            				List<JalvetixPoi> puntsDataSource = new ArrayList<JalvetixPoi>(markerDataSource.values());
		            				try
		            				{
		            					getJalvetixMapDelegate().configuraZoom(markerSearchLocation.getPosition(),true, getActivity(), puntsDataSource);
		            				}
		            				catch(Exception e)
		            				{
		            					LogGrp.e("Error configurando Zoom.");
		            				}

		    		            } 
		    		            catch (IOException e)
		    		            {
		    		            	LogGrp.printStackTrace(e);
		    		            }
	    		            }
	    		        }    
		    		    return false; 
	    		    } 
	    		});
	    }
	/**
	 * Holds one entry per deal location, keyed by the point key plus a "1" suffix on each
	 * collision. Clusterkraf is built from its values, and search and reset zooms read them.
	 */
	public Map<String, JalvetixPoi> markerDataSource = new HashMap<String, JalvetixPoi>();
	/**
	 * Rebuilds the map from scratch from deals, so locations moved by the spreading step appear at
	 * their new positions. With no locations at all, initClusterkraf creates nothing and the
	 * clusterkraf field keeps its previous value.
	 */
	public void addDealsLocation() {
		// Clear de la llista actual.
		markerDataSource.clear();
		// Recorrem llista de deals.
		for (Deal d : deals) {
			// Recorrem geolocations de cada deal i afegim.
			for (Loc geoPoint : d.getArrayGeoLocations()) {
				LatLng dealLatLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
				JalvetixPoi jalvetixPoi = new JalvetixPoi(d,dealLatLng);
				addPoiToDataSource(jalvetixPoi.getPointKey(), jalvetixPoi);
			}
		}
		initClusterkraf();
	}
	
	private Deal selectedDeal;
	private Clusterkraf clusterkraf;
	private Options options;
	/**
	 * Retries recursively with "1" appended until it finds a free key, so no point is ever
	 * overwritten. For example, if "k" and "k1" are taken, the point is stored under "k11".
	 */
	private void addPoiToDataSource(String key, JalvetixPoi poi) {
		// Si no conté el punt al mapping s'afegeix.
		if (!markerDataSource.containsKey(key)) {
			markerDataSource.put(key, poi);
		} else {
			// Si ja conté el punt deal es torna a provar.
			addPoiToDataSource(key + "1", poi);
		}
	}

	/**
	 * Every InputPoint carries its JalvetixPoi as the tag, which the click listener casts back to
	 * read the deal and position. Nothing is built without a map or with zero points.
	 */
	private void initClusterkraf() {
		// Convert models to input points.
		ArrayList<InputPoint> inputPoints = new ArrayList<InputPoint>();
		for (JalvetixPoi model : markerDataSource.values()) {
			// Afegim inputPooint posant que l'inputPoint tingui com a dada el
			// propi model.
			inputPoints.add(new InputPoint(model.getPosition(), model));
		}
		
		if (googleMap != null && inputPoints != null && inputPoints.size() > 0) {
			// Construim les opcions de Clusterkraf.
			com.twotoasters.clusterkraf.Options clasOptions = new com.twotoasters.clusterkraf.Options();
			// Construim el clusterkraf amb els inputPoints.
			clusterkraf = new Clusterkraf(googleMap, clasOptions, inputPoints);
			// Fem set de tots els valors de Clusterkraf.
			clasOptions.setTransitionDuration(options.transitionDuration);
			Interpolator inter = null;
			try {
				// The interpolator class is created by reflection from its name, which is
				// LinearInterpolator by default. On failure the error is printed and null is
				// passed on.
				inter = (Interpolator) Class.forName(
						options.transitionInterpolator).newInstance();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			clasOptions.setTransitionInterpolator(inter);
			// 50 dp by default; at density 2.0, points closer than 100 px on screen merge into one
			// cluster.
			clasOptions.setPixelDistanceToJoinCluster(getPixelDistanceToJoinCluster());
			clasOptions.setZoomToBoundsAnimationDuration(options.zoomToBoundsAnimationDuration);
			clasOptions.setShowInfoWindowAnimationDuration(options.showInfoWindowAnimationDuration);
			clasOptions.setExpandBoundsFactor(options.expandBoundsFactor);
			clasOptions.setSinglePointClickBehavior(options.singlePointClickBehavior);
			
				
			final Location targetLocation=new Location("");
	        // On each camera move, the callback logs the target, computes the visible bounds and
	        // centre, and copies the target into targetLocation.
	        clasOptions.setOnCameraChangeDownstreamListener(new OnCameraChangeDownstreamListener() {

	        	
	        	
	            @Override
	            public void onCameraChange(CameraPosition cameraPosition) 
	            {
	            	LogGrp.d("CAMERA CHANGED!!!!!"+cameraPosition.target.toString());
	            	VisibleRegion vr=googleMap.getProjection().getVisibleRegion();                  
                    double left = vr.latLngBounds.southwest.longitude;
                    double top = vr.latLngBounds.northeast.latitude;
                    double right = vr.latLngBounds.northeast.longitude;
                    double bottom = vr.latLngBounds.southwest.latitude;
                    Location center=new Location("center");
                    
                    center.setLatitude(vr.latLngBounds.getCenter().latitude);
                    center.setLongitude(vr.latLngBounds.getCenter().longitude);  
                    targetLocation.setLatitude(cameraPosition.target.latitude);
                    targetLocation.setLongitude(cameraPosition.target.longitude);  
	            }
	        });
			clasOptions.setClusterClickBehavior(options.clusterClickBehavior);
			clasOptions.setClusterInfoWindowClickBehavior(options.clusterInfoWindowClickBehavior);
			// Zoom-to-bounds padding equals the intrinsic pixel height of the flecha drawable.
			clasOptions.setZoomToBoundsPadding(getActivity().getResources().getDrawable(R.drawable.flecha).getIntrinsicHeight());
			clasOptions.setMarkerOptionsChooser(new ToastedMarkerOptionsChooser(getActivity(), googleMap));
			// Registering this fragment means onClusteringFinished triggers the first camera zoom.
			clasOptions.setProcessingListener(this);
				
			// A null cluster returns false. A single point sets selectedDeal and returns false,
			// which leaves the configured single-point behaviour to the library. A multi-point
			// cluster below zoom 18 only logs its members. At zoom 18 or more, the members are
			// moved apart, the markers are rebuilt and the method returns true.
			clasOptions.setOnMarkerClickDownstreamListener(new OnMarkerClickDownstreamListener() {
				
				@Override
				public boolean onMarkerClick(Marker marker, ClusterPoint cluster) {
				boolean isCluster=false;
				if(cluster==null)
				{
					return false;
				}
				else
				{
					if(cluster.size()>1)
					{
						isCluster=true;
					}
					if(!isCluster)
					{
					    InputPoint point = cluster.getPointAtOffset(0);
					    JalvetixPoi data = (JalvetixPoi) point.getTag();
					    selectedDeal=data.getDeal();
					}
					else
					{
						//Controlaremos con el Zoom actual si al clicar un cluster tenemos que separar los deals o hacer un spiderify.
						if(googleMap.getCameraPosition().zoom<18)
						{
							for (int i=0; i<cluster.size(); i++)
							{
								InputPoint point = cluster.getPointAtOffset(i);
								JalvetixPoi poi = (JalvetixPoi) point.getTag();
								LogGrp.v("Tocado cluster con key: "+poi.getPointKey()+" Deal: "+poi.getDeal().getTitle());
								
							}
						}
						else
						{
							ArrayList<Integer> directions=new ArrayList<Integer>();
							int direction;
							///Ahora tendremos que separar los deals, para eso necesitamos que todos tengan lat,lng diferentes.
							for (int i=0; i<cluster.size(); i++)
							{
								InputPoint point = cluster.getPointAtOffset(i);
								JalvetixPoi poi = (JalvetixPoi) point.getTag();
								LatLng newpos = null;
								// Sacar un random 0<8
								direction=randomSeparateDirection(directions);
								directions.add(direction);
								switch(direction)
								{
									// Moves the point by 0.000055 degrees, about 6 m of latitude.
									// For example, (41.0, 2.0) with direction 4 becomes
									// (41.000055, 2.000055). Cases 0 to 3 move it straight north,
									// south, east or west; cases 4 to 7 move it diagonally.
									case 0: newpos =new LatLng(poi.getPosition().latitude+0.000055,poi.getPosition().longitude); break;
									case 1: newpos =new LatLng(poi.getPosition().latitude-0.000055,poi.getPosition().longitude); break;
									case 2: newpos =new LatLng(poi.getPosition().latitude,poi.getPosition().longitude+0.000055); break;
									case 3: newpos =new LatLng(poi.getPosition().latitude,poi.getPosition().longitude-0.000055); break;
									case 4: newpos =new LatLng(poi.getPosition().latitude+0.000055,poi.getPosition().longitude+0.000055); break;
									case 5: newpos =new LatLng(poi.getPosition().latitude+0.000055,poi.getPosition().longitude-0.000055); break;
									case 6: newpos =new LatLng(poi.getPosition().latitude-0.000055,poi.getPosition().longitude+0.000055); break;
									case 7: newpos =new LatLng(poi.getPosition().latitude-0.000055,poi.getPosition().longitude-0.000055); break;
								}
								// cambiar la localizacion de este deal. mapa y lista y lanzar el addmarkers.
								//Busquem el deal.
								//Tindre en compte, que aquí només s'ha de canviar la lat,lon que ha tocar, perque en el caso que un deal estiga en varis puntos no s'ha de substituir tota la llista, només la toca.
								for(int j=0;j<deals.size();j++)
								{
									// Matches the deal by product id, then the location by exact
									// double equality with the point. Both loops break at the
									// first match, so each clicked point moves exactly one Loc. A
									// point with no matching Loc moves nothing.
									if(deals.get(j).getProductId().equals(poi.getDeal().getProductId()))
									{
										for(int k=0; k<deals.get(j).getArrayGeoLocations().size();k++)
										{
											Loc loc=deals.get(j).getArrayGeoLocations().get(k);
											if(loc.getLongitude()==poi.getPosition().longitude && loc.getLatitude()==poi.getPosition().latitude)
											{
												deals.get(j).getArrayGeoLocations().get(k).setLongitude(newpos.longitude);
												deals.get(j).getArrayGeoLocations().get(k).setLatitude(newpos.latitude);
												break;
											}
										}
										break;
									}
								}
								
							}
							// Clears the current clusters and creates a fresh Clusterkraf from the
							// edited deals; returning true marks the click as handled.
							clusterkraf.clear();
							addDealsLocation();
							return true;
							}
						
					}
				}
				return false;
				}
			});
			// Any info window click opens the deal last stored in selectedDeal and returns false.
			clasOptions.setOnInfoWindowClickDownstreamListener(new OnInfoWindowClickDownstreamListener() {
				@Override
				public boolean onInfoWindowClick(Marker marker, ClusterPoint cluster) {
					openSelectedDeal();
					return false;
				}
			});
			
		}
	}
	//Intent to show Deal Details
	private void openSelectedDeal()
	{
		// The detail screen gets only the product id plus an onlydeal flag, and slides in from the
		// right.
		Intent intent = new Intent(getActivity(), DetalleDealActivity.class);
		intent.putExtra("selectedDeal", selectedDeal.getProductId());
		intent.putExtra("onlydeal", true);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
	}
	private int getPixelDistanceToJoinCluster() {
		return convertDeviceIndependentPixelsToPixels(options.dipDistanceToJoinCluster);
	}

	/**
	 * Pixels are density times dip, rounded; for example, 50 dp at density 1.5 gives 75 px.
	 */
	private int convertDeviceIndependentPixelsToPixels(int dip) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return Math.round(metrics.density * dip);
	}
	
	// Options for clusterkraf.
	static class Options implements Serializable {
        private static final long serialVersionUID = 7492713360265465944L;

        /**
         * Defaults read once by initClusterkraf. transitionInterpolator holds a class name to
         * instantiate, not an object.
         */
        int transitionDuration = 500;
        String transitionInterpolator = LinearInterpolator.class.getCanonicalName();
        int dipDistanceToJoinCluster = 50;
        int zoomToBoundsAnimationDuration = 500;
        int showInfoWindowAnimationDuration = 500;
        double expandBoundsFactor = 0.5;
        /**
         * Single points show their info window, clusters zoom to their bounds, and clicks on a
         * cluster's info window do nothing.
         */
        com.twotoasters.clusterkraf.Options.SinglePointClickBehavior singlePointClickBehavior = com.twotoasters.clusterkraf.Options.SinglePointClickBehavior.SHOW_INFO_WINDOW;
        com.twotoasters.clusterkraf.Options.ClusterClickBehavior clusterClickBehavior = com.twotoasters.clusterkraf.Options.ClusterClickBehavior.ZOOM_TO_BOUNDS;
        com.twotoasters.clusterkraf.Options.ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = com.twotoasters.clusterkraf.Options.ClusterInfoWindowClickBehavior.NO_OP;
    }


	
	/**
	 * Set by drawMap; the getter returns null until a map has been obtained.
	 */
	public void setJalvetixMapDelegate(JalvetixMapDelegate jalvetixMapDelegate) {
		this.jalvetixMapDelegate = jalvetixMapDelegate;
	}

	public JalvetixMapDelegate getJalvetixMapDelegate() {
		return jalvetixMapDelegate;
	}
	
	
	 /**
     * Checks whether Google Play Services is available on the device.
     */
    private boolean checkGooglePlayServices()
    {
        // Any status other than SUCCESS counts as unavailable.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status != ConnectionResult.SUCCESS) {
  
            return false;
        }
        else
        {
            return true;
        }
    }

  
    private HomeActivity getHomeActivity()
    {
        // Returns null, not an exception, when the host activity is not a HomeActivity.
        return (getActivity() instanceof HomeActivity) ? (HomeActivity) getActivity() : null;
    }
    
	/**
	 * Draws from 0 to 7 until it gets a value not already in usedNumbers. Once all eight are used,
	 * the first draw is taken.
	 */
	private int randomSeparateDirection(ArrayList<Integer> usedNumbers)
	{
		Random r = new Random();
		int direction = r.nextInt(8);
		// While fewer than eight directions are used, a free one exists, so the loop ends with a
		// fresh value.
		while(usedNumbers.contains(direction) && usedNumbers.size()<8)
		{
			direction = r.nextInt(8);
		}
		return direction;	
	}
	
	/**
	 * Empties the search box, then zooms 500 ms later through a Handler on the calling thread.
	 * With no known user location, it zooms to the store position; otherwise it fits all current
	 * deal points.
	 */
	public void resetSituation()
	{ 
		if(buscar!=null)
		{
			buscar.setText("");
		}

		if(JalvetixConfig.getInstance().getLocation()==null)
		{
			if(googleMap!=null)
			{	
				final Handler h = new Handler(); 
				final int delay = 500;
				h.postDelayed(new Runnable()
				{
				    public void run()
				    {
				        JalvetixMapDelegate jalvetixMapDelegate = getJalvetixMapDelegate();
				        Store store=JalvetixConfig.getInstance().getCurrentStore(getHomeActivity());
				        jalvetixMapDelegate.configuraZoom(Store.getLocationPosition(getHomeActivity()));
				    }
				}, delay);

			}

		}
		else
		{
			if(googleMap!=null)
			{	
				final Handler h = new Handler(); 
				final int delay = 500;
				h.postDelayed(new Runnable()
				{
				    public void run()
				    {
						// The point list is copied when the runnable runs, so it reflects
						// markerDataSource at that moment.
						List<JalvetixPoi> puntsDataSource = new ArrayList<JalvetixPoi>(markerDataSource.values());
						getJalvetixMapDelegate().configuraZoom(puntsDataSource);
				    }
				}, delay);

			}
		}
	}

	@Override
	public void activate(OnLocationChangedListener locationListener) {
		// Pushes JalvetixConfig's stored location once, if there is one. The listener is not kept,
		// so no later updates reach the map.
		if(JalvetixConfig.getInstance().getLocation()!=null)
		{
			locationListener.onLocationChanged(JalvetixConfig.getInstance().getLocation());
		}
	} 
	@Override
	public void deactivate() {
		LogGrp.e("Desactivem listener");		
	}

	@Override
	public void onClusteringStarted() {
        
	}

	@Override
	public void onClusteringFinished() {
		// Only the first finished pass triggers resetSituation, so rebuilds after spreading a
		// cluster keep the current camera. The flag is set only after a successful call, so a
		// failed reset is tried again on the next pass.
		if(!clusteringFinished)
		{
			try{				
			resetSituation();
			clusteringFinished=true;
			}	
			catch(Exception e)
			{
				LogGrp.printStackTrace(e);
			}
		}
		
	}


	/**
	 * Starts false and is set once by onClusteringFinished; the instance is retained, so it
	 * survives configuration changes.
	 */
	boolean clusteringFinished=false;
	
}
