/*
 * Shows a swipeable pager of deal detail pages, holding either the single deal named by the
 * "selectedDeal" extra or the current store's flash deals, opened at the deal whose product id
 * matches the "id" extra. Each page change puts that page's deal in currentDeal and refreshes the
 * header, prices and buy bar from it. It then hides and clears the map and, 200 ms later, asks the
 * page's fragment to reload its info. The buy bar starts CompraActivity once the required
 * multi-option selections are made, or runs the CompraFree task for deals flagged for that
 * checkout, logging in first through IdentificateActivity if needed. onStop starts CheckService
 * and saves the current deal when the app goes to the background, and onResume stops that service
 * again.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.fragment.DetalleDealFragment;
import com.jalvetix.v4.fragmentAdapter.DealFragmentAdapter;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.DefinitionMultiOption;
import com.jalvetix.v4.model.MultiOption;
import com.jalvetix.v4.utils.DealsList;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.utils.TimeCalculator;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleDealActivity extends MyFragmentActivityExtended {
	
	/**
	 * Its current item is an index into dataStore; getCurrentDeal depends on the two staying
	 * aligned.
	 */
	public ViewPager vPager;
	DealFragmentAdapter dfAdapter;
	
	public RelativeLayout layoutmapadetalle, footerlayout, contentMapaLayout, layoutcomprar, bottomlayout;	
	public GoogleMap mapa;
	/**
	 * True when the activity was opened for a single deal; it also makes the pager consume every
	 * touch.
	 */
	public boolean onlydeal=false;
	public ArrayList <View>optionViews=new ArrayList<>();
	public TimeCalculator tm=new TimeCalculator();
	
	public UiLifecycleHelper uiHelper;
	
	public Deal currentDeal;
	boolean filtrados=false;
	boolean selected;
	
	RobotoTextView oldprice, price, discount, title;
	
	ImageButton back;
	boolean bysku=false;
	/**
	 * Returned by the pager's touch listener, so while it is true the touch is consumed and the
	 * pager never sees the swipe.
	 */
	boolean SWIPEDISABLED=true;
	/**
	 * When bysku is true, configureDeal shows this deal in place of the page's deal.
	 */
	Deal dealbysku;
	public Animation animin,animout, animdown;
	LatLng latLng;
	public String description="";
	
	/**
	 * Backing list for the pager adapter; position i of the pager shows element i.
	 */
	ArrayList<Deal> dataStore=new ArrayList<>();
	
	Bundle savedInstance;
	private LayoutInflater inflater;
	Intent intentService;
	
	/**
	 * Starts true and is cleared by showNoPurchasableError, so its message appears at most once
	 * per activity instance.
	 */
	boolean noPurchasableError=true;
	
	
	
	int nu=0;
	public boolean NODEALINFO;
	
	/**
	 * Static reference to the latest instance, set at the end of onCreate.
	 */
	public static DetalleDealActivity mySelfActivity=null;
	
	ImageButton ampliarbutton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.savedInstance=savedInstanceState;
		setContentView(R.layout.detalledealmain);	
		this.tm=new TimeCalculator();
		
		animin=AnimationUtils.loadAnimation(this, R.anim.slide_in_up);		
		animout=AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
		this.animdown=AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
		
		JalvetixConfig.getInstance().fullScreen(this);
		
		price=(RobotoTextView) findViewById(R.id.deal_pricedetalle);
		oldprice=(RobotoTextView) findViewById(R.id.deal_oldpricedetalle);
		discount=(RobotoTextView) findViewById(R.id.deal_discountdetalle);
		bottomlayout= (RelativeLayout) findViewById(R.id.bottomlayout);
		
		
		// Drawable alpha runs from 0 to 255, so 204 leaves the bottom bar about 80% opaque.
		this.bottomlayout.getBackground().setAlpha(204);		
		Bundle b =getIntent().getExtras();		
		int currentItem=0;
		
		
		// getBoolean gives false for a missing key; the catch covers a null extras bundle, which
		// throws on the call.
		try{
			onlydeal=b.getBoolean("onlydeal");
		}catch(Exception e){
			onlydeal=false;
		}
		
		try{
			filtrados=b.getBoolean("filtrados");
		}catch(Exception e){}
		
		
		
		
		
		// Missing extras fall back to an empty description, while a missing key leaves the null
		// that getString returns.
		try{
			this.description = getIntent().getExtras().getString("description");
		}catch (Exception e) {
			this.description = "";			
		}
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// Inflated without a parent only so that ampliarbutton can be taken from it; DibujaMapa
		// later sets its click handler.
		layoutmapadetalle=(RelativeLayout) inflater.inflate(R.layout.mapdetall1, null);
		ampliarbutton=(ImageButton) layoutmapadetalle.findViewById(R.id.ampliarbutton);
		
		
		
		
		
		
		if(onlydeal){						
			LogGrp.d("ONLY DEAL");
			// The "selectedDeal" extra is turned into a string key for the DealsList map, and the
			// single result becomes the pager's only page.
			this.currentDeal=DealsList.getInstance().getDeals().get(getIntent().getExtras().get("selectedDeal").toString());
			dataStore.add(currentDeal);			
		}else{
			LogGrp.d(" NO ONLY DEAL");
			// The flash deals for the current store replace dataStore; the result may be null or
			// empty, which is checked below.
			dataStore=DealsList.getInstance().getFlashDealsFromStore(JalvetixConfig.getInstance().getCurrentStore(this).getStoreId(), this);
		}
				
				
		//initializes view pager to use on pager adapter
		vPager=(ViewPager) findViewById(R.id.dealviewpager);		
		// Keeps one page on each side of the visible page alive.
		vPager.setOffscreenPageLimit(1);
		
		
		if(!onlydeal){
			String id=b.getString("id");
			
			// finish() only schedules closing, so onCreate returns at once.
			if(this.dataStore==null){finish();return;}
			if(this.dataStore.size()==0){finish();return;}
			try{
				int pos=0;
				currentDeal=dataStore.get(0);
	            LogGrp.d("busco id "+id);
	            
	            // This is a case-insensitive linear search, so the first match wins. With no
	            // match, for example when the "id" extra is missing (equalsIgnoreCase(null) is
	            // false), pos stays 0 and the first deal is shown.
	            for (int i = 0; i < dataStore.size(); i++) {
	                if (dataStore.get(i).getProductId().equalsIgnoreCase(id)) {
	                	currentDeal = dataStore.get(i);
	                	pos=i;
	                    break;
	                }
	            }
	            LogGrp.d("pos guardada "+pos);
	            
	            currentItem=pos;
			}catch(Exception e){
				LogGrp.e("error recuperando deal.");
			}
		}
				
		// Only single-deal screens get this listener, so their pager cannot be swiped.
		if(this.onlydeal ||(this.bysku )){
			vPager.setOnTouchListener(new View.OnTouchListener() {
				   @Override
				   public boolean onTouch(View arg0, MotionEvent arg1) {
				      return SWIPEDISABLED;            
				   }
			});
		}
		
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
			@Override
			public void onPageSelected(final int position) {	
				// Pager positions map directly to dataStore indexes.
				currentDeal=dataStore.get(position);
				LogGrp.d("product id del deal "+currentDeal.getProductId()+" "+currentDeal.getTitle());
				
				selected=true;
				LogGrp.d("onpageselected!!!!!!");
				// configureDeal can run before onclick here because onclick has already set
				// layoutcomprar once during onCreate.
				configureDeal(currentDeal);	
				onclick();
				
				//fer que l'onselected torni a cridar al fragment carrusel						
				try{
					contentMapaLayout.setVisibility(View.GONE);
					footerlayout.setVisibility(View.GONE);								
					contentMapaLayout.removeAllViews();
					mapa.clear();
				}catch(Exception e){
					LogGrp.e("Error configurant el mapa");
				}
				
				// Posted rather than called directly, so recuperaInfo runs on the main thread 200
				// ms after this callback returns.
				Handler h=new Handler();
				h.postDelayed(new Runnable() {					
					@Override
					public void run() {												
						((DetalleDealFragment) dfAdapter.getItem(position)).recuperaInfo();												
					}
				}, 200);
			}
	
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
	
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	
		
		//back butons
		configuraBack();		
		// Must run before configureDeal below, because onclick is what assigns layoutcomprar, and
		// configureDeal makes it visible for deals that are not multiproduct.
		onclick();		
		title=(RobotoTextView) findViewById(R.id.home_navbar_title);
		title.setVisibility(View.VISIBLE);
		findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
		// A failure here, such as a null currentDeal, closes the screen instead of showing an
		// empty page.
		try{
		configureDeal(currentDeal);
		}catch(Exception e){
			finish();
		}
		ImageButton search=(ImageButton) findViewById(R.id.navbarRightButton);
		search.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(DetalleDealActivity.this, BuscadorActivity.class);				
				intent.putExtra("animation", true);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			}
		});
		

		
		// The shared list of open activities; onDestroy removes this entry.
		JalvetixConfig.getInstance().getOpenActivities().add(this);
		
		
		//adapter instance and configure
		this.dfAdapter=new DealFragmentAdapter(getSupportFragmentManager(), this, dataStore);
		vPager.setAdapter(dfAdapter);
		// For a nonzero position the page-change listener does the selection work. For position 0
		// there is no change to report, so the block below repeats that work by hand.
		vPager.setCurrentItem(currentItem);
		
		
		if(currentItem==0){
			//COJO DEAL SEMPRE AMB POS 0 SI NOMES HI HA ESTE
			try{
		      this.currentDeal=dataStore.get(0);
			}catch(Exception e){
				finish();
			}
		      selected=true;
		      try{
		      configureDeal(currentDeal);
		      }catch(Exception e){
		    	  finish();
		      }
		      
		      //fer que l'onselected torni a cridar al fragment carrusel						
				try{
					// The same reset as in onPageSelected; the catch absorbs failures while these
					// views or the map are not set.
					contentMapaLayout.setVisibility(View.GONE);
					footerlayout.setVisibility(View.GONE);								
					contentMapaLayout.removeAllViews();
					mapa.clear();
				}catch(Exception e){
					LogGrp.e("Error configurant el mapa");
				}
				
				Handler h=new Handler();
				h.postDelayed(new Runnable() {					
					@Override
					public void run() {												
						// If the fragment cannot reload, the screen closes.
						try{
							((DetalleDealFragment) dfAdapter.getItem(0)).recuperaInfo();												
						}catch(Exception e){
							finish();
						}
					}
				}, 200);
		}
		
		try{
			boolean noinfo=getIntent().getExtras().getBoolean("noinfo");
		}catch(Exception e){}
		
		
		if(!getIntent().getExtras().getBoolean("noinfo")){
		
			}
			
			
			
			
			// Also recorded in the config's shoppingActivitys list.
			JalvetixConfig.getInstance().shoppingActivitys.add(this);

			
			// This callback ignores every session state change; it exists only because
			// UiLifecycleHelper needs one.
			final Session.StatusCallback callback = new Session.StatusCallback() {
	 
				@Override
				public void call(Session session, SessionState state, Exception exception) {
				}
			};
			
			
			
			// The helper gets the saved state here, and onActivityResult forwards non-login
			// results to it.
			this.uiHelper = new UiLifecycleHelper(this, callback);
			this.uiHelper.onCreate(savedInstance);
			
			mySelfActivity=this;
			
		}
	
	
	
	@Override
	public void onStop() {
		super.onStop();	
		
		
        // Only leaving the app starts the background service, not moving to another of its
        // screens.
        if (isApplicationSentToBackground(this)) {
        	
        	
        	
        	LogGrp.d("INICIO SERVICIO, ONSTOP");
        	// Kept in a field so that onResume can stop the same service.
        	this.intentService=new Intent(this, CheckService.class).putExtra("type", 1);
        	startService(this.intentService);
        	
        	try{        	
        		LogGrp.d("saving deal");
            	SharedPreferences preferences=getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
            	SharedPreferences.Editor prefsEditor = preferences.edit();
            	
            	
                // The value has the form "DEAL/<sku>/<store id>", so sku "A1" in store "5" gives
                // "DEAL/A1/5". Any failure is swallowed so stopping still completes.
                prefsEditor.putString("dealtopush", "DEAL/"+getCurrentDeal().getSku()+"/"+getCurrentDeal().getStore_id(this));
				prefsEditor.commit();
            }catch(Exception e){
            	
            }
        	}
			
		
	}
	
	@Override
	public void onPause() {
	    super.onPause();		    
	}	
	
	/**
	 * Returns the deal's multi-options plus, for each definition with second-level entries, an
	 * extra hidden "related" MultiOption that holds copies of those entries. It also recounts
	 * selectionneeded. Collections.sort is stable, and each extra option shares its parent's sort
	 * index while being appended later, so it ends up right after its parent.
	 */
	public ArrayList<MultiOption> testMO() {
		int x = 0;				
		// Reset first so repeated calls do not add to the previous count.
		getCurrentDeal().setSelectionneeded(0);
		MultiOption tempOption;
		MultiOption mSelected;
		DefinitionMultiOption dftest, dfSelected;
		ArrayList<MultiOption> multiOptionsToSave = new ArrayList<>();
		multiOptionsToSave.addAll(getCurrentDeal().getMultiOptions());
		
		
		// Recorrido multiOptions
		for (int i = 0; i < getCurrentDeal().getMultiOptions().size(); i++) {
			// addAll copied references, so setting the sort on these originals also sets it on the
			// list being sorted.
			mSelected = getCurrentDeal().getMultiOptions().get(i);
			getCurrentDeal().getMultiOptions().get(i).setSort(i); 
				
			// Recorrido definiciones
			for (x = 0; x < mSelected.getOptions().size(); x++) {
				dfSelected = getCurrentDeal().getMultiOptions().get(i).getOptions().get(x);

				//Compruebo si tiene hijos
				if (dfSelected.getArraySegundoNivel().size() > 0) {
					tempOption = new MultiOption();  
					tempOption.setSort(i); 

					tempOption .setDefinitionMultiOptionPadre(dfSelected);
					tempOption.setIdpadre(mSelected.getId());
					tempOption.setOptions(new ArrayList<DefinitionMultiOption>());
					ArrayList<DefinitionMultiOption> option=new ArrayList<>();
					tempOption.setTitle(dfSelected.getRelatedTitle());
									
					// Each copy keeps only price, type, title, sku and parent definition, not
					// selection state.
					for (int z = 0; z < dfSelected.getArraySegundoNivel().size(); z++) {
						dftest = new DefinitionMultiOption();
						dftest.setPrice(dfSelected.getArraySegundoNivel().get(z).getPrice());
						dftest.setType(dfSelected.getArraySegundoNivel().get(z).getType());
						dftest.setTitle(dfSelected.getArraySegundoNivel().get(z).getTitle());
						dftest.setSku(dfSelected.getArraySegundoNivel().get(z).getSku());
						dftest.setDefinitionMultiOptionPadre(dfSelected.getArraySegundoNivel().get(z).getDefinitionMultiOptionPadre());
						tempOption.getOptions().add(dftest);
						tempOption.setRelated(true);
						tempOption.setVisible(false);
					}
					multiOptionsToSave.add(tempOption);
				}

			
			}
			// Orders by sort index, so original option i and its related options all carry index
			// i.
			Collections.sort(multiOptionsToSave, new Comparator<MultiOption>() {
				@Override
			    public int compare(MultiOption emp1, MultiOption emp2) {
			        return emp1.getSort().compareTo(emp2.getSort());
			    }
			});
			
			
		}
		
		//options get
		for (int i = 0; i < getCurrentDeal().getMultiOptions().size(); i++) {
			mSelected = getCurrentDeal().getMultiOptions().get(i);
    		// Every option needs one selection, plus one more if any of its definitions has
    		// children. Two options where only the first has a child-bearing definition give 3.
    		getCurrentDeal().setSelectionneeded(getCurrentDeal().getSelectionneeded()+1);
			for (x = 0; x < mSelected.getOptions().size(); x++) {
				if((mSelected.getOptions().get(x).getArraySegundoNivel()!=null)&&(mSelected.getOptions().get(x).getArraySegundoNivel().size()>0)){
					getCurrentDeal().setSelectionneeded(getCurrentDeal().getSelectionneeded()+1);
					break;
				}
			}
		}
		
		
		
		return multiOptionsToSave;
	}
		
	public void updateAdapter(){
		dfAdapter.notifyDataSetChanged();			
	}	
	
	/**
	 * Clears the global selected options first so choices from the previous deal do not reach
	 * onclick. It renders the currentDeal field, or dealbysku when bysku is set.
	 */
	private void configureDeal(Deal deal){		
		JalvetixConfig.getInstance().setSelectedOptions(new ArrayList<DefinitionMultiOption>());
		if(bysku){
			currentDeal=dealbysku;
		}		
		this.setheader(currentDeal.getTitle());		
		this.configuraPrecios(currentDeal);
		this.configuraHidePrice(this.price, this.oldprice, this.discount);
		
		// Multiproduct deals hide the price and buy bar altogether.
		if(currentDeal.isMultiproducto()){
			bottomlayout.setVisibility(View.GONE);
		}else{		
			bottomlayout.setVisibility(View.VISIBLE);
			layoutcomprar.setVisibility(View.VISIBLE);
		}		
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		
		// Request code 1 is the login screen opened from onclick; a result code of 888 from it
		// starts the checkout task directly.
		if (requestCode==1) {
			if(resultCode==888){
				new CompraFree().execute();
			}			
		}else{
			// All other results go to the Facebook session and helper, whose callbacks only log.
			Session.getActiveSession().onActivityResult(this, requestCode,resultCode, data);
			this.uiHelper.onActivityResult(requestCode, resultCode, data,new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error,Bundle data) {
				Log.e("Activity",String.format("Error: %s", error.toString()));
			}
			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
			}
			});	
		}
		
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();		
		// intentService stays null until onStop has started the service at least once.
		if(this.intentService!=null){
    		stopService(this.intentService);    			
		}
		
	}
		
	
	public void DibujaMapa(){
		
		
		ArrayList<MarkerOptions> arrayCord=new ArrayList<>();
		MarkerOptions mo;
		MarkerOptions m;
		LatLngBounds.Builder builder;
		LatLngBounds bounds;
		MarkerOptions myMarker = new MarkerOptions();
		int padding;
		
		try{
		// Without a known location this throws, and the catch leaves myMarker as an empty
		// MarkerOptions with no user marker added.
		latLng= new LatLng(JalvetixConfig.getInstance().getLocation().getLatitude(),JalvetixConfig.getInstance().getLocation().getLongitude());
		m=new MarkerOptions().position(latLng).snippet("me").icon(BitmapDescriptorFactory.fromResource(R.drawable.icosituacion));		
		this.mapa.addMarker(m);
		this.mapa.getUiSettings().setCompassEnabled(true);
		this.mapa.getUiSettings().setZoomControlsEnabled(true);		
		mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10.0f));
		arrayCord.add(m);
		myMarker=arrayCord.get(0);
		
		}
		catch(Exception e){}
		
		
		
		// Adds one arrow marker per geolocation of the deal, each with the product id as its
		// snippet.
		for(int i=0; i<currentDeal.getArrayGeoLocations().size();i++){
			LatLng dealLatLng= new LatLng(currentDeal.getArrayGeoLocations().get(i).getLatitude(),currentDeal.getArrayGeoLocations().get(i).getLongitude());
										
			mo=new MarkerOptions().position(dealLatLng).snippet(currentDeal.getProductId()).icon(BitmapDescriptorFactory.fromResource(R.drawable.flecha));				
			mapa.addMarker(mo);
			
			arrayCord.add(mo);
		}
		
		
		
		
		// With a location, the camera frames the user marker and the deal's own location only,
		// using a fixed 480x200 pixel box so it works before the map is laid out.
		if(JalvetixConfig.getInstance().getLocation()!=null){
			builder = new LatLngBounds.Builder(); 
			builder.include(myMarker.getPosition());    
			LatLng minLatlng= new LatLng(currentDeal.getLocation().getLatitude(),currentDeal.getLocation().getLongitude());
			builder.include(minLatlng);
									
			bounds = builder.build();
			
			padding=50; // offset from edges of the map in pixels
			mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,480,200,padding));
		}else{		
			builder = new LatLngBounds.Builder();
			for (MarkerOptions m2 : arrayCord) {
			    builder.include(m2.getPosition());
			}
			bounds = builder.build();
			
			padding=15; // offset from edges of the map in pixels
			mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,480,200,padding));
			// A single point gives zero-size bounds, so the camera zooms in to level 15 instead.
			if (arrayCord.size() == 1) {
				mapa.animateCamera(CameraUpdateFactory.zoomTo(15));	
			}
						
		}
		
		
		// Opens the enlarged map for whichever deal is current when tapped.
		ampliarbutton.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DetalleDealActivity.this, BigMapaActivity.class);
				intent.putExtra("deal", currentDeal);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);							
			}
		});
		
		
	}
	
	/**
	 * Never returns null. If the pager index has no entry in dataStore, it schedules finish and
	 * returns an empty Deal.
	 */
	public Deal getCurrentDeal(){
		Deal d;
		
		
		try{
			d= dataStore.get(vPager.getCurrentItem());
		}
		catch (Exception e) {
			finish();
			d=new Deal();
		}
		
		return d; 
	}

	public void configuraPrecios(Deal d) {
		this.price.setText(d.getSpecialPrice()+getResources().getString(R.string.euro));
		this.price.setText(JalvetixConfig.getInstance().decimalFunction(d.getSpecialPrice())+getResources().getString(R.string.euro));		
		this.oldprice.setText(JalvetixConfig.getInstance().decimalFunction(d.getPrice())+getResources().getString(R.string.euro));
		// OR-ing the flag adds strike-through while keeping the existing paint flags.
		this.oldprice.setPaintFlags(oldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		this.discount.setText(JalvetixConfig.getInstance().decimalFunction(d.getDiscount())+getResources().getString(R.string.percent));
		
		
		
		// The length includes the appended currency string. A formatted price of five or more
		// characters switches all three views to the smaller sizes.
		if (oldprice.getText().toString().length() > 4 || price.getText().toString().length() > 4) {
			this.price.setTextSize(24f);
			this.oldprice.setTextSize(16f);
			this.discount.setTextSize(20f);
			
		}else{
			
			this.price.setTextSize(28f);
			this.oldprice.setTextSize(18f);
			this.discount.setTextSize(22f);
		}
	}
	
	private void configuraHidePrice(RobotoTextView price, RobotoTextView oldprice, RobotoTextView discount){
		
		// The flag is compared case-insensitively against "1" and "true". INVISIBLE keeps the
		// views' space, so the layout does not shift.
		if(getCurrentDeal().getHidePrice().equalsIgnoreCase("1") || getCurrentDeal().getHidePrice().equalsIgnoreCase("true")){
			oldprice.setVisibility(View.INVISIBLE);
			discount.setVisibility(View.INVISIBLE);
		}
		else{
			oldprice.setVisibility(View.VISIBLE);
			price.setVisibility(View.VISIBLE);
		}
		
	}
	
	public void setheader(String string) {
		// Looks the view up on demand in case the header is set before onCreate has assigned
		// title.
		if (title == null) {
			title = (RobotoTextView) findViewById(R.id.home_navbar_title);
		}
		
		title.setText(string);
	}

	public void showNoPurchasableError() {
		if(noPurchasableError){
			// The default message comes from the deal. If the "error_messages" JSON has an entry
			// for the deal's no-purchasable code, that entry wins, and malformed JSON keeps the
			// default.
			String errorCodes = ContainerHolderSingleton.getContainerHolder((JalvetixApplication)getApplicationContext()).getContainer().getString("error_messages");
			String message = getCurrentDeal().getNoPurchasableMessage();
			try {
				JSONObject jsonObject = new JSONObject(errorCodes);
				if(jsonObject.has(getCurrentDeal().getNoPurchasableCode())){
					message = jsonObject.getString(getCurrentDeal().getNoPurchasableCode());
				}
			} catch (JSONException e) {
				LogBZ.printStackTrace(e);
			}

			BZUtils.showSimpleMessage(this, message);
			noPurchasableError=false;
		}
	}
	
	public void onclick() {
		
		
		
		// Re-fetched on every call; configureDeal depends on this field being set.
		layoutcomprar = (RelativeLayout) findViewById(R.id.layoutcomprar);
		// The click handler reads the currentDeal field at click time, so it follows later page
		// changes.
		if(currentDeal.isPurchasable()){
			layoutcomprar.setBackgroundColor(getResources().getColor(R.color.jalvetix_darkgreen));
			layoutcomprar.setOnClickListener(new View.OnClickListener() {
				
						
				public void onClick(View v) {
					
					// Deals whose flag is "true" or ends in "1" skip CompraActivity and use the
					// CompraFree checkout.
					if(currentDeal.getServiticket()!=null && (currentDeal.getServiticket().equals("true") || currentDeal.getServiticket().endsWith("1"))){
					
						// With no user logged in, the login screen is opened with request code 1,
						// and onActivityResult continues the purchase.
						if(JalvetixConfig.getInstance().getUser()!=null){
							new CompraFree().execute();
						}else{
							Intent intent = new Intent(DetalleDealActivity.this, IdentificateActivity.class);
							startActivityForResult(intent, 1);
						}
						
					}else{
						Intent intento = new Intent(DetalleDealActivity.this, CompraActivity.class);
						
						
						// Copies the global selections into the deal before it goes into the
						// intent; a failure is only logged.
						try {
							currentDeal.setSelectedDefinitions(JalvetixConfig.getInstance().getSelectedOptions());
						} catch (Exception eio) {
							LogGrp.printStackTrace(eio);
						}
						
						intento.putExtra("deal", currentDeal);
						LogGrp.d("options needed "+getCurrentDeal().getSelectionneeded()+" en tinc "+currentDeal.getSelectedDefinitions().size());
						// The purchase proceeds when the deal has an empty option list or the
						// selected count equals selectionneeded. For example, 2 selected against 3
						// needed shows the error.
						if((currentDeal.getMultiOptions()!=null && currentDeal.getMultiOptions().size()==0) || currentDeal.getSelectedDefinitions().size()==getCurrentDeal().getSelectionneeded()){
						startActivity(intento);
					    overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
					    }else{
					    	JalvetixConfig.getInstance().showError(DetalleDealActivity.this, getResources().getString(R.string.error_multioptionsNoSeleccionado));
					    }
					}					    
				}
			});
		}
		else{
			// A deal that cannot be bought loses its click handler and shows its message, once per
			// instance.
			layoutcomprar.setBackgroundColor(getResources().getColor(R.color.jalvetix_gray));
			layoutcomprar.setOnClickListener(null);
			this.showNoPurchasableError();
		}		
	} 
	
	/**
	 * The back button takes the same path as the hardware back key; if that throws, the screen
	 * still closes.
	 */
	private void configuraBack(){
		back=(ImageButton) findViewById(R.id.navbarLeftButton);
		back.setImageResource(R.drawable.backbutton);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
				tiraenrere();
				}catch(Exception e){
					finish();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// super is not called; tiraenrere does the finish itself so the slide-out animation
		// applies.
		tiraenrere();
	}
	
	public void tiraenrere() {
		
		// Clears the selections stored on the DealsList entry for this deal; an unknown id is only
		// logged.
		try {
			DealsList.getInstance().getDealById(currentDeal.getProductId()).getSelectedDefinitions().clear();
		} catch (Exception eio) {
			LogGrp.printStackTrace(eio);
		}
		
		finish();		
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}	
	
	@Override
	protected void onDestroy() {
		try{
			JalvetixConfig.getInstance().getOpenActivities().remove(this);
			}catch(Exception e){
				LogBZ.printStackTrace(e);
			}
		
		
		super.onDestroy();
		
		// Clears the selected flag on every definition of the current deal's options.
		if(getCurrentDeal()!=null){
		if(getCurrentDeal().getMultiOptions()!=null){
		for(int i=0;i<getCurrentDeal().getMultiOptions().size();i++){
			for(int x=0;x<getCurrentDeal().getMultiOptions().get(i).getOptions().size();x++){
				getCurrentDeal().getMultiOptions().get(i).getOptions().get(x).setSelected(false);
			}
		}
		}
		
		}
		

		
	}
	
	
	/**
	 * Runs the no-option checkout on a background thread behind a non-cancelable progress dialog
	 * and opens the returned URL.
	 */
	public class CompraFree extends AsyncTask<Activity, Void, String>{
		boolean error=false;		
		com.jalvetix.v4.utils.MyProgressDialog dialog;
		
		@Override
		 public void onPreExecute() {
	        dialog = new com.jalvetix.v4.utils.MyProgressDialog(DetalleDealActivity.this, false);
	        dialog.cancel=false;
	        dialog.setCancelable(false);
	        dialog.mostra();
			
		    }
		
		@Override
		protected String doInBackground(Activity... params) {
			String result="";
			try{
				// The second argument to the checkout call depends on whether the web site id
				// equals "2".
				if(JalvetixConfig.getInstance().getWebSiteId(DetalleDealActivity.this).equalsIgnoreCase("2"))result=WSManager.getInstance().checkoutServiticket(currentDeal, "dummy|"+"2",DetalleDealActivity.this);
				else result=WSManager.getInstance().checkoutServiticket(currentDeal, "dummy|"+"3",DetalleDealActivity.this);
			}catch(IOException e){
				// Each caught failure sets error and returns the exception's message, so
				// onPostExecute shows that text instead of opening it.
				error=true;				
				result=e.getMessage();
			} catch (JSONException e) {
				error=true;		
				result=e.getMessage();
			} catch (NetworkException e) {
				error=true;		
				result=e.getMessage();
			}catch (GrpApiException er) {
				error=true;		
				result=er.er.getMessage();
			} 
			
			return result;
		}
		
		@Override
        protected void onPostExecute(String res) {
			LogGrp.i("Compra Serviticket: "+res);
			dialog.amaga();
			
			// A null result, such as an exception with no message, is shown as a generic network
			// error.
			if(res==null){				
				JalvetixConfig.getInstance().showError(DetalleDealActivity.this, getString(R.string.error_networkerror));				
			}else{
				if(!this.error){
	                // On success the result string is treated as a URL and opened with
	                // ACTION_VIEW.
	                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(res));   
					startActivity(myIntent);  							
				}else{
					JalvetixConfig.getInstance().showError(DetalleDealActivity.this, res);
				}
			}
			
		}
	}

}
