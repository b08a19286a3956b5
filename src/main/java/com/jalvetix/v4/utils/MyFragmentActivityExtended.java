/*
 * Base activity that, on each resume, requests a location when the shared JalvetixConfig holds
 * none, activates Facebook app-event logging, logs the SHA digest of every signing certificate of
 * the package in Base64 and registers itself as JalvetixConfig.currentActivity. Location comes
 * through an anonymous LocationListener handed to a Localizator: each fix is stored in
 * JalvetixConfig and then the location-changed and provider-changed callbacks are fired. onStart
 * and onStop forward to eMMa, and onStop and onDestroy drop the Localizator reference.
 */
package com.jalvetix.v4.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;

import com.emma.android.eMMa;
import com.facebook.AppEventsLogger;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * FragmentActivity that requests a location when none is known yet and logs the app's key hash on resume.
 */
public class MyFragmentActivityExtended extends FragmentActivity {

	boolean isoutside=false;
	MyProgressDialog progressDialog;
	long timeMillis=0;

	
	@Override
	public void onResume(){
			// A location is requested only while none is stored, so once any fix has arrived later
			// resumes skip this step.
			if (JalvetixConfig.getInstance().getLocation()==null){
				getLocation();
			}
			AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));	
			try {
			    // Exceptions from the Facebook-installed check are swallowed so the rest of
			    // onResume still runs.
			    JalvetixConfig.getInstance().isFacebookInstalled(this);
			} catch (Exception e) {}
			try {
				// KEY HASH
				
			    PackageInfo info = getPackageManager().getPackageInfo(
			            "com.jalvetix.jalvetix", 
			            PackageManager.GET_SIGNATURES);
			    // One log line per signing certificate; the "SHA" digest is SHA-1, 20 bytes, which
			    // Base64.DEFAULT renders as 28 characters plus a trailing newline.
			    for (Signature signature : info.signatures) {
			        MessageDigest md = MessageDigest.getInstance("SHA");
			        md.update(signature.toByteArray());
			        Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			    }
			} catch (PackageManager.NameNotFoundException e) {

			} catch (NoSuchAlgorithmException e) {

			}
			// isoutside is cleared to false on every resume.
			isoutside=false;
			// The last instance to resume overwrites this shared reference.
			JalvetixConfig.currentActivity=this;
			
			super.onResume();
	}
	
    @Override
    public void onPause(){
    	super.onPause();
    }
    
	/**
	 * Returns true only when the top activity of the most recent task belongs to another package;
	 * an empty task list or the app's own package gives false.
	 */
	public static boolean isApplicationSentToBackground(final Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        if (!topActivity.getPackageName().equals(context.getPackageName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	Localizator localizator;
	
	private void getLocation(){

		LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// A Localizator is created only when the GPS or network provider is enabled; with both off
		// the method does nothing.
		if(!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))){
		} else {

			LogGrp.e("No tinc localitzaci\u00f3, intento refrescar ");
			localizator = new Localizator(this);
		    try { 
			localizator.localizate(new LocationListener(){

				@Override
				public void onLocationChanged(Location location) {
					// The fix is stored before the callbacks fire so that they read the new
					// location.
					JalvetixConfig.getInstance().setLocation(location);
					if (JalvetixConfig.getInstance().getLocationChanged()!=null){
						try {
							// Any exception from either callback is caught and printed, so a
							// failing callback does not escape onLocationChanged.
							JalvetixConfig.getInstance().getLocationChanged().onChanged();
							JalvetixConfig.getInstance().getProviderChanged().onChanged();
						}catch (Exception eio) {
							eio.printStackTrace();						
						}
						LogGrp.e("");
					} else {
						LogGrp.e("error actualizando distancia, getlocationChanged es null");												
					}
					
				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
					
				}

				@Override
				public void onProviderDisabled(String provider) {
					// When a provider is switched off this listener unregisters itself from the
					// LocationManager and gets no further fixes.
					locationManager.removeUpdates(this);
				}});
		    } catch(Exception eio){
		    	LogGrp.printStackTrace(eio);
		    } 
		}

	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        LogGrp.d("LOGCONTROL ondestroy");
        localizator = null;
    }


	    @Override
	    protected void onStart() {
	        super.onStart();
	        LogGrp.d("LOGCONTROL onstart");
	        eMMa.onStart(this);
	    }
	    @Override
	    public void onStop() {
	    	// Releases the Localizator; a new one is created only when a later resume finds no
	    	// stored location.
	    	localizator = null;
	    	LogGrp.d("LOGCONTROL onstop");
	        super.onStop();
	        eMMa.onStop(this);
	    }
	    	  

}
