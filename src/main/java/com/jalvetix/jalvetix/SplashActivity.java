/*
 * Runs the splash screen: it prepares the shared configuration, waits for a location fix or a
 * location failure, fetches the store list from the web service, and then sends the user to
 * HomeActivity, to a dialog of nearby stores, or to CiudadesActivity for the full list. Location
 * callbacks and provider checks all lead to doAutoLogin. Its guard lets that path start
 * getStoresAsync only once. getStoresAsync then calls operarCiudades on the UI thread, and
 * operarCiudades chooses the route. Shared state lives in the JalvetixConfig singleton (store
 * arrays, current store, location, country) and in boolean flags here that keep dialogs and
 * navigation from repeating.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.emma.android.eMMa;
import com.jalvetix.v4.adapters.SeleccionaCiudadAdapter;
import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.model.User;
import com.jalvetix.v4.utils.CiudadComparatorByLocation;
import com.jalvetix.v4.utils.Localizator;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoCheckBox;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;

public class SplashActivity extends Activity {

	private String storeId;

	/**
	 * Set when the country-switch path runs. It blocks a second switch, and it stops
	 * operarCiudades and escogerCiudad from restoring or adding the saved store.
	 */
	boolean oneCountryAlert = false;
	/**
	 * Set by onLocationChanged and onStatusChanged, and read only in onProviderDisabled.
	 */
	boolean locationchanaged = false;
	boolean didAutoLogin = false;
	boolean saltarCurrentStore = false;
	boolean ciudadesAbiertas = false;
	/**
	 * Upper bound on Store.getDistance for a store to count as near. For example, a distance of 7
	 * is included and 12 is not.
	 */
	Integer DISTANCEOFFSET = 10;
	private SharedPreferences sp;
	LocationManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The configuration singleton is filled, bound to this activity and given its context
		// before any location or web call reads it.
		JalvetixConfig.getInstance().fillHashMap();
	
		JalvetixConfig.currentActivity = this;
		// Madrid and Roma are field-initialised Location objects, so they already exist here when
		// their coordinates are set.
		Roma.setLatitude(41.895623);
		Roma.setLongitude(12.482269);
		Madrid.setLatitude(40.41694);
		Madrid.setLongitude(-3.70081);

		JalvetixConfig.getInstance().setContext(this);

		try {
			JalvetixConfig.getInstance().loadProperties(this);
		} catch (IOException e) {
			LogGrp.printStackTrace(e);
		}

		Typeface roboto = Typeface.createFromAsset(getAssets(),
				"Roboto-Regular.ttf");
		Typeface robotoBold = Typeface.createFromAsset(getAssets(),
				"Roboto-Bold.ttf");
		JalvetixConfig.getInstance().setRoboto(roboto);
		JalvetixConfig.getInstance().setRobotoBold(robotoBold);

		JalvetixConfig.getInstance().fullScreen(this);

		// Without a saved value, storeId falls back to "2".
		sp = getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		// This id is later passed to getStoreById once the stores arrive.
		storeId = sp.getString("storeId", "2");

		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
			
		Localizator localizator = new Localizator(this);
		try {
			// The listener below drives the first store fetch when a fix arrives or a provider is
			// disabled.
			localizator.localizate(new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					JalvetixConfig.getInstance().setLocation(location);

					JalvetixApplication.pushToTagManager(SplashActivity.this,
							"gpsLocation",
							location.getLatitude() + " "
									+ location.getLongitude());

					try {

						if (JalvetixConfig.getInstance()
								.getUtilizarLocalizacionAutomatica()) {
							// calcularPais returns "es" for any location, so this compares "es"
							// with the saved country.
							if (!calcularPais(location)
									.equalsIgnoreCase(
											JalvetixConfig.getInstance()
													.loadSavedCountry(
															SplashActivity.this))) {

								// "novalue" is the marker for no saved country. The located
								// country is stored and the flow continues without asking.
								if (JalvetixConfig.getInstance()
										.loadSavedCountry(SplashActivity.this)
										.equalsIgnoreCase("novalue")) {

									JalvetixConfig.getInstance()
											.setWebSiteIdString(
													calcularPais(location),
													SplashActivity.this);
									JalvetixConfig.getInstance().saveCountry(
											calcularPais(location),
											SplashActivity.this);
									doAutoLogin();
								} else {

									// Only the first fix with a differing country triggers the
									// switch. Later fixes fall through to the flag update.
									if (!oneCountryAlert) {
										oneCountryAlert = true;
										showCountryAlert(
												SplashActivity.this,
												getResources()
														.getString(
																R.string.selectcountry_changealert),
												location);
									}
								}

							} else {
								doAutoLogin();

							}
						} else {
							// With automatic location off, the saved country is normalised: any
							// value other than "es", including "novalue", is saved as "it".
							if (JalvetixConfig.getInstance()
									.loadSavedCountry(SplashActivity.this)
									.equalsIgnoreCase("es")) {
								JalvetixConfig.getInstance().saveCountry("es",
										SplashActivity.this);
							} else {
								JalvetixConfig.getInstance().saveCountry("it",
										SplashActivity.this);
							}

							doAutoLogin();

						}

					} catch (JalvetixAppException e) {
						LogGrp.printStackTrace(e);
					}

					// Set after routing, so onProviderDisabled can tell a fix has already been
					// handled.
					locationchanaged = true;
				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
					locationchanaged = true;
				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onProviderDisabled(String provider) {

					// Both branches reach doAutoLogin unless a fix already ran it, and
					// doAutoLogin's own guard stops a second fetch in any case.
					if (!locationchanaged) {
						doAutoLogin();
					}else{
						
						if (!didAutoLogin) {
							doAutoLogin();
						}
					}
					
				}
			});
		} catch (JalvetixAppException e1) {
			// If localization cannot start, stores are fetched without a location.
			doAutoLogin();
		}

		// With both providers off, no fix may ever arrive, so stores are fetched now. If
		// onProviderDisabled also fires, doAutoLogin ignores the repeat.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			doAutoLogin();
		}

			

		try {
			initTF();
		} catch (Exception eio) {
			LogGrp.printStackTrace(eio);
		}

		// The web service manager takes its density folder from the current screen.
		WSManager.getInstance().typeFolder = JalvetixConfig.getInstance()
				.getTypeDensityScreen(this);

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	public void initTF() {

	}

	/**
	 * Despite its name, this shows no dialog. It saves the located country and web site id, sets
	 * saltarCurrentStore, clears the user and refetches stores for the new country.
	 */
	public void showCountryAlert(Context ctx, String msg, final Location loc) {

		saltarCurrentStore = true;
		JalvetixConfig.getInstance().saveCountry(calcularPais(loc), this);
		JalvetixConfig.getInstance().setWebSiteIdString(calcularPais(loc),
				this);
		new getStoresAsync().execute();
		JalvetixConfig.getInstance().setUser(null);

	}

	/**
	 * Returns "es" whatever location is passed.
	 */
	private String calcularPais(Location myLocation) {
		String pais = "es";

		return pais;
	}

	Location Madrid = new Location("Madrid");
	Location Roma = new Location("Roma");
	boolean oneautologin = true;

	/**
	 * didAutoLogin is set on every call, but only the first call, while oneautologin is true,
	 * starts getStoresAsync. Empty or present saved credentials lead to the same fetch.
	 */
	public void doAutoLogin() {

		didAutoLogin = true;

		if (oneautologin) {

			justOnce = true;

			String mail = sp.getString("email", "");
			String pass = sp.getString("password", "");

			if (mail.equals("") || pass.equals("")) {

				new getStoresAsync().execute();

			} else {

				new getStoresAsync().execute();

			}
			oneautologin = false;
		}

	}

	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * Rebuilds the near-store list from the full list and sorts it with
	 * CiudadComparatorByLocation, then picks a route from three things: automatic location with a
	 * fix, first run, and how many stores are near.
	 */
	public void operarCiudades() {
		JalvetixConfig.getInstance().setArrayNearStores(new ArrayList<Store>());
		for (int i = 0; i < JalvetixConfig.getInstance().getArrayStores()
				.size(); i++) {

			// A distance of 9999 is excluded separately, so it stays out even if DISTANCEOFFSET is
			// raised above it.
			if (JalvetixConfig.getInstance().getArrayStores().get(i)
					.getDistance() <= DISTANCEOFFSET
					&& JalvetixConfig.getInstance().getArrayStores().get(i)
							.getDistance() != 9999) {
				JalvetixConfig.getInstance().getArrayNearStores()
						.add(JalvetixConfig.getInstance().getArrayStores()
								.get(i));
			}
		}
		Collections.sort(JalvetixConfig.getInstance().getArrayNearStores(),
				new CiudadComparatorByLocation());

		final ArrayList<Store> nearStores = JalvetixConfig.getInstance()
				.getArrayNearStores();

		try {
			// Without automatic location or a fix, a first run opens the full city list and later
			// runs restore the saved store.
			if (!JalvetixConfig.getInstance()
					.getUtilizarLocalizacionAutomatica()
					|| JalvetixConfig.getInstance().getLocation() == null) {

				if (JalvetixConfig.getInstance().isFirstTime(
						this.getApplicationContext())) {

					abrirCiudades("todas");
					return;

				} else {

					JalvetixConfig
							.getInstance()
							.setCurrentStore(
									JalvetixConfig.getInstance().getSavedStore(
											this));

					initMainApp();
				}
			} else {
				if (nearStores.size() == 0) {

					if (JalvetixConfig.getInstance().isFirstTime(
							this.getApplicationContext())) {

						abrirCiudades("todas");
						return;

					} else {

						// After a country switch, the saved store is not restored. Control falls
						// through to the saltarCurrentStore check, which opens the full list.
						if (!oneCountryAlert) {

							JalvetixConfig
									.getInstance()
									.setCurrentStore(
											JalvetixConfig.getInstance()
													.getSavedStore(this));

							initMainApp();
						}

					}

				} else if (nearStores.size() == 1) {
					// With a single near store, the app opens directly only if that store equals
					// the saved one. Otherwise the user is asked.
					if (nearStores.get(0).equals(
							JalvetixConfig.getInstance().getSavedStore(this))) {

						JalvetixConfig
								.getInstance()
								.setCurrentStore(
										JalvetixConfig.getInstance()
												.getSavedStore(this));

						initMainApp();
						return;
					} else {
						escogerCiudad(nearStores);
						return;

					}

				} else if (nearStores.size() > 1) {
					// With several near stores, a first run takes the first store after sorting.
					// Later runs compare its id with the saved store's id. For example, with near
					// [A, B] and saved B, A differs, so the choice dialog opens.
					if (JalvetixConfig.getInstance().isFirstTime(
							this.getApplicationContext())) {

						JalvetixConfig.getInstance().setCurrentStore(
								nearStores.get(0));
						initMainApp();
						return;

					} else {
						if (JalvetixConfig.getInstance().getSavedStore(this)
								.getStoreId()
								.equalsIgnoreCase(nearStores.get(0).getStoreId())) {

							JalvetixConfig
									.getInstance()
									.setCurrentStore(
											JalvetixConfig.getInstance()
													.getSavedStore(this));
							initMainApp();
							return;
						} else {
							escogerCiudad(nearStores);
							return;
						}

					}
				}
			}
		} catch (JalvetixAppException e) {
			// A configuration error while deciding falls back to the full city list.
			abrirCiudades("todas");
			return;
		}
		// Reached only by branches that did not return; after a country switch that is the one
		// with no near store, which opens the full city list.
		if (saltarCurrentStore) {
			abrirCiudades("todas");
		}

		if (abrirapp) {
			abrirapp = false;
			initMainApp();
		}
	}

	boolean justOnce = false;
	boolean justOneStart = false;

	/**
	 * Opens CiudadesActivity at most once per splash, thanks to ciudadesAbiertas. "cercanas" or
	 * "todas" becomes a boolean extra, and any other value adds none. Request code 1 is what
	 * onActivityResult checks.
	 */
	public void abrirCiudades(String tipo) {

		if (!ciudadesAbiertas) {
			Intent i = new Intent(SplashActivity.this, CiudadesActivity.class);
			if (tipo.equalsIgnoreCase("cercanas")) {
				i.putExtra("cercanas", true);
			} else if (tipo.equalsIgnoreCase("todas")) {
				i.putExtra("todas", true);
			}
			SplashActivity.this
					.startActivityForResult(i, 1);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.nothing);

			ciudadesAbiertas = true;

		}

	}

	public void escogerCiudad(final ArrayList<Store> nearStores) {

		try {

			// The saved store is offered alongside the near ones so the user can keep it, except
			// after a country switch.
			if (!nearStores.contains(JalvetixConfig.getInstance().getSavedStore(this)) && !oneCountryAlert) {
				nearStores.add(JalvetixConfig.getInstance().getSavedStore(this));
			}
						
			final Dialog dialog = new Dialog(this);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.selecciona_ciudad_dialog);

			// Not cancelable, and back is ignored by onBackPressed, so the dialog closes only
			// through a store row or the show-all button.
			dialog.setCancelable(false);
			ListView storesList = (ListView) dialog
					.findViewById(R.id.selecciona_list);

			storesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// position indexes nearStores, the same list given to the adapter below, so a
					// click maps to the row shown.
					JalvetixConfig.getInstance().setCurrentStore(
							nearStores.get(position));
					dialog.dismiss();

					initMainApp();

				}
			});
			RobotoButton mostrarTodas = (RobotoButton) dialog
					.findViewById(R.id.mostrar_todas);

			mostrarTodas.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					abrirCiudades("todas");

					dialog.dismiss();

				}
			});

			final RobotoCheckBox noPreguntar = (RobotoCheckBox) dialog
					.findViewById(R.id.nopreguntar);

			noPreguntar
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// A checked box means "don't ask again", so automatic location is
							// saved as false.
							JalvetixConfig
									.getInstance()
									.saveUtilizarLocalizacionAutomatica(
											!noPreguntar.isChecked(),
											SplashActivity.this);

						}
					});

			SeleccionaCiudadAdapter scAdapter = new SeleccionaCiudadAdapter(
					this);

			ArrayList<Store> NewnearStores = new ArrayList<Store>();
			Store currentStore = JalvetixConfig.getInstance().getCurrentStore(
					this);
			for (int i = 0; i < nearStores.size(); i++) {

				if (!nearStores
						.get(i)
						.getStoreId()
						.equalsIgnoreCase(
								JalvetixConfig.getInstance()
										.getSavedStore(this).getStoreId())) {
					NewnearStores.add(nearStores.get(i));
				} else {
					currentStore = nearStores.get(i);
				}

			}

			NewnearStores.add(currentStore);
			scAdapter.setStores(nearStores);

			storesList.setAdapter(scAdapter);

			// With automatic location turned off, the dialog is skipped and the main app opens
			// without setting a store here.
			if (JalvetixConfig.getInstance()
					.getUtilizarLocalizacionAutomatica()) {
				dialog.show();
			} else {
				initMainApp();
			}

		} catch (JalvetixAppException e) {
			abrirCiudades("todas");
			LogGrp.e("Abrimos todas las ciudades debido a JalvetixAppException");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Answers the launch from abrirCiudades. OK carries the chosen Store under "result", and
		// cancel closes the splash.
		if (requestCode == 1) {

			if (resultCode == Activity.RESULT_OK) {
				Store result = (Store) data.getExtras().get("result");
				JalvetixConfig.getInstance().setCurrentStore(result);

				initMainApp();

			}

			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}
	}

	/**
	 * Fetches the stores for the current web site id into JalvetixConfig. On a service or network
	 * error, the array keeps its previous value, which is what doInBackground then returns.
	 */
	public class getStoresAsync extends AsyncTask<Void, Void, ArrayList<Store>> {

		String error = "";

		@Override
		protected ArrayList<Store> doInBackground(Void... unused) {

			try {

				JalvetixConfig.getInstance().setArrayStores(
						WSManager.getInstance().getStores(JalvetixConfig.getInstance().getWebSiteId(SplashActivity.this), SplashActivity.this));

			} catch (GrpApiException e) {
				e.printStackTrace();

			} catch (NetworkException e) {
				e.printStackTrace();
			}

			return JalvetixConfig.getInstance().getArrayStores();

		}

		@Override
		protected void onPostExecute(ArrayList<Store> res) {

			if (res != null) {

				JalvetixConfig.getInstance().getStoreById(storeId);

				// Runs on the UI thread, so operarCiudades can show dialogs and start activities.
				operarCiudades();

			}

		}

	}

	/**
	 * justOneStart makes repeated calls from the dialog, the result handler and operarCiudades
	 * open HomeActivity only once. finish() removes the splash from the back stack.
	 */
	private void initMainApp() {
		if (!justOneStart) {
			justOneStart = true;

			JalvetixConfig.getInstance().loadSavedCountry(SplashActivity.this);

			Intent intent = new Intent(SplashActivity.this, HomeActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		}
	}

	/**
	 * Logs in with the two string parameters. Any listed failure yields null, and onPostExecute
	 * still tracks the user and fetches stores.
	 */
	public class getLogin extends AsyncTask<String, Void, User> {

		@Override
		protected User doInBackground(String... params) {

			try {
				return WSManager.getInstance().loginUser(params[0],
						params[1], SplashActivity.this);

			} catch (NetworkException e) {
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

			if (res != null) {
				try {

					JalvetixConfig.getInstance().setUser(res);
				} catch (Exception e) {
					LogGrp.printStackTrace(e);
				}
			}

			JalvetixConfig.getInstance().trackUser(SplashActivity.this);
			new getStoresAsync().execute();

		}
	}

	boolean abrirapp = false;

	/**
	 * Empty on purpose in effect: back does nothing while the splash decides where to go.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Sends the country and the current store's segment label as city to eMMa. The country is "es"
	 * whichever web site id is set, and a failure while reading the city is logged and skips the
	 * send.
	 */
	private void trackUser(Context ctx) {

		HashMap<String, String> user = new HashMap<String, String>();

		if (JalvetixConfig.getInstance().getWebSiteId(ctx).equals("2")) {
			user.put("country", "es");
		} else {
			user.put("country", "es");
		}

		try {
			user.put("city", JalvetixConfig.getInstance().getCurrentStore(ctx)
					.getSegmentLabel());
			eMMa.trackExtraUserInfo(SplashActivity.this, user);
		} catch (Exception eio) {
			LogGrp.printStackTrace(eio);
		}

	}

	@Override
	public void onStop() {

		super.onStop();
	}

}
