/*
 * Shows nearby deals on a Google map, grouped into clusters that can be tapped to open a deal's
 * detail screen. addDealsLocation turns each deal location from DealsList into a JalvetixPoi keyed
 * by position, and initClusterkraf hands those points to Clusterkraf on the current GoogleMap.
 * initALL must run once the views exist. It registers listeners on DealsList and JalvetixConfig
 * that repeat the reloadDeals, initClusterkraf and drawMap steps later. The fragment also serves
 * as the map's LocationSource, and each camera move asks DealsList for deals of stores within 200
 * km of the camera target.
 */
package com.jalvetix.v4.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.InflateException;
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
import com.jalvetix.jalvetix.R;
import com.jalvetix.maps.clusters.JalvetixMapDelegate;
import com.jalvetix.maps.clusters.JalvetixPoi;
import com.jalvetix.maps.clusters.ToastedMarkerOptionsChooser;
import com.jalvetix.v4.listener.DealDataSourceListener;
import com.jalvetix.v4.listener.JalvetixLocationChanged;
import com.jalvetix.v4.listener.onIconsCategoryDownloaded;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.Loc;
import com.jalvetix.v4.utils.DealsList;
import com.jalvetix.v4.utils.Localizator;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.utils.TimeCalculator;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnInfoWindowClickDownstreamListener;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.util.OnCameraChangeDownstreamListener;

import in.nlopez.clustering.Cluster;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements Clusterkraf.ProcessingListener so onClusteringFinished can set the first zoom, and
 * LocationSource so drawMap can pass itself to setLocationSource.
 */
public class MapaFragment extends SupportMapFragment  implements Clusterkraf.ProcessingListener, LocationSource{

    /**
     * Receives vista in drawMap; removeMap empties it again.
     */
    public RelativeLayout layoutmapa;
    ViewGroup container;
    /**
     * Becomes true after the first clustering pass whose resetSituation succeeds, so later passes
     * leave the user's camera alone.
     */
    boolean clusteringFinished=false;
    public LinearLayout filtroslayout;
    ImageView filtroembudomapa;
    RobotoEditText buscar;

    GoogleMap googleMap;
    Activity c;
    /**
     * Red marker for the last geocoded search; it is removed before a new search adds one and
     * whenever drawMap finds a map.
     */
    Marker markerSearchLocation;
    public RobotoTextView mapsHeader;


    boolean mapaloaded=false;

    Clusterkraf clusterkraf;
    /**
     * Created in initALL; initClusterkraf reads it only when both a map and at least one point
     * exist.
     */
    private Options options;
    /**
     * Set when a single-point marker is tapped. The info window adapter and openSelectedDeal read
     * it, and while it is null the adapter returns no custom contents.
     */
    private Deal selectedDeal = null;
    HashMap<Deal, MarkerOptions> markerOptionsHash = new HashMap<Deal, MarkerOptions>();
    /**
     * Rebuilt from scratch by addDealsLocation; it is the only input for clustering and for
     * fitting the zoom to all points.
     */
    public Map<String, JalvetixPoi> markerDataSource = new HashMap<String, JalvetixPoi>();

    HashMap<Marker, Cluster> clusters = new HashMap<Marker, Cluster>();
    /**
     * Replaced in drawMap each time a map is found and null before that, so callers check
     * googleMap first.
     */
    private JalvetixMapDelegate jalvetixMapDelegate=null;

    /**
     * The listener is not stored, so the map receives only the location held in JalvetixConfig at
     * activation time, and nothing when that location is null.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

        //Actualitzem la localització
        if(JalvetixConfig.getInstance().getLocation()!=null) {
            onLocationChangedListener.onLocationChanged(JalvetixConfig.getInstance().getLocation());
        }
    }

    /**
     * Only logs, since activate registered nothing that would need removing.
     */
    @Override
    public void deactivate() {
        LogGrp.e("Desactivem listener");
    }

    /**
     * Before attachment getActivity() yields null, so c stays null here and onCreateView fills it.
     * tm is filled only by the Activity constructor.
     */
    public MapaFragment() {
        super();
        try {
            if(c==null)
                c=getActivity();
        }catch(Exception e) {
            LogGrp.e("error recuperando context en constructor vacio");
        }
    }

    /**
     * Used when the caller already has the activity, so c is usable before the fragment is
     * attached.
     */
    public MapaFragment(Activity act) {
        super();
        c=act;
        tm=new TimeCalculator();
    }

    /**
     * Kept across onCreateView calls so an earlier root can be detached before a new one is
     * inflated.
     */
    View v;
    LayoutInflater inflater;
    RelativeLayout vista;

    /**
     * The view built by super.onCreateView is not returned; the fragment returns its own layout
     * instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if(c==null)
            c=getActivity();
        this.inflater=inflater;
        this.container=container;

        // An earlier root is removed from its parent so it does not stay in the hierarchy next to
        // the new one.
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null)
                parent.removeView(v);
        }

        try {
            v = inflater.inflate(R.layout.maps_main_layout, container, false);
        } catch (InflateException e) {
            LogGrp.e("Error inflating maps layout");
        }


        layoutmapa=(RelativeLayout) v.findViewById(R.id.layoutmapa);

        // Inflated without a parent; drawMap later adds it into layoutmapa.
        vista=(RelativeLayout) inflater.inflate(R.layout.map, null);

        return v;

    }

    TimeCalculator tm;
    /**
     * Deals are loaded and clustered before drawMap. The listeners registered here repeat the same
     * sequence when deals, icons or the location provider change, while the fragment is in its
     * activity.
     */
    public void initALL() {

        // DealsList callbacks are posted with runOnUiThread because map and view calls must run on
        // the main thread.
        DealsList.getInstance().addDealDataSourceListener(new DealDataSourceListener() {
            @Override
            public void dealsUpdated(final List<Deal> dealsReceived, final ArrayList<Deal> dealsAdded, final ArrayList<Deal> dealsDeleted) {
                // A fragment gone from its activity no longer updates the map.
                if(getActivity()==null)
                    return;
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // drawMap runs here only while no map is held; later updates only reload
                        // the deals.
                        if(googleMap==null)
                        {
                            try {
                                drawMap();
                            } catch (Exception eio) {
                                eio.printStackTrace();
                            }

                        }

                        try {
                            reloadDeals();
                        }catch(Exception e) {
                            LogGrp.e("error al fer reload de deals");
                        }
                    }


                });

            }


        });

        // After the category icons download, the clusters are cleared and the whole reload,
        // cluster and draw sequence runs again on the UI thread.
        JalvetixConfig.getInstance().setIconsfinishedLIstener(new onIconsCategoryDownloaded() {
            @Override
            public void iconsLoaded() {
                if(getActivity()==null)
                    return;
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            clusterkraf.clear();
                            reloadDeals();
                            initClusterkraf();
                            drawMap();
                        }catch(Exception eio) {
                            eio.printStackTrace();
                            System.out.println("error al cargar imagenes.");
                        }
                    }


                });
            }
        });

        options = new Options();
        // When the location provider changes, the map is removed and drawn again so drawMap can
        // re-check providers and turn the location layer on or off.
        JalvetixConfig.getInstance().setProviderChanged(new JalvetixLocationChanged() {
            @Override
            public void onChanged() {
                if(getActivity()==null)
                    return;


                try {
                    removeMap();
                    drawMap();
                }catch(Exception eio) {
                    LogGrp.printStackTrace(eio);
                }
            }
        });




        // Deals are fetched and points built before drawMap; initClusterkraf only builds clusters
        // once googleMap is set.
        try {
            reloadDeals();
            initClusterkraf();

            drawMap();
        }catch(Exception eio) {
            eio.printStackTrace();
            System.out.println("error al cargar imagenes.");
        }


    }

    /**
     * Builds the ids of checked filter categories. With no filters configured, idsFiltro stays
     * null. With filters but none checked, it is an empty list. Example: filters A checked and B
     * unchecked gives ["A"].
     */
    public void reloadDeals() {
        ArrayList<String> idsFiltro=null;
        if(JalvetixConfig.getInstance().getFiltros()!=null && JalvetixConfig.getInstance().getFiltros().size()>0) {
            idsFiltro=new ArrayList<String>();
            for(Category c:JalvetixConfig.getInstance().getFiltros()) {
                if(c.isChecked()) {
                    idsFiltro.add(c.getId());
                }
            }
        }

        // The funnel icon is blue when at least one category is checked and white otherwise. The
        // try blocks absorb the case where filtroembudomapa has not been found yet, because
        // drawMap looks it up.
        if(idsFiltro!=null && idsFiltro.size()>0) {
            try {
                filtroembudomapa.setImageResource(R.drawable.icofiltroazul);
            } catch (Exception e) {

            }
        }
        else {
            try {
                filtroembudomapa.setImageResource(R.drawable.icofiltroblanco);
            } catch (Exception e) {

            }
        }



        // Old clusters are cleared before new deals are requested, so markers of filtered-out
        // deals do not stay on the map.
        if(clusterkraf!=null)
        {
            clusterkraf.clear();

        }


        // idsFiltro may be null, empty or filled. addDealsLocation then rebuilds the points from
        // the list DealsList exposes.
        DealsList.getInstance().getDealsCercaDeMi(idsFiltro, c);

        addDealsLocation();
        LogGrp.v("Refrescando deals cerca de mi. Current: " + DealsList.getInstance().getCercaDeMiDataSource().size() + " deals");
    }


    /**
     * Clears the search box, then frames the map. Without a stored user location it zooms on the
     * current store's position; with one, it fits all current points. Without a map it does
     * nothing else.
     */
    public void resetSituation() {
        if(buscar!=null)
            buscar.setText("");
        if(JalvetixConfig.getInstance().getLocation()==null) {
            if (googleMap != null) {
                getJalvetixMapDelegate().configuraZoom(JalvetixConfig.getInstance().getCurrentStore(c).getLocationPosition(c));
            }
        } else {
            if(googleMap!=null) {
                List<JalvetixPoi> puntsDataSource = new ArrayList<JalvetixPoi>(markerDataSource.values());
                getJalvetixMapDelegate().configuraZoom(puntsDataSource);
            }
        }
    }

    /**
     * Acts only when JalvetixConfig.androidVersion equals "2" ignoring case. Any exception, such
     * as googleMap still being null, is only logged.
     */
    public void removeMap() {


        try {
            if(JalvetixConfig.getInstance().androidVersion.equalsIgnoreCase("2")) {
                googleMap.clear();

                mapaloaded=false;
                layoutmapa.removeAllViews();
                clusters.clear();

                System.gc();
            }
        }catch (Exception e) {
            LogGrp.e("Error removing map");
        }

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status makes drawMap return before
     * touching views or the map.
     */
    private boolean checkGooglePlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c);
        if (status != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;

    }
    /**
     * Adds the map view, finds the GoogleMap and the filter and search views, then configures the
     * info window, map UI, location layer and zoom-control placement. Each map step checks
     * googleMap first.
     */
    public void drawMap() {

        if(!checkGooglePlayServices())
            return;

        try {

            // If vista still has a parent because removeMap did not run, addView throws and the
            // rest of this try block is skipped. The later blocks still run with the current
            // googleMap.
            layoutmapa.addView(vista);

            SupportMapFragment mapFragment = (SupportMapFragment) this.getFragmentManager().findFragmentById(R.id.mapFragment);
            // getMap can return null, which is why every later map block checks googleMap.
            googleMap = mapFragment.getMap();

            filtroslayout =(LinearLayout) getView().findViewById(R.id.filtroslayoutmapa);
            filtroslayout.setVisibility(View.VISIBLE);


            // An alpha of 215 out of 255 leaves the filter bar about 84% opaque.
            filtroslayout.getBackground().setAlpha(215);
            filtroembudomapa=(ImageView) getView().findViewById(R.id.filtroembudomapa);

            buscar=(RobotoEditText) getView().findViewById(R.id.buscar);
            initBuscador();

            refrescarcopys();
        }catch(Exception eio) {
            LogGrp.printStackTrace(eio);
        }

        if(googleMap!=null) {
            // Returning null from getInfoWindow keeps the default frame and fills it with the view
            // from getInfoContents.
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {



                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker  m) {
                    View v = null;


                    // Custom contents are built only for a selected deal on a marker whose snippet
                    // is not "me". Otherwise null is returned and the map shows its default
                    // contents.
                    if(selectedDeal!=null && (m.getSnippet()==null || !m.getSnippet().equalsIgnoreCase("me")) ) {
                        v=inflater.inflate(R.layout.windowlayout, null);

                        RobotoTextView title=((RobotoTextView) v.findViewById(R.id.titlealerta));
                        RobotoTextView dealoldprice= ((RobotoTextView) v.findViewById(R.id.deal_oldpricealert));
                        RobotoTextView dealdiscount=((RobotoTextView) v.findViewById(R.id.deal_discountalert));
                        RobotoTextView dealprice=((RobotoTextView) v.findViewById(R.id.deal_pricealert));
                        ImageView imatge= ((ImageView) v.findViewById(R.id.imageView1));
                        RobotoTextView timewindow= ((RobotoTextView) v.findViewById(R.id.timewindow));

                        RobotoTextView distance=((RobotoTextView) v.findViewById(R.id.distanceglobo));
                        LinearLayout distanceLayout=((LinearLayout) v.findViewById(R.id.layoutlocglobo));

                        title.setText(selectedDeal.getTitle());
                        // Prices get the currency suffix from resources, and the old price is
                        // drawn struck through.
                        dealprice.setText(selectedDeal.getSpecialPrice()+c.getResources().getString(R.string.euro));
                        dealdiscount.setText(selectedDeal.getDiscount()+c.getResources().getString(R.string.percent));
                        dealoldprice.setText(selectedDeal.getPrice()+c.getResources().getString(R.string.euro));
                        dealoldprice.setPaintFlags(dealoldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        timewindow.setVisibility(View.GONE);
                        imatge.setVisibility(View.GONE);

                        if(timewindow.getText().toString().contains("0h 0m")) {
                            timewindow.setVisibility(View.GONE);
                            imatge.setVisibility(View.GONE);
                        }

                        v.setTag(m.getSnippet());


                        // The distance row is hidden when the text is "99999 Km" or contains "-1",
                        // or when the deal's localizable flag is "0" or "false". Example: a
                        // distance of -1 gives "-1 Km", and the row is hidden.
                        distance.setText(selectedDeal.getDistance(c, false)+" Km");

                        if(distance.getText().toString().equalsIgnoreCase("99999 Km") || distance.getText().toString().contains("-1") || selectedDeal.getLocalizable().equalsIgnoreCase("0") || selectedDeal.getLocalizable().equalsIgnoreCase("false")) {
                            distanceLayout.setVisibility(View.GONE);
                        }
                        else
                            distanceLayout.setVisibility(View.VISIBLE);


                    }

                    return v;
                }
            });
        }

        if(googleMap!=null) {
            googleMap.setTrafficEnabled(false);
            googleMap.getUiSettings().setTiltGesturesEnabled(false);


            if (markerSearchLocation != null && googleMap != null)
                markerSearchLocation.remove();

            // The delegate is rebuilt from the base context and the map just found, so its zoom
            // calls act on the current map.
            setJalvetixMapDelegate(new JalvetixMapDelegate(c.getBaseContext(), googleMap));
        }

        // If neither the network nor the GPS provider is enabled, the location button and layer
        // are turned off. Otherwise the fragment becomes the LocationSource, so activate supplies
        // the stored location.
        if(googleMap!=null) {
            // check if any location provider is enabled
            if (!Localizator.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !Localizator.locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.setMyLocationEnabled(false);

            } else {
                googleMap.setLocationSource(this);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.setMyLocationEnabled(true);




            }
        }
        // The child view with id 1 in the map fragment's view is pinned to the top-left with 10 dp
        // margins, but only when it uses RelativeLayout params. Any failure is ignored.
        try {

            //move the zoom controls

            SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager()
                    .findFragmentById(R.id.mapFragment);
            View view = mapFragment.getView().findViewById(1);

            if(view!=null && view.getLayoutParams() instanceof  RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

                // position on left top
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // 10 dp in pixels; at a density of 2.0 this gives 20 px.
                int marginpx= (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                getResources().getDisplayMetrics());
                params.setMargins(marginpx,marginpx,marginpx,marginpx);

            }
        } catch(Exception e) {

        }

        if(googleMap!=null) {

            Location targetLocation = new Location("targetlocation");

            Location storeLocation=new Location("storeLocation");
        }
    }



    /**
     * For each store whose coordinates parse, computes the distance from the camera target. Stores
     * under 200 km that are not yet in storesyaRecuperadas are added to it, and their ids are
     * appended with a trailing comma unless the store is the current one. Example: stores 12 and
     * 15 in range with 12 current gives "15,". A store whose coordinates fail to parse is skipped
     * silently.
     */
    private void updateDealsCercaDeMi(Location targetLocation) {
        LogGrp.d("on camara change!");

        Location storeLocation=new Location("storelocation");
        String idsARecuperar="";
        for(int i=0;i<JalvetixConfig.getInstance().getArrayStores().size();i++) {
            try {
                storeLocation.setLatitude(Double.parseDouble(JalvetixConfig.getInstance().getArrayStores().get(i).getLatitude()));
                storeLocation.setLongitude(Double.parseDouble(JalvetixConfig.getInstance().getArrayStores().get(i).getLongitude()));

                LogGrp.d("DISTANCIA A STORE "+JalvetixConfig.getInstance().getArrayStores().get(i).getStoreId()+" "+targetLocation.distanceTo(storeLocation)/1000f);

                if(targetLocation.distanceTo(storeLocation)/1000f<200 && !JalvetixConfig.storesyaRecuperadas.contains(JalvetixConfig.getInstance().getArrayStores().get(i))) {
                    // The current store is recorded too, so it is never checked again while the
                    // list keeps it.
                    JalvetixConfig.storesyaRecuperadas.add(JalvetixConfig.getInstance().getArrayStores().get(i));

                    //Quitamos la tienda actual de los deals a recuperar.
                    if(!JalvetixConfig.getInstance().getCurrentStore(getActivity()).getStoreId().equalsIgnoreCase(JalvetixConfig.getInstance().getArrayStores().get(i).getStoreId()))
                        idsARecuperar=idsARecuperar.concat(JalvetixConfig.getInstance().getArrayStores().get(i).getStoreId())+",";

                }
            } catch(Exception e) {

            }
        }

        // The request is made only when at least one new store id was collected.
        if(idsARecuperar.length()>0) {

            DealsList.getInstance().getDealsFromStoreCercaDeMi(getActivity(), idsARecuperar);
        }
    }


    /**
     * Opens the detail screen for the selected deal's product id, with onlydeal set to true, and
     * slides it in from the right.
     */
    private void openSelectedDeal() {
        Intent intent = new Intent(c,DetalleDealActivity.class);
        intent.putExtra("selectedDeal",selectedDeal.getProductId());
        intent.putExtra("onlydeal", true);


        startActivity(intent);

        c.overridePendingTransition(R.anim.slide_in_from_right,R.anim.nothing);
    }

    /**
     * Sets the search hint and the header text from string resources.
     */
    public void refrescarcopys() {
        buscar.setHint(c.getResources().getString(R.string.cercademi_buscar));
        mapsHeader.setText(c.getResources().getString(R.string.map_cercademi));

    }

    /**
     * On the search IME action with non-empty text, the query is geocoded, a red marker is placed
     * and the zoom is set around it. The listener returns false, so the editor's default handling
     * of the action still runs.
     */
    public void initBuscador() {
        buscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //controlamos cuando le den a enter en la busqueda
                if(actionId==EditorInfo.IME_ACTION_SEARCH && buscar.getText().toString().length()!=0) {
                    try {
                        if(markerSearchLocation!=null)
                            markerSearchLocation.remove();
                        Geocoder geocoder=new Geocoder(c);


                        LatLng searchPosition=null;
                        JalvetixConfig.getInstance().trackEvent(c, "Cerca de mi - UBICACIÓN", null);
                        // At most one result is requested. If none comes back, searchPosition stays null,
                        // adding the marker fails into its catch, and the zoom step fails into its
                        // own catch.
                        List<Address> addresses=geocoder.getFromLocationName(buscar.getText().toString(), 1);

                        // The last address is kept; with at most one requested, that is the only
                        // one.
                        for(Address address : addresses) {
                            searchPosition=new LatLng(address.getLatitude(),address.getLongitude());
                        }

                        try {
                            markerSearchLocation=googleMap.addMarker(new MarkerOptions()
                                    .position(searchPosition)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                        } catch (Exception e) {
                            LogGrp.e("error añadiendo marker");
                        }

                        // Points are copied into a list so the delegate can frame them together
                        // with the searched position.
                        List<JalvetixPoi> puntsDataSource = new ArrayList<JalvetixPoi>(markerDataSource.values());


                        try {
                            getJalvetixMapDelegate().configuraZoom(markerSearchLocation.getPosition(), true, c, puntsDataSource);
                        }
                        catch(Exception e) {
                            LogGrp.e("Error configurando Zoom.");
                        }

                    } catch (IOException e) {
                        LogGrp.printStackTrace(e);
                    }
                }
                return false;
            }
        });
    }


    /**
     * Creates one point per location of each deal, so a deal with three locations yields three
     * points. The points are then handed to initClusterkraf.
     */
    public void addDealsLocation() {

        markerDataSource.clear();
        markerOptionsHash.clear();
        for(Deal d : DealsList.getInstance().getCercaDeMiDataSource()) {
            for(Loc geoPoint:d.getArrayGeoLocations()) {
                LatLng dealLatLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());

                JalvetixPoi jalvetixPoi = new JalvetixPoi(d, dealLatLng);


                if(d.getProductId().equalsIgnoreCase("164112")) {
                    LogGrp.e("deal localizado "+d.getProductId());
                }

                // a point whose key is already taken is stored under the key with "1" appended
                if(!markerDataSource.containsKey(jalvetixPoi.getPointKey())) {
                    markerDataSource.put(jalvetixPoi.getPointKey(), jalvetixPoi);
                }
                else {
                    // "1" is appended until the key is free, so a third point with the same key
                    // goes to key+"11" and every point is kept.
                    String key=jalvetixPoi.getPointKey()+"1";
                    while(markerDataSource.containsKey(key))
                        key=key+"1";
                    markerDataSource.put(key, jalvetixPoi);
                }

            }
        }
        initClusterkraf();
    }



    /**
     * Needs both a map and at least one point. Otherwise the earlier Clusterkraf, if any, is kept
     * unchanged.
     */
    private void initClusterkraf() {

        ArrayList<InputPoint> inputPoints = new ArrayList<InputPoint>();
        for (JalvetixPoi model : markerDataSource.values()) {
            inputPoints.add(new InputPoint(model.getPosition(), model));
        }

        if(googleMap!=null) {

            if (inputPoints != null && inputPoints.size() > 0) {

                com.twotoasters.clusterkraf.Options ckOptions = new com.twotoasters.clusterkraf.Options();
                // A Clusterkraf built before is cleared, so its markers do not stay beside the new ones.
                if(clusterkraf!=null)
                    clusterkraf.clear();
                clusterkraf = new Clusterkraf(googleMap, ckOptions, inputPoints);
                ckOptions.setTransitionDuration(options.transitionDuration);

                Interpolator transitionInterpolator = null;
                try {
                    // The interpolator is created by reflection from the class name in Options,
                    // LinearInterpolator by default. If this fails, null is passed on.
                    transitionInterpolator = (Interpolator)Class.forName(options.transitionInterpolator).newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                ckOptions.setTransitionInterpolator(transitionInterpolator);

                // The join distance is given in dp and converted for the screen; 50 dp at a
                // density of 1.5 gives 75 px.
                ckOptions.setPixelDistanceToJoinCluster(getPixelDistanceToJoinCluster());
                ckOptions.setZoomToBoundsAnimationDuration(options.zoomToBoundsAnimationDuration);
                ckOptions.setShowInfoWindowAnimationDuration(options.showInfoWindowAnimationDuration);
                ckOptions.setExpandBoundsFactor(options.expandBoundsFactor);
                ckOptions.setSinglePointClickBehavior(options.singlePointClickBehavior);

                // One Location object is reused for every camera change and overwritten with each
                // new target.
                final Location targetLocation=new Location("");
                ckOptions.setOnCameraChangeDownstreamListener(new OnCameraChangeDownstreamListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        LogGrp.d("CAMERA CHANGED!!!!!"+cameraPosition.target.toString());


                        VisibleRegion vr = googleMap.getProjection().getVisibleRegion();

                        double left = vr.latLngBounds.southwest.longitude;
                        double top = vr.latLngBounds.northeast.latitude;
                        double right = vr.latLngBounds.northeast.longitude;
                        double bottom = vr.latLngBounds.southwest.latitude;

                        Location center = new Location("center");
                        center.setLatitude(vr.latLngBounds.getCenter().latitude);
                        center.setLongitude(vr.latLngBounds.getCenter().longitude);
                        // The camera target, not the visible-region center, is what
                        // updateDealsCercaDeMi receives.
                        targetLocation.setLatitude(cameraPosition.target.latitude);
                        targetLocation.setLongitude(cameraPosition.target.longitude);



                        updateDealsCercaDeMi(targetLocation);


                    }
                });
                ckOptions.setClusterClickBehavior(options.clusterClickBehavior);
                ckOptions.setClusterInfoWindowClickBehavior(options.clusterInfoWindowClickBehavior);
                // The zoom-to-bounds padding equals the intrinsic height of the flecha drawable in
                // pixels.
                ckOptions.setZoomToBoundsPadding(c.getResources().getDrawable(R.drawable.flecha).getIntrinsicHeight());
                ckOptions.setMarkerOptionsChooser(new ToastedMarkerOptionsChooser(c, googleMap));
                // This fragment receives the clustering callbacks, which drive the first
                // resetSituation.
                ckOptions.setProcessingListener(this);

                // A null point returns false. A single point sets selectedDeal and returns false,
                // so Clusterkraf's SHOW_INFO_WINDOW behavior then shows the custom contents for
                // it.
                ckOptions.setOnMarkerClickDownstreamListener(new OnMarkerClickDownstreamListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, ClusterPoint point) {

                        if(point==null)
                            return false;
                        boolean isCluster = point.size() > 1;
                        if (!isCluster) {
                            JalvetixPoi data=(JalvetixPoi)(point.getPointAtOffset(0).getTag());
                            selectedDeal = data.getDeal();
                        }
                        else {
                            // at maximum zoom, spread the clustered points apart so they can be told apart
                            if(googleMap.getCameraPosition().zoom>=18)
                            {

                                ArrayList<Integer> directions = new ArrayList<Integer>();

                                for(int i=0;i<point.size();i++) {
                                    JalvetixPoi poi=(JalvetixPoi)(point.getPointAtOffset(i).getTag());
                                    LatLng newPos=null;
                                    // Each point in the cluster gets its own direction out of
                                    // eight, so no two of the first eight shifted points land on
                                    // the same spot.
                                    int mod=randomSeparateDirection(directions);
                                    directions.add(mod);
                                    double change=0.000055;
                                    // mod is always from 0 to 7, so one case always sets newPos.
                                    // The eight directions are listed in randomSeparateDirection.
                                    switch (mod) {
                                        case 0:
                                            newPos =  new LatLng(poi.getPosition().latitude+change, poi.getPosition().longitude);
                                            break;
                                        case 1:
                                            newPos =  new LatLng(poi.getPosition().latitude-change, poi.getPosition().longitude);
                                            break;
                                        case 2:
                                            newPos =  new LatLng(poi.getPosition().latitude, poi.getPosition().longitude+change);
                                            break;
                                        case 3:
                                            newPos =  new LatLng(poi.getPosition().latitude, poi.getPosition().longitude-change);
                                            break;
                                        case 4:
                                            newPos =  new LatLng(poi.getPosition().latitude+change, poi.getPosition().longitude+change);
                                            break;
                                        case 5:
                                            newPos =  new LatLng(poi.getPosition().latitude+change, poi.getPosition().longitude-change);
                                            break;
                                        case 6:
                                            newPos =  new LatLng(poi.getPosition().latitude-change, poi.getPosition().longitude+change);
                                            break;
                                        case 7:
                                            newPos =  new LatLng(poi.getPosition().latitude-change, poi.getPosition().longitude-change);
                                            break;
                                    }


                                    // The Loc is found by product id and exact double equality
                                    // with the point's position. If none matches, that point keeps
                                    // its place.
                                    for(int j=0;j< DealsList.getInstance().getCercaDeMiDataSource().size();j++) {
                                        if(DealsList.getInstance().getCercaDeMiDataSource().get(j).getProductId().equals(poi.getDeal().getProductId())) {
                                            for(int k=0;k< DealsList.getInstance().getCercaDeMiDataSource().get(j).getArrayGeoLocations().size();k++) {
                                                Loc loc= DealsList.getInstance().getCercaDeMiDataSource().get(j).getArrayGeoLocations().get(k);
                                                if(loc.getLongitude()==poi.getPosition().longitude && loc.getLatitude()==poi.getPosition().latitude) {
                                                    DealsList.getInstance().getCercaDeMiDataSource().get(j).getArrayGeoLocations().get(k).setLongitude(newPos.longitude);
                                                    DealsList.getInstance().getCercaDeMiDataSource().get(j).getArrayGeoLocations().get(k).setLatitude(newPos.latitude);
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                clusterkraf.clear();
                                addDealsLocation();
                                return true;
                            }

                            // Below zoom 18 the members are only logged, and returning false lets
                            // the ZOOM_TO_BOUNDS behavior run.
                            for(int i=0;i<point.size();i++) {
                                JalvetixPoi poi=(JalvetixPoi)(point.getPointAtOffset(i).getTag());
                                LogGrp.v("Tocado cluster con key: "+poi.getPointKey()+" Deal: "+poi.getDeal().getTitle());
                            }


                        }
                        return false;
                    }
                });

                // A tap on an info window opens the selected deal's detail screen.
                ckOptions.setOnInfoWindowClickDownstreamListener(new OnInfoWindowClickDownstreamListener() {
                    @Override
                    public boolean onInfoWindowClick(Marker marker, ClusterPoint point) {
                        openSelectedDeal();
                        return false;
                    }
                });

            }
        }
    }

    private int getPixelDistanceToJoinCluster() {
        return convertDeviceIndependentPixelsToPixels(options.dipDistanceToJoinCluster);
    }

    /**
     * Multiplies by the display density and rounds; 50 dp at a density of 2.0 gives 100 px.
     */
    private int convertDeviceIndependentPixelsToPixels(int dip) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        c.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        return Math.round(dip * displayMetrics.density);
    }


    @Override
    public void onClusteringStarted() {

    }



    /**
     * Only the first pass frames the map. The flag is set after resetSituation succeeds, so a pass
     * that throws is retried on the next finish.
     */
    @Override
    public void onClusteringFinished() {

        if(clusteringFinished==false) {
            try {
                resetSituation();
                clusteringFinished=true;

            }catch(Exception eio) {
                LogGrp.printStackTrace(eio);
            }
        }

    }

    public JalvetixMapDelegate getJalvetixMapDelegate() {
        return jalvetixMapDelegate;
    }

    public void setJalvetixMapDelegate(
            JalvetixMapDelegate jalvetixMapDelegate) {
        this.jalvetixMapDelegate = jalvetixMapDelegate;
    }

    /**
     * Draws from 0..7 until it finds a value not yet in directions. Once directions holds all 8
     * values, the first draw is taken.
     */
    private int randomSeparateDirection(ArrayList<Integer> directions) {
        int direction;
        Random r = new Random();
        direction=r.nextInt(8);
        // With seven directions already taken, each draw hits the free one with chance 1/8, so
        // about eight draws are needed on average.
        while(directions.contains(direction) && directions.size()<8) {
            direction=r.nextInt(8);
            // 0 = NORTE : +LATITUDE
            // 1 = SUD : -LATITUDE
            // 2 = ESTE : +LONGITUDE
            // 3 = OESTE : -LONGITUDE
            // 4 = NORESTE : +LATITUDE +LONGITUDE
            // 5 = NOROESTE : +LATITUDE -LONGITUDE
            // 6 = SUDESTE : -LATITUDE +LONGITUDE
            // 7 = SUDOESTE : -LATITUDE -LONGITUDE
        }
        return direction;

    }

    /**
     * Defaults copied into Clusterkraf's own options by initClusterkraf.
     */
    static class Options implements Serializable {

        private static final long serialVersionUID = 7492713360265465944L;

        int transitionDuration = 500; // ms

        /**
         * Stored as a class name so initClusterkraf can create it by reflection.
         */
        String transitionInterpolator = LinearInterpolator.class.getCanonicalName();

        /**
         * In dp; converted to pixels by getPixelDistanceToJoinCluster.
         */
        int dipDistanceToJoinCluster = 50;

        int zoomToBoundsAnimationDuration = 500; // ms

        int showInfoWindowAnimationDuration = 500; // ms

        double expandBoundsFactor = 0.5;

        /**
         * Tapping a single point shows its info window, which carries the custom deal contents.
         */
        com.twotoasters.clusterkraf.Options.SinglePointClickBehavior singlePointClickBehavior = com.twotoasters.clusterkraf.Options.SinglePointClickBehavior.SHOW_INFO_WINDOW;

        /**
         * Tapping a cluster zooms to its bounds, unless the marker-click listener has already
         * consumed the tap at zoom 18 or more.
         */
        com.twotoasters.clusterkraf.Options.ClusterClickBehavior clusterClickBehavior = com.twotoasters.clusterkraf.Options.ClusterClickBehavior.ZOOM_TO_BOUNDS;

        /**
         * Tapping a cluster's info window does nothing.
         */
        com.twotoasters.clusterkraf.Options.ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = com.twotoasters.clusterkraf.Options.ClusterInfoWindowClickBehavior.NO_OP;

    }
}
