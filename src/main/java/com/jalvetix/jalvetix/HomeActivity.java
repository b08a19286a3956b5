/*
 * Hosts the main screen: a drawer menu, a navigation bar and one content frame whose fragment
 * selectItem swaps, with earlier fragments kept on the stack from HomeFragmentManager. On creation
 * it may auto-login from saved preferences and fetches the category directory for the current
 * store. Both loads move a shared pending-load counter, so one progress dialog stays up until they
 * finish, and then the eMMa features start. Loaded categories are filtered, sorted and stored in
 * JalvetixConfig, build the side menu, are announced to registered CategoriesListeners and back a
 * callback that opens categories named by push tags. Push tags can also fetch a deal or check a
 * promo code, whose results go to a serialized private file.
 */
package com.jalvetix.jalvetix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerLib;
import com.bzutils.LogBZ;
import com.emma.android.eMMa;
import com.emma.android.eMMaNotificationInterface;
import com.google.android.gms.tagmanager.TagManager;
import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.fragment.CategoriesFragment;
import com.jalvetix.v4.fragment.CiudadesFragment;
import com.jalvetix.v4.fragment.ContactoFragment;
import com.jalvetix.v4.fragment.CuponesFragment;
import com.jalvetix.v4.fragment.DealsFragment;
import com.jalvetix.v4.fragment.DealsMapFragment;
import com.jalvetix.v4.fragment.DetalleCategoryFragment;
import com.jalvetix.v4.fragment.HomeFragment;
import com.jalvetix.v4.fragment.HomeFragmentManager;
import com.jalvetix.v4.fragment.LoginFragment;
import com.jalvetix.v4.fragment.RegisterFragment;
import com.jalvetix.v4.listener.CategoriesListener;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.PromoCode;
import com.jalvetix.v4.model.SpecialSelection;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.model.User;
import com.jalvetix.v4.utils.DealsList;
import com.jalvetix.v4.utils.GrpCategoryPushCallback;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.JalvetixObjectsAsyncTask;
import com.jalvetix.v4.webservice.WSManager;
import com.jalvetix.v4.webservice.WebServiceResponseListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.json.JSONException;

/**
 * Receives eMMa push callbacks as well: pushMessage has an empty body, and pushTag sends each tag
 * to the promo, deal or category handler.
 */
public class HomeActivity extends MyFragmentActivityExtended implements eMMaNotificationInterface{

    /**
     * Request code matched in onActivityResult; a result with this code carries the chosen Store
     * under the "result" extra.
     */
    private static final int REQUEST_STORES = 1111;
	/**
	 * Keys accepted by the selectItem overloads; kBuscador starts a separate activity, while the
	 * other keys load a fragment into the content frame.
	 */
	public enum FragmentKeys{kInicio,kCategoryDetail, kAllCategories, kCategoryDeals, kDealsMap, kBuscador, kLogin, kRegister, kContacto, kMisCupones, kCiudades};	
	private DrawerLayout mDrawerLayout;
	private LinearLayout menuLayout;
	private LinearLayout micuentaLayout;
	private LinearLayout micuentaloguedLayout;
	/**
	 * Set to true whenever either selectItem overload opens the search activity.
	 */
	private boolean goInicioFromBuscador = false;
	/**
	 * Refreshed on every onResume from checkWhatsappInstalled.
	 */
	private boolean hasWhatsApp = false;
	/**
	 * Created lazily by getCategoriesListeners; onCategoriesLoaded notifies every listener in it
	 * after each category load, whether that load worked or not.
	 */
	private ArrayList<CategoriesListener> categoriesListeners;
	/**
	 * Activity-wide progress dialog tied to the dataLoaded counter; CheckPromo, getDealInfoBySKu
	 * and getUserLink each create their own dialog instead.
	 */
	private MyProgressDialog dialog;
	/**
	 * Counts pending loads downward: 0 means idle and -2 means two loads still running.
	 * onLoadingData subtracts one and onDataLoaded adds one.
	 */
	private int dataLoaded = 0;

	@Override
	public void pushMessage(String message) {

	}

	@Override
	public void pushTag(String tag) {
		LogGrp.d("PushTag!! - " + tag);
		// Tags of five or more characters go further, so the substring calls below can't run past
		// the end of the tag.
		if(tag !=null && !tag.equals("") && tag.length() > 4){


            // Any exception raised while the tag is routed is caught at the end and only printed,
            // so a bad tag never reaches the caller.
            try {
                // Checked first, so a tag that starts with "CD" in any letter case is always
                // treated as a promo code, even if it also contains DEAL or CATEGORY. substring(3)
                // drops the first three characters, e.g. "CDxAB12" sends "AB12".
                if (tag.substring(0, 2).equalsIgnoreCase("CD")) {
                    new CheckPromo().execute(tag.substring(3));
                }else if(tag.contains("/") && tag.contains("DEAL")){
                    String[] parts = tag.split("/");
                    if(parts.length == 3){
                        //EXEC DealScreen
                        WSManager.getInstance().setReferalUrl("push://emma/" + tag);
                        WSManager.getInstance().setTimeStampDateReferalUrl(System.currentTimeMillis());

                        // For "DEAL/123/ABC", parts is ["DEAL","123","ABC"], so getDealInfoBySKu
                        // gets "123" as params[0] and "ABC" as params[1].
                        new getDealInfoBySKu().execute(parts[1],parts[2]);
                    }
                } else if (tag.contains("/") && tag.contains("CATEGORY")) {
                    String[] parts = tag.split("/");
                    System.out.println("pushTag recibido CATEGORY");
                    WSManager.getInstance().setReferalUrl("push://emma/" + tag);
                    WSManager.getInstance().setTimeStampDateReferalUrl(System.currentTimeMillis());
                    if (parts.length == 2) {
                        LogGrp.e("tinc pushtag de categoria " + parts[1]);
                        // categoryCallback is set only at the end of a successful loadCategories
                        // response, so a category tag that arrives before then is dropped.
                        if (JalvetixApplication.categoryCallback != null) {
                            JalvetixApplication.categoryCallback.onPushCategory(parts[1],null);
                        }
                    } else if (parts.length == 3) {
                        LogGrp.e("tinc pushtag de categoria " + parts[1]  + " " + parts[2]);
                        if (JalvetixApplication.categoryCallback != null) {
                            JalvetixApplication.categoryCallback.onPushCategory(parts[1],parts[2]);
                        }
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
		}
	}
	

    /**
     * Reads the whole promo code list back from the private file written by saveValesFile. A
     * missing file is created empty. Any other IO failure returns an empty list, and
     * ClassNotFoundException is thrown to the caller.
     */
    public ArrayList<PromoCode> loadValesFile() throws ClassNotFoundException{
    
    
        
        try {
			FileInputStream fStream = openFileInput("promocodes.bin");
	        ObjectInputStream iStream = new ObjectInputStream(fStream);
	        
	        // Unchecked cast: the file is expected to hold only the ArrayList that saveValesFile
	        // wrote.
	        return (ArrayList<PromoCode>)iStream.readObject();
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// First use: an empty list is written so later reads find the file, and the method
			// then falls through to return an empty list.
			ArrayList<PromoCode> cheques = new ArrayList<PromoCode>();
			saveValesFile(cheques);
		} catch (IOException e) {
			e.printStackTrace();
		}

        return new ArrayList<PromoCode>();

        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// Order matters: the navbar views must exist before their listeners are set. Auto-login
		// and the category load each call onLoadingData, so the progress dialog stays up until
		// both report back. Home is selected at once without waiting for the data.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_base_layout);
		configNavbarButtons();
		checkAutoLogin();
		loadCategories(true);
        selectItem(FragmentKeys.kInicio);
		
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
				}
			}, 5000);
		// The data layer value is the string "latitude,longitude", e.g. "41.38,2.17".
		if(JalvetixConfig.getInstance().getLocation()!=null){
			TagManager.getInstance(this).getDataLayer().push("gpsLocation",JalvetixConfig.getInstance().getLocation().getLatitude() + "," + JalvetixConfig.getInstance().getLocation().getLongitude());
		}
		// getCurrentStore(this) is dereferenced here and in loadCategories without a null check,
		// so a current store must always be available.
		TagManager.getInstance(this).getDataLayer().push("storeId", JalvetixConfig.getInstance().getCurrentStore(this).getStoreId());
        AppsFlyerLib.sendTracking(getApplicationContext());
        eMMa.continuePushSystem(this);

        // Crash reporting is registered on every resume, while the update check is registered once
        // here.
        this.checkForUpdates();


	}
	
	/**
	 * HockeyApp registration runs only when the hockeyAppKey string resource is not empty.
	 */
	private void checkForCrashes() {
        if(!getString(R.string.hockeyAppKey).equals("")) {
            CrashManager.register(this, getString(R.string.hockeyAppKey));
        }
	}

    private void checkForUpdates() {
        if(!getString(R.string.hockeyAppKey).equals("")) {
            UpdateManager.register(this, getString(R.string.hockeyAppKey));
        }
    }
	
	@Override
	public void onResume() {
		
		super.onResume();
		checkForCrashes();
		// Kept current on each resume because WhatsApp may be installed or removed while the
		// activity is in the background.
		hasWhatsApp = checkWhatsappInstalled();

        // Evaluated on every resume, even when the updatedeals flag below is not set.
        boolean mustReWrite = JalvetixConfig.getInstance().mustRewriteDeals(this);//Comprueba si hay que recargar los deals.


		// The updatedeals flag is consumed (reset to false) here. A country change or a required
		// rewrite restarts deal loading through DealsList, and otherwise only the side menu is
		// rebuilt.
		if(JalvetixConfig.getInstance().updatedeals){
			JalvetixConfig.getInstance().updatedeals = false;
			// se han actualizado los deals
			if(JalvetixConfig.getInstance().countrychanged || mustReWrite){
				JalvetixConfig.getInstance().countrychanged = false;
                DealsList.getInstance().iniciarCargaDeDeals(this);
            }else{
                configMenuLateral();
            }

        }else{
			configMenuLateral();
		}
        // The openCupones flag is also consumed once. If it isn't set but categories are already
        // cached, listeners are told again with mustReloadDeals true.
        if(JalvetixConfig.getInstance().isOpenCupones()){
            JalvetixConfig.getInstance().setOpenCupones(false);
            selectItem(FragmentKeys.kMisCupones);
        }else{
            if(JalvetixConfig.getInstance().getCategorias() != null) onCategoriesLoaded(true);
        }
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case HomeActivity.REQUEST_STORES:
			if(resultCode == RESULT_OK){
                // Assumes data and its extras are present whenever the result is RESULT_OK.
                Store store = (Store)data.getExtras().get("result");

                if(store!= null) JalvetixConfig.getInstance().setCurrentStore((Store) data.getExtras().get("result"));
				// Categories are reloaded for whichever store is current, even when no Store came
				// back.
				loadCategories(true);
                // Home is shown 250 ms later rather than immediately; the category request is
                // still asynchronous at that point.
                Handler h = new Handler();
				h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        selectItem(FragmentKeys.kInicio);
                    }
                }, 250);
			}
            break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// System back uses the same fragment-stack logic as goBack(false) rather than the default
		// activity back behaviour.
		goBack();
		
	}
	
	/**
	 * Finds the drawer and its menu panel, which many later methods use, and sets the left button
	 * to toggle the drawer and the right button to open search.
	 */
	private void configNavbarButtons(){
		
		menuLayout = (LinearLayout)findViewById(R.id.menuinclude);		
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		ImageButton menuButton = (ImageButton)findViewById(R.id.navbarLeftButton);
		menuButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(mDrawerLayout.isDrawerOpen(menuLayout)){
					mDrawerLayout.closeDrawer(menuLayout);
					
				}else{
					mDrawerLayout.openDrawer(menuLayout);					
				}
				
			}
		});
		
		ImageButton searchButton = (ImageButton)findViewById(R.id.navbarRightButton);
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// The one-argument selectItem passes a null Category, which the kBuscador case
				// never reads.
				selectItem(FragmentKeys.kBuscador);
				
			}
		});
	}

	/**
	 * Runs each time the pending-load counter returns to zero. The calls after trackExtraUserInfo
	 * each sit in their own try block, so one failure does not stop the rest.
	 */
	public void startEmma(){
		//Alert eMMa
        eMMa.setDebuggerOutput(true);
		eMMa.continuePushSystem(this);



        // Extra user info is sent only when showToolTip("emmapush") returns true; every push-topic
        // key it sends is set to "si".
        if (JalvetixConfig.getInstance().showToolTip("emmapush")) {

            HashMap<String, String> confMap =  new HashMap<String, String>();
            confMap.put(getResources().getString(R.string.emmapush_oferteasdeldia) , "si");
            confMap.put(getResources().getString(R.string.emmapush_restaurantes) , "si");
            confMap.put(getResources().getString(R.string.emmapush_saludbelleza) , "si");
            confMap.put(getResources().getString(R.string.emmapush_saludbelleza) , "si");
            confMap.put(getResources().getString(R.string.emmapush_ocio) , "si");
            confMap.put(getResources().getString(R.string.emmapush_cursos), "si");
            confMap.put(getResources().getString(R.string.emmapush_viajes), "si");
            confMap.put(getResources().getString(R.string.emmapush_shopping), "si");

            eMMa.trackExtraUserInfo(this, confMap);
        }



        try{

            eMMa.checkForStrip(this);

        }catch(Exception e){
            e.printStackTrace();
        }


        //Fin Alert eMMa
		try{

            JalvetixConfig.getInstance().trackWebView(this, "");
        }catch(Exception e){}

        try {
            JalvetixConfig.checkAdBall(this);
        } catch (Exception eio) {
            LogGrp.e("error iniciando adball.");
            LogGrp.printStackTrace(eio);
        }


    		try{
    			eMMa.checkForBanner(this);

    		}catch(Exception e){}

    }
	/**
	 * Overload for search results; only kCategoryDeals and kBuscador do anything here, and every
	 * other key is ignored.
	 */
	public void selectItem(FragmentKeys item, String searchText, List<Deal> dealsResults) {				
		
		switch (item) {	
		case kCategoryDeals:
			
			// Shows the given deal list under the search text, and displayAnimation is false.
			DealsFragment dealsFragment = DealsFragment.newInstance(searchText, dealsResults);
			loadFragment(dealsFragment, false, false);
            break;
		case kBuscador:		
			
			// Opens search with the text pre-filled and the "animation" extra always true, sliding
			// in from the right.
			Intent intent = new Intent(this, BuscadorActivity.class);
			intent.putExtra("searchText", searchText);
            intent.putExtra("animation", true);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			goInicioFromBuscador = true;
            break;
		default:
            break;
		}		
	}
	
	/**
	 * Main navigation entry point. Keys that display a category (kCategoryDeals, kCategoryDetail,
	 * kDealsMap) dereference category, so it must be non-null for them, while the other keys
	 * ignore it.
	 */
	public void selectItem(FragmentKeys item, Category category) {
		
		// Hidden first in every case; only kCategoryDetail turns the icon back on.
		findViewById(R.id.home_navbar_category_icon).setVisibility(View.GONE);		
		switch (item) {	
		case kCategoryDeals:			
			
			DealsFragment dealsFragment = DealsFragment.newInstance(category);
			loadFragment(dealsFragment, false, true);
			setHomeTitle(category.getName());
			configNavbar(false);
            break;
		case kBuscador:		
			
			Intent intent = new Intent(this, BuscadorActivity.class);
			boolean animation = false;
			try {
				// pop() removes the top entry from the back stack as well as reading it. Animation
				// is true only when that entry is not a HomeFragment, and any exception from the
				// pop leaves animation false.
				if(!(HomeFragmentManager.getInstance(HomeActivity.this).getHomeFragmentStack().pop() instanceof HomeFragment)){
					animation = true;
				}else{
					animation = false;
				}
			} catch (Exception e) {}
			intent.putExtra("animation", animation);
			startActivity(intent);
			// Without animation, both transitions are set to the "nothing" resource.
			if(!animation){
				overridePendingTransition(R.anim.nothing, R.anim.nothing);
			}else{
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			}
			configNavbar(false);
			goInicioFromBuscador = true;
            break;

		case kInicio:			
			
			// goInicio handles the stack unwinding and also rebuilds the menu and navbar.
			goInicio();
            break;
		
		case kCategoryDetail:	
		
			DetalleCategoryFragment categoryFragment = DetalleCategoryFragment.newInstance(HomeActivity.this, category);
			loadFragment(categoryFragment,false, false);
			setHomeTitle(category.getName());
			ImageView categoryIcon = (ImageView)findViewById(R.id.home_navbar_category_icon);
			// Icon URL is urlimagesdirectorio + "/" + density + "/" + id + ".png"; for category id
			// "12" that ends in "/12.png".
			GrpImageLoader.loadUrlOnImageView(categoryIcon,
                    getString(R.string.urlimagesdirectorio) + "/" + JalvetixConfig.getInstance().getTypeDensityScreen(HomeActivity.this) + "/" + category.getId() + ".png",
                    0, HomeActivity.this);
			categoryIcon.setVisibility(View.VISIBLE);
			configNavbar(false);
            break;
			
		case kAllCategories:
	
			CategoriesFragment categoriesFragment = new CategoriesFragment();
			loadFragment(categoriesFragment, false, true);
			setHomeTitle(null);
			configNavbar(false);
            break;
			
		case kDealsMap:	
			
			DealsMapFragment mapFragment = DealsMapFragment.newInstance(category.getDeals());
			loadFragment(mapFragment, false, true);
			setHomeTitle(category.getName());
			configNavbar(false);	
            break;
		
		case kLogin:

			LoginFragment loginFragment = LoginFragment.newInstance(false, false);
			loadFragment(loginFragment, false, true);
			setHomeTitle(getString(R.string.login_title));
			// The search button is hidden on login, register, contact and coupon screens. It is
			// made visible again only when loadFragment loads a HomeFragment.
			findViewById(R.id.navbarRightButton).setVisibility(View.INVISIBLE);
			configNavbar(false);			
			
			break;
		
		case kRegister:
		
			RegisterFragment registerFragment = RegisterFragment.newInstance(false);
			loadFragment(registerFragment,false, true);
			setHomeTitle(getString(R.string.menu_labelExpress));
			findViewById(R.id.navbarRightButton).setVisibility(View.INVISIBLE);
			configNavbar(false);
			
			break;
		
		case kContacto:

			ContactoFragment contactoFragment = ContactoFragment.newInstance();
			loadFragment(contactoFragment, false, true);
			setHomeTitle(getString(R.string.menu_labelContact));
			findViewById(R.id.navbarRightButton).setVisibility(View.INVISIBLE);
			configNavbar(false);
			
			break;
		
		case kMisCupones:
            CuponesFragment cuponesFragment = CuponesFragment.newInstance();
            loadFragment(cuponesFragment, false, true);
			setHomeTitle(getString(R.string.coupons_title));
			findViewById(R.id.navbarRightButton).setVisibility(View.INVISIBLE);
			configNavbar(false);

			
			break;

        // configNavbar is not called here. The right button becomes a location-settings button and
        // keeps that role until another case calls configNavbar(false).
        case kCiudades:

            CiudadesFragment ciudadesFragment = CiudadesFragment.newInstance(false, false);
            loadFragment(ciudadesFragment, false, false);
            setHomeTitle(getString(R.string.menu_labelCity));
            ImageButton rightButton = (ImageButton)findViewById(R.id.navbarRightButton);
            rightButton.setImageResource(R.drawable.equalizer_white);
            rightButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                        Intent intent = new Intent(HomeActivity.this, ConfigurarUbicacionActivity.class);
                        startActivity(intent);
                        HomeActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

                }
            });

            break;
		}		
	}

	/**
	 * Every call in this class passes false. The false branch also puts back the search icon and
	 * its handler, undoing the kCiudades changes.
	 */
	private void configNavbar(boolean isGray) {

		if(isGray){
			findViewById(R.id.homeNavbarLayout).setBackgroundColor(getResources().getColor(R.color.jalvetix_gray));
			((RobotoTextView)findViewById(R.id.home_navbar_title)).setTextColor(getResources().getColor(R.color.jalvetix_blue));
			((ImageButton)findViewById(R.id.navbarLeftButton)).setImageResource(R.drawable.actionbar_menubutton_blue);
		}else{
			findViewById(R.id.homeNavbarLayout).setBackgroundColor(getResources().getColor(R.color.navbar_blue));
			((RobotoTextView)findViewById(R.id.home_navbar_title)).setTextColor(Color.WHITE);
			((ImageButton)findViewById(R.id.navbarLeftButton)).setImageResource(R.drawable.actionbar_menubutton);
			
			ImageButton rightButton = (ImageButton)findViewById(R.id.navbarRightButton);			
			rightButton.setImageResource(R.drawable.actionbar_searchicon);
			rightButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
						selectItem(FragmentKeys.kBuscador);					
				}
			});
		}
		
	}
	
	/**
	 * Passes a null Category to the two-argument overload; that overload is the only match for two
	 * arguments.
	 */
	public void selectItem(FragmentKeys item){
		
		selectItem(item, null);
		
	}
	
	
	/**
	 * Replaces the content-frame fragment. When isBack is false and the class differs, it first
	 * pushes the fragment being left onto the HomeFragmentManager stack. A replacement of the same
	 * class, such as one category detail for another, is not pushed, so back does not return to
	 * it.
	 */
	private void loadFragment(Fragment fragment, boolean isBack, boolean displayAnimation){						           
	        
	    FragmentManager fragmentManager = getSupportFragmentManager();	    
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    int id = R.id.content_frame;
		
	    // Animaciones desactivadas
	    if (false) {
			if(isBack)fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fragment_right_out_animation);
			else fragmentTransaction.setCustomAnimations(R.anim.fragment_right_in_animation, R.anim.fade_out);
		} 
	    
	    // Loading home trims the stack to its bottom entry; e.g. a stack of 3 loses its top 2
	    // entries. Home also restores the logo and the search button.
	    if(fragment instanceof HomeFragment){
	    	
	    	while(HomeFragmentManager.getInstance(HomeActivity.this).getHomeFragmentStack().size()>1)HomeFragmentManager.getInstance(HomeActivity.this).getHomeFragmentStack().pop();
	    	    	
	    	setHomeTitle(null);
	    	findViewById(R.id.navbarRightButton).setVisibility(View.VISIBLE);
	    } 
	        
	    Fragment lastFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
	        
	    // findFragmentById reads the fragment shown before this transaction, because the
	    // transaction below is not committed yet.
	    if(lastFragment!=null&&(lastFragment.getClass()!=fragment.getClass())&&!isBack)HomeFragmentManager.getInstance(HomeActivity.this).getHomeFragmentStack().push(lastFragment);	        	
	        	       
	    	
	    		    	
	    // The first fragment is added to an empty container, and later ones replace the fragment
	    // already there.
	    if (fragmentManager.findFragmentById(id) == null) {
	        fragmentTransaction.add(id, fragment);
	        fragmentTransaction.commit();
	    } else {
	        fragmentTransaction.replace(id, fragment);
	        fragmentTransaction.commit();			        	          
	    }   	
	    
	   }
	public void goBack(){
		
		goBack(false);
		
	}
	
	/**
	 * Finishes the activity when home is showing or the stack is empty. Otherwise it pops one
	 * entry and returns to home through goInicio, which unwinds the shortened stack. The popped
	 * entry itself is not displayed.
	 */
	public void goBack(boolean refreshMenu){
		
		Fragment lastFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame); 

		    
		if(lastFragment instanceof HomeFragment){
			
			this.finish();			
		}else if(HomeFragmentManager.getInstance(HomeActivity.this).getHomeFragmentStack().isEmpty()){			
			this.finish();			
		}else{		
			
			Fragment fragment = HomeFragmentManager.getInstance(HomeActivity.this).getHomeFragmentStack().pop();
			
			// Home is used when the popped entry is null.
			if(fragment == null) fragment = new HomeFragment();
			
			if(!(lastFragment instanceof HomeFragment)) selectItem(FragmentKeys.kInicio);

			// Used to rebuild the menu and reopen the drawer one second later, after the home
			// fragment has loaded.
			if(refreshMenu) {
                configMenuLateral();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        mDrawerLayout.openDrawer(menuLayout);

                    }
                }, 1000);
            }
			
			// The category icon is hidden on the way back, since only kCategoryDetail shows it.
			findViewById(R.id.home_navbar_category_icon).setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Brings the home fragment back. If home is already showing, it only closes the drawer.
	 */
	private void goInicio(){
		
		Fragment fragment;		    
		Fragment lastFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame); 
		
		if(lastFragment instanceof HomeFragment){
			
			mDrawerLayout.closeDrawer(menuLayout);			
		}else{		
		
		    // Pops until a HomeFragment turns up. If a pop throws, e.g. when the stack runs out, a
		    // new HomeFragment is used instead.
		    if(!HomeFragmentManager.getInstance(HomeActivity.this).getHomeFragmentStack().isEmpty()){		
				
				fragment = HomeFragmentManager.getInstance(HomeActivity.this).getHomeFragmentStack().pop();
                while(!(fragment instanceof HomeFragment)){
                    try {
                        fragment = HomeFragmentManager.getInstance(HomeActivity.this).getHomeFragmentStack().pop();
                    }catch (Exception e){
                        fragment = new HomeFragment();
                        break;
                    }
                }				
                // isBack is true, so the fragment being left is not pushed back onto the stack.
                loadFragment(fragment, true, true);
                mDrawerLayout.closeDrawer(menuLayout);
			}else{

                // With an empty stack a new home is created. isBack is false here, so the fragment
                // being left is pushed if its class differs.
                HomeFragment homeFragment = new HomeFragment();
				loadFragment(homeFragment, false, false);
			}			
			
			// The menu and navbar are rebuilt on every real return to home, since earlier screens
			// may have changed the login state or the right button.
			configMenuLateral();

			configNavbar(false);
			
		}		
	}

	/**
	 * Null shows the logo and hides the title, and any other value shows that text in place of the
	 * logo.
	 */
	private void setHomeTitle(String title){
		
		if(title == null){		
			
			findViewById(R.id.home_navbar_logo).setVisibility(View.VISIBLE);
			findViewById(R.id.home_navbar_title).setVisibility(View.GONE);
		}else{
			
			findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
			findViewById(R.id.home_navbar_title).setVisibility(View.VISIBLE);			
			((RobotoTextView)findViewById(R.id.home_navbar_title)).setText(title);
		}
		
	}
	
	
	/**
	 * Creates the dialog on first use and calls mostra only when the dialog is not already
	 * showing.
	 */
	public void showProgressDialog(){
		
		if(dialog == null) dialog = new MyProgressDialog(this);
		
		if(!dialog.isShowing()) dialog.mostra();
		
	}
	
	/**
	 * Safe to call before any dialog exists; it then does nothing.
	 */
	public void dismissProgressDialog(){
		
		if(dialog!=null)dialog.amaga();
		
	}
	
	/**
	 * Fetches the category directory for the current store. Every outcome (success, cancel or
	 * error) ends in onCategoriesLoaded, so listeners always hear back.
	 */
	public void loadCategories(final boolean mustReloadDeals){
		
		onLoadingData();
		WebServiceResponseListener listener = new WebServiceResponseListener() {
				
				// Calls dialog.amaga directly; the dialog already exists because onLoadingData
				// created it through showProgressDialog.
				@Override
				public void taskCancelled() {
					
					onCategoriesLoaded(mustReloadDeals);
					dialog.amaga();
					
				}
				
				@Override
				public void getResponseObjects(ArrayList<?> objects) {
					
					// The raw list is stored first and then replaced below by the filtered list.
					JalvetixConfig.getInstance().setNotificaciones((ArrayList<Category>) objects);
					
					ArrayList<Category> categories = (ArrayList<Category>) objects;
					//  1- fuera las categorias sin deals
					ArrayList<Category> categoriesbones = new ArrayList<Category>();
					for (Category category : categories) {
						
						// Keeps categories with a positive count or exactly -1. A count of 5 or -1
						// is kept, while 0 or -2 is dropped.
						if (category.getNumDeals() > 0|| category.getNumDeals() == -1 ) {
							
							categoriesbones.add(category);
							
						}
					}							
					
					// 2- Ordre per last click i assignar a conf per ordre inicial
					ArrayList<Category> sortedCategories = new ArrayList<Category>();
					sortedCategories.addAll(categoriesbones);
					// The filtered copy is sorted by last click and stored as the sorted
					// categories.
					Collections.sort(sortedCategories, new Category.CategoriesComparator(Category.CategoriesComparator.CategoryOrder.kLastClick));
					
					// The raw list, including categories without deals, is sorted in place into
					// default order. The push callback searches this list, so a push can open a
					// category that is not in the menu.
					Collections.sort(categories, new Category.CategoriesComparator(Category.CategoriesComparator.CategoryOrder.kDefault));
					JalvetixConfig.getInstance().setSortedCategories(sortedCategories);
					JalvetixConfig.getInstance().setNotificaciones(categoriesbones);
					// The notifications list and the categories list are set to the same filtered
					// list object.
					JalvetixConfig.getInstance().setCategorias(categoriesbones);
									
					// The menu is rebuilt before listeners are told, so the categories menu
					// matches the data they receive.
					configMenuLateral();
					
					onCategoriesLoaded(mustReloadDeals);

                    // The callback is replaced on every successful load and searches that load's
                    // list. Before the first success, push tags for categories are ignored.
                    JalvetixApplication.categoryCallback = new GrpCategoryPushCallback() {
                        @Override
                        public void onPushCategory(String categoryId, String subcategoryId) {
                            // Category only: the first id that matches, ignoring letter case,
                            // opens its detail screen.
                            if(categoryId!=null && subcategoryId == null) {
                                for (int x = 0; x < categories.size(); x++) {
                                    if (categories.get(x).getId().equalsIgnoreCase(categoryId)) {
                                            selectItem(FragmentKeys.kCategoryDetail, categories.get(x));
                                        break;
                                    }
                                }
                            }
                            else if(categoryId!=null && subcategoryId != null){
                                // The break below leaves only the subcategory loop, so the outer
                                // loop keeps scanning later categories. If the category matches
                                // but no subcategory does, nothing opens.
                                for (int x = 0; x < categories.size(); x++) {
                                    if (categories.get(x).getId().equalsIgnoreCase(categoryId)){
                                        for(int y = 0;y<categories.get(x).getSubCategories().size();y++){
                                            if(categories.get(x).getSubCategories().get(y).getId().equalsIgnoreCase(subcategoryId)) {
                                                // The matched subcategory is stored on the category
                                                // before the detail screen is created, so the detail
                                                // screen can read it.
                                                categories.get(x).setOpenSubcategoryPush(categories.get(x).getSubCategories().get(y));
                                                selectItem(FragmentKeys.kCategoryDetail, categories.get(x));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    };
				}
				
				@Override
				public void errorReceived(JalvetixAppException exception) {
					
					onCategoriesLoaded(mustReloadDeals);
					dialog.amaga();
				}
			};
		// Runs the DIRECTORIO request with the current store id as its only parameter.
		new JalvetixObjectsAsyncTask(listener, JalvetixObjectsAsyncTask.DIRECTORIO, HomeActivity.this)
		.execute(JalvetixConfig.getInstance().getCurrentStore(this).getStoreId());
	} 

	/**
	 * Starts a background login when both the email and the password are stored in the private
	 * "JalvetixPreferences" file and no user is loaded yet.
	 */
	private void checkAutoLogin() {
		
		SharedPreferences sp = getSharedPreferences("JalvetixPreferences", MODE_PRIVATE);
		String mail = sp.getString("email", "");
		String pass = sp.getString("password", "");
		if (!mail.equals("") && !pass.equals("") && JalvetixConfig.getInstance().getUser()==null) {
			
			new getLogin().execute(mail,pass);			
		}		
	}
	
	/**
	 * Rebuilds the whole side menu: labels, the logged-in or guest account section, click
	 * handlers, the dynamic options and the category list. It is called again after login, logout
	 * prompts, resume and returning home, so each call must set every handler again.
	 */
	public void configMenuLateral(){

		RobotoTextView micuentaheader = (RobotoTextView)findViewById(R.id.titleheader1);
		micuentaheader.setText(getString(R.string.menu_headerAccount));
		RobotoTextView texaccede = (RobotoTextView)findViewById(R.id.texaccede);
		texaccede.setText(getString(R.string.login_title));
		RobotoTextView txcrea = (RobotoTextView)findViewById(R.id.txcreacuenta);
		txcrea.setText(getString(R.string.menu_labelExpress));
		RobotoTextView txnotificaciones = (RobotoTextView)findViewById(R.id.txnotificaciones);
		txnotificaciones.setText(getString(R.string.notifications_title));
		RobotoTextView texteinvita = (RobotoTextView)findViewById(R.id.texteinvita);
		texteinvita.setText(getString(R.string.menu_labelInvite));
		RobotoTextView agenda = (RobotoTextView)findViewById(R.id.agendatext);
		agenda.setText(getString(R.string.menu_labelContacts));
		RobotoTextView ayudatitle = (RobotoTextView)findViewById(R.id.ayudatitle);
		ayudatitle.setText(getString(R.string.menu_headerHelp));
		RobotoTextView txcomofunciona = (RobotoTextView)findViewById(R.id.txcomofunciona);
		txcomofunciona.setText(getString(R.string.menu_labelHowWorks));
		RobotoTextView txfaq = (RobotoTextView)findViewById(R.id.txfaqs);
		txfaq.setText(getString(R.string.menu_labelFAQ));
		RobotoTextView txcontacto = (RobotoTextView)findViewById(R.id.txcontacto);
		txcontacto.setText(getString(R.string.menu_labelContact));
		RobotoTextView micuentanologuedtitle = (RobotoTextView)findViewById(R.id.texusername);
		micuentanologuedtitle.setText(getString(R.string.menu_headerAccount));
		// A logged-in user's name is added after the menu_labelUserName text, followed by "!".
		if(JalvetixConfig.getInstance().getUser()!=null) micuentanologuedtitle.setText(getString(R.string.menu_labelUserName)+" "+JalvetixConfig.getInstance().getUser().getName()+"!");
		RobotoTextView chequesdescuento = (RobotoTextView)findViewById(R.id.chequesdescuento);
		chequesdescuento.setText(getString(R.string.menu_labelChecks));
		RobotoTextView miscupones = (RobotoTextView)findViewById(R.id.miscuponestx);
		miscupones.setText(getString(R.string.coupons_title));
		
		micuentaLayout = (LinearLayout)findViewById(R.id.micuentalayout);
		micuentaloguedLayout = (LinearLayout)findViewById(R.id.micuentaloguedlayout);


		View currentView;
		// Exactly one of the two account sections is visible. currentView records which one, so
		// later lookups can target that section.
		if(JalvetixConfig.getInstance().getUser()==null){
			micuentaLayout.setVisibility(View.VISIBLE);
			micuentaloguedLayout.setVisibility(View.GONE);
			currentView = micuentaLayout;
		}else{
			micuentaLayout.setVisibility(View.GONE);
			micuentaloguedLayout.setVisibility(View.VISIBLE);
			currentView = micuentaloguedLayout;
		}
		
		RelativeLayout identificateLayout = (RelativeLayout)findViewById(R.id.identificatelayout);
		RelativeLayout registrolayout = (RelativeLayout)findViewById(R.id.registrolayout);
		LinearLayout comofuncionalayout = (LinearLayout)findViewById(R.id.comofuncionalayout);
		LinearLayout faqsLayout = (LinearLayout)findViewById(R.id.faqslayout);
		RelativeLayout seleccionatuciudad;
		// The city selector has a different view id in each account section, so the id matches the
		// section shown.
		if(JalvetixConfig.getInstance().getUser()==null) seleccionatuciudad = (RelativeLayout)findViewById(R.id.seleccionatuciudadlayout); else seleccionatuciudad = (RelativeLayout)findViewById(R.id.seleccionatuciudadloguedlayout);
		RelativeLayout notificaciones = (RelativeLayout)findViewById(R.id.notificacionesMenuLayout);

        RelativeLayout miscuponesLayout = (RelativeLayout)findViewById(R.id.miscupones);
        RelativeLayout cheques = (RelativeLayout)findViewById(R.id.chequesregalo);


		
		RelativeLayout facebooklayout = (RelativeLayout)findViewById(R.id.facebooklayout);
		RelativeLayout agendalayout = (RelativeLayout)findViewById(R.id.agendalayout);
		try{
			// An exception while reading the Facebook flag is logged, and the Facebook row keeps
			// its current visibility.
			if(JalvetixConfig.getInstance().isTincfacebook()) {
				facebooklayout.setVisibility(View.VISIBLE);
				
				
			}else{facebooklayout.setVisibility(View.GONE);}
		}
		catch(Exception e){
			LogGrp.printStackTrace(e);
		}
		LinearLayout whatsappcontainer = (LinearLayout)findViewById(R.id.whatsappshare);
		RelativeLayout whatsapplayout = (RelativeLayout)findViewById(R.id.whatsapplayout);
		
		LinearLayout contactolayout = (LinearLayout)findViewById(R.id.contactolayout);
		RelativeLayout close = (RelativeLayout)findViewById(R.id.usernamelayout);
		
		contactolayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_help_contact");
				comparteMail();
				
				
			}
		});
		
		faqsLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_help_faqs");
				Intent intent = new Intent(HomeActivity.this, FaqsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				
			}
		});
		
		comofuncionalayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_help_comofunciona");
				Intent intent = new Intent(HomeActivity.this, ComoFuncionaActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				
			}
		});
		
		// The username row starts logout, which asks for confirmation first through showAlert.
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_account_logout");
				
				showAlert(HomeActivity.this, getResources().getString(R.string.alert_exit));
			}
		});
		
		
		
		// Invitations need a logged-in user; without one an error is shown instead. Facebook opens
		// the friend picker with index 1, and the contact agenda opens it with index 0.
		facebooklayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_invita_facebook");
				if(JalvetixConfig.getInstance().getUser() == null) JalvetixConfig.getInstance().showError(HomeActivity.this, getResources().getString(R.string.menu_labelContactsAlertbody));
				else{
					Intent intent = new Intent(HomeActivity.this, SeleccionaunamigoActivity.class);
					intent.putExtra("index", 1);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				}
				
			}
		});
		
					agendalayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					
						JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_invita_agenda");
						if(JalvetixConfig.getInstance().getUser() == null) JalvetixConfig.getInstance().showError(HomeActivity.this, getResources().getString(R.string.menu_labelContactsAlertbody));
						else{
							Intent intent = new Intent(HomeActivity.this, SeleccionaunamigoActivity.class);
							intent.putExtra("index", 0);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
						}
						
					}
				});
			
		
		
		// The check runs again here instead of reading the hasWhatsApp field.
		if(!checkWhatsappInstalled()){
			
			whatsappcontainer.setVisibility(View.GONE);
			
		}
		
		
		
		whatsapplayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_invita_whatsapp");
				
				// With a logged-in user, the invite link is fetched in the background and then
				// shared through shareWhatsapp.
				if(JalvetixConfig.getInstance().getUser() == null) JalvetixConfig.getInstance().showError(HomeActivity.this, getResources().getString(R.string.menu_labelContactsAlertbody));
				else{					
					new getUserLink().execute();					
				}
				
			}
		});
		
		miscuponesLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_account_miscupones");
				// The drawer close is requested first and the new screen loads 150 ms later; the
				// other drawer items below use the same pattern.
				mDrawerLayout.closeDrawer(menuLayout);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						selectItem(FragmentKeys.kMisCupones);										
						
					}
				}, 150);	
				
			}
		});
		
		cheques.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_account_cheques");
				Intent intent = new Intent(HomeActivity.this, ChequesActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				
			}
		});
		
		
		
		identificateLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_account_login");
				mDrawerLayout.closeDrawer(menuLayout);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						selectItem(FragmentKeys.kLogin);										
						
					}
				}, 150);					
			}
		});

        notificaciones.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_config_notificaciones");
                Intent intent = new Intent(HomeActivity.this, NotificacionesActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
            }
        });
		
		registrolayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_account_registro");
				mDrawerLayout.closeDrawer(menuLayout);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						selectItem(FragmentKeys.kRegister);										
						
					}
				}, 150);	
				
			}
		});
		
		// The label is selectStore_title plus a space and the current store's segment label.
		RobotoTextView city = (RobotoTextView)seleccionatuciudad.findViewById(R.id.txmodificatuciudad);
		city.setText(getString(R.string.selectStore_title)+" "+JalvetixConfig.getInstance().getCurrentStore(this).getSegmentLabel());
		seleccionatuciudad.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "menu_config_ciudad");
				mDrawerLayout.closeDrawer(menuLayout);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						selectItem(FragmentKeys.kCiudades);
						
					}
				}, 150);	
			}
		});
		
		// Dynamic options are rebuilt every time, and category rows only when the category list is
		// non-empty.
		configOptionsMenu();
		
		if(JalvetixConfig.getInstance().getCategorias()!=null&&JalvetixConfig.getInstance().getCategorias().size()>0)configCategoriesMenu();
		
		
		RelativeLayout inicioLayout = (RelativeLayout)findViewById(R.id.iniciolayout);
		inicioLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				JalvetixConfig.getInstance().trackEvent(HomeActivity.this, null, "home_"+JalvetixConfig.getInstance().getCurrentStore(HomeActivity.this).getSegmentLabel());	
				selectItem(FragmentKeys.kInicio);
				
			}
		});
		
		// Searched inside the visible account section, so the handler goes on that section's copy
		// of the customer-care row.
		RelativeLayout contactoLayout = (RelativeLayout)currentView.findViewById(R.id.atencionclientelayout);
		contactoLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				comparteMail();
				
			}
		});
		
		
	}

	/**
	 * Clears the category container and adds one inflated row per stored category.
	 */
	private void configCategoriesMenu(){
		
		LinearLayout categoriesLayout = (LinearLayout) findViewById(R.id.menuCategoriesLayout);

		categoriesLayout.removeAllViews();
		
		for (Category category : JalvetixConfig.getInstance().getCategorias()) {
			
			RelativeLayout catLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.menu_categoria_layout, null);
			RobotoTextView catName = (RobotoTextView)catLayout.findViewById(R.id.menuCategoryName);
			catName.setText(category.getName());
			// The row's tag holds its Category, and the click handler reads the tag instead of the
			// loop variable.
			catLayout.setTag(category);
			catLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					mDrawerLayout.closeDrawer(menuLayout);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {

								selectItem(FragmentKeys.kCategoryDetail, (Category)view.getTag());											
							
						}
					}, 150);
					
				}
			});
			categoriesLayout.addView(catLayout);
		}
		
	}
	
	/**
	 * Rebuilds the dynamic option rows from WSManager's menu options; the application context must
	 * be a JalvetixApplication for the cast to work.
	 */
	public void configOptionsMenu(){
		
		LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.menuDinamicLayout);

		optionsLayout.removeAllViews();
        LogGrp.d("Borro menuOptions");
        ArrayList<SpecialSelection> menuOptions = WSManager.getInstance().getMenuDinamicOptions((JalvetixApplication) this.getApplicationContext());
		for (final SpecialSelection menuOption : menuOptions) {
			
			RelativeLayout catLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.menu_categoria_layout, null);
			RobotoTextView catName = (RobotoTextView)catLayout.findViewById(R.id.menuCategoryName);
			catName.setText(menuOption.getName());
			catLayout.setTag(menuOption);
			catLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					mDrawerLayout.closeDrawer(menuLayout);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {

                            // Only kUrl actions are handled; other action types close the drawer
                            // and do nothing else.
                            switch (menuOption.getActionType()) {

                                case kUrl:
                                    Intent intent = new Intent(HomeActivity.this, MenuOptionWebViewActivity.class);
                                    // Every "url:" substring is removed, so the action "url:abc"
                                    // opens "abc" in the web view activity.
                                    intent.putExtra("EXTRA_URL", menuOption.getAction().replace("url:", ""));
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                                    break;
                            }

						}
					}, 150);
					
				}
			});
            optionsLayout.addView(catLayout);
            LogGrp.d("A\u00f1ado menuOption "+menuOption.getName());
		}
		
	}
	
	/**
	 * Logout confirmation. The dialog can't be cancelled by back or an outside tap, so the user
	 * must choose a button; cancel only dismisses it.
	 */
	public void showAlert(Context ctx, String message) {
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

		dialog.setMessage(message);

		dialog.setCancelable(false);

		dialog.setPositiveButton(ctx.getResources().getString(R.string.alerta_aceptar), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
					int which) {
				
				// Only the account sections are switched here; the rest of the menu is not
				// rebuilt.
				micuentaLayout.setVisibility(View.VISIBLE);
				micuentaloguedLayout.setVisibility(View.GONE);
				
				// Logout clears the user, saves empty credentials so auto-login stops, and
				// replaces the promo code file with an empty list.
				JalvetixConfig.getInstance().setUser(null);
                JalvetixConfig.getInstance().saveLogin("", "",HomeActivity.this);
                try {
                    saveValesFile(new ArrayList<PromoCode>());
                } catch (Exception eio) {
                    eio.printStackTrace();
                }
				// The stored googleAID is passed, or "" if none is saved.
				JalvetixConfig.getInstance().onUserSignIn(HomeActivity.this, getSharedPreferences("JalvetixPreferences", MODE_PRIVATE).getString("googleAID", ""));
				dialog.dismiss();
			}
		});

        dialog.setNegativeButton(ctx.getResources().getString(R.string.alerta_cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

		AlertDialog alert = dialog.create();
		alert.show();

	}

	
	/**
	 * Lists activities that accept a plain-text ACTION_SEND. The method returns true as soon as
	 * one activity class name contains lowercase "whatsapp", e.g. a name ending in
	 * ".whatsapp.ContactPicker".
	 */
	private boolean checkWhatsappInstalled() {
	    boolean found = false;

	    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");

	    final PackageManager packageManager = getPackageManager();
	    List<ResolveInfo> activityList = packageManager.queryIntentActivities(shareIntent, 0);

	    for (final ResolveInfo app : activityList) {
	        final ActivityInfo ai = app.activityInfo;
	        if (ai.name.contains("whatsapp")) {
	            found = true;
	            break;
	        }
	    }

	    return found;
	}
	/**
	 * Each call replaces the whole file with the given list. Returns false if the file could not
	 * be opened or written.
	 */
	public boolean saveValesFile(ArrayList<PromoCode> cheques){
        boolean saved = false;
        try {
           
            FileOutputStream fStream = openFileOutput("promocodes.bin",MODE_PRIVATE);
            ObjectOutputStream oStream = new ObjectOutputStream(fStream);
            oStream.writeObject(cheques);
            oStream.flush();
            oStream.close();  
            saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return saved;
        
    }
	
	/**
	 * Background auto-login started by checkAutoLogin with params[0] as the email and params[1] as
	 * the password; it counts as one pending load.
	 */
	class getLogin extends AsyncTask<String, Void, User> {

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			onLoadingData();
			
		}

		@Override
		protected User doInBackground(String... params) {
			
			LogGrp.d("hago autologin");
			
			try {
				// Network, API and JSON failures are printed and return null, so the login fails
				// without any message to the user.
				return WSManager.getInstance().loginUser(params[0], params[1], HomeActivity.this);	
					
			}  catch (NetworkException e) {
				
				e.printStackTrace();
				
			} catch (GrpApiException e) {

				e.printStackTrace();
				
			} catch (JSONException e) {

				e.printStackTrace();
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(User res) {
			
			// The pending count is released before the result is checked, so a failed login still
			// lets the dialog close.
			onDataLoaded();
			
			// On success the user is stored and the menu is rebuilt into its logged-in form. An
			// exception from these steps is logged and does not crash.
			if(res!=null){
				try{
				JalvetixConfig.getInstance().setUser(res);					
				configMenuLateral();					
				JalvetixConfig.getInstance().trackUser(HomeActivity.this);
				}
				catch(Exception e){
					LogGrp.printStackTrace(e);
				}
				try {
					JalvetixConfig.getInstance().getUser();
				} catch (Exception e) {				
					e.printStackTrace();
				}				
			}				
		}
	}

	/**
	 * Sends the newshare text, a blank line and the link straight to WhatsApp's contact picker.
	 * startActivity throws ActivityNotFoundException if that component is missing.
	 */
	public void shareWhatsapp(String link){

        String mailBody = getString(R.string.newshare) + "\n\n" + link;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TEXT, mailBody);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The explicit class name makes the intent go only to that WhatsApp component, and no
        // chooser is shown.
        intent.setClassName("com.whatsapp","com.whatsapp.ContactPicker");

        startActivity(intent);

    }

    /**
     * Closes the drawer and shows the contact screen 150 ms later.
     */
    public void comparteMail() {

		mDrawerLayout.closeDrawer(menuLayout);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				selectItem(FragmentKeys.kContacto);
				
				
			}
		}, 150);
		
	}
    /**
     * Fetches the invite link with its own progress dialog. On failure it shows a network error
     * whose button starts a fresh task.
     */
    private class getUserLink extends AsyncTask<Void, Void, String>{

        MyProgressDialog dialog;

        protected void onPreExecute(){

            dialog = new MyProgressDialog(HomeActivity.this);
            dialog.show(HomeActivity.this, "","");
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // JSON and API errors return null, which onPostExecute treats as a network
                // failure.
                return WSManager.getInstance().getLinkMGM(HomeActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (GrpApiException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            dialog.amaga();
            if(res!=null){
                shareWhatsapp(res);
            }else{
                JalvetixConfig.getInstance().showNetworkError(HomeActivity.this,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A new task instance is needed for each retry, because an AsyncTask can
                        // run only once.
                        new getUserLink().execute();

                    }
                });
            }
        }

    }

    /**
     * Other code registers for category updates through this list; calling the method creates the
     * list on first use.
     */
    public ArrayList<CategoriesListener> getCategoriesListeners(){
		
		
		if(categoriesListeners == null) categoriesListeners = new ArrayList<CategoriesListener>();
		return categoriesListeners;
		
	}
	
	/**
	 * Tells every registered listener. One listener's exception is logged and does not stop the
	 * others.
	 */
	private void onCategoriesLoaded(boolean mustReloadDeals) {
		
		if(categoriesListeners!=null){
			
			for(CategoriesListener cl : categoriesListeners) {
				try {
					cl.onCategoriesLoaded(mustReloadDeals);
				} catch (Exception e) {
					LogGrp.printStackTrace(e);
				}
			}			
			// This onDataLoaded balances the onLoadingData in loadCategories. It runs only inside
			// the null check, so only once getCategoriesListeners has been called at least once.
			onDataLoaded();
		}
	}
	
	/**
	 * Asks WSManager for the device IP on a background thread and only logs it; the task returns
	 * null.
	 */
	private class getIpAsync extends AsyncTask<Void, Void, String>{
		
		@Override
		protected String doInBackground(Void... params) {
			
			LogBZ.d("IP Address: " + WSManager.getInstance().getIPAddress(HomeActivity.this));
			return null;
		}
		
	}

	/**
	 * The dialog is shown only for the load that starts from idle. With auto-login and categories
	 * loading, the counter goes 0 to -1 (dialog shown) and then to -2.
	 */
	public void onLoadingData(){
		
		if(dataLoaded == 0) showProgressDialog();
		dataLoaded--;
		
	}
	
	/**
	 * Each finished load adds one. Reaching 0 hides the dialog and calls startEmma, so eMMa starts
	 * again every time the pending loads run out.
	 */
	public void onDataLoaded(){
		
		dataLoaded++;
		if(dataLoaded == 0){
			
			dismissProgressDialog();
            startEmma();
		}
		
	}
	/**
	 * Checks the promo code in params[0] with its own dialog. A valid result is added to the list
	 * stored in the promo code file.
	 */
	private class CheckPromo extends AsyncTask<String, Object, PromoCode> {

        MyProgressDialog dialog;

        protected void onPreExecute(){
            super.onPreExecute();

            dialog = new MyProgressDialog(HomeActivity.this);
            dialog.mostra();
        }

        @Override
        protected PromoCode doInBackground(String... params) {
            PromoCode code;

            try {
                // Any exception from the check becomes a null result, and nothing is saved.
                code = WSManager.getInstance().checkPromoCode(params[0], HomeActivity.this);

            } catch (Exception eio) {
                eio.printStackTrace();
                code = null;
            }

            return code;
        }

        @Override
        protected void onPostExecute(PromoCode result) {

            try{
                dialog.amaga();
            }catch (Exception eio){
                LogGrp.printStackTrace(eio);
            }


            if (result != null) {
                if (result != null) {
                    ArrayList<PromoCode> ChequesNoActivados = new ArrayList<PromoCode>();
                    try {
                        // Read-modify-write: if loading fails, the list stays empty, and saving it
                        // with the new code replaces the earlier contents of the file.
                        ChequesNoActivados = loadValesFile();
                    } catch (Exception eio) {
                        LogGrp.printStackTrace(eio);
                    }
                    ChequesNoActivados.add(result);
                    saveValesFile(ChequesNoActivados);
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Fetches the deal for a push tag: params[0] is the deal id, also used to find a cached deal
     * in DealsList, and params[1] is the sku.
     */
    private class getDealInfoBySKu extends AsyncTask<String, Object, Object> {

        MyProgressDialog dialog;

        protected void onPreExecute(){
            super.onPreExecute();

            dialog = new MyProgressDialog(HomeActivity.this);
            dialog.mostra();
        }

        @Override
        protected Object doInBackground(String... params) {



            Deal localDeal = DealsList.getInstance().getDealById(params[0]);
            try {
                // The argument order is sku, then id, then the cached deal, which may be null.
                return WSManager.getInstance().getDealInfobySku(params[1], params[0], localDeal, HomeActivity.this);
            } catch (NetworkException e) {
                e.printStackTrace();
            } catch (GrpApiException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On failure a plain Object is returned instead of null; onPostExecute opens nothing
            // for it because it is not a Deal.
            return new Object();
        }
        @Override
        protected void onPostExecute(Object result) {

            try{
                dialog.amaga();
            }catch (Exception eio){
                LogGrp.printStackTrace(eio);
            }

            // Only a Deal opens the detail screen, which gets the deal's product id and the
            // onlydeal flag set to true.
            if (result != null && result instanceof Deal) {

                Deal res = (Deal) result;
                Intent intento = new Intent(HomeActivity.this, DetalleDealActivity.class);
                intento.putExtra("onlydeal", true);
                intento.putExtra("selectedDeal", res.getProductId());

                startActivity(intento);

            }
            super.onPostExecute(result);
        }
    }
}
