/*
 * Holds the app's process-wide configuration and session state behind one lazily created instance:
 * API settings read from string resources, the selected site (2 or 3), the current store,
 * categories, the user's cart choices, plus helpers for dialogs, number and date formatting, and
 * analytics calls. Lasting choices are written to the private SharedPreferences file
 * "JalvetixPreferences", while the rest lives only in memory on the instance or in static fields.
 * Checkout starts in evaluarOpcionCompra, which routes to shipping forms, a free purchase, card,
 * PayPal or a payment picker. The PayPal and free-purchase AsyncTasks read currentDeal,
 * currentActivity and comprafree, so those are set before each task is executed. setContext must
 * run before the methods that read getContext(), such as setCurrentStore, showToolTip and
 * getUtilizarLocalizacionAutomatica.
 */
package com.jalvetix.v4.webservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.appsflyer.AppsFlyerLib;
import com.emma.android.eMMa;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.gson.Gson;
import com.jalvetix.jalvetix.CompraActivity;
import com.jalvetix.jalvetix.ExtraFormActivity;
import com.jalvetix.jalvetix.FormulariosActivity;
import com.jalvetix.jalvetix.GraciasActivity;
import com.jalvetix.jalvetix.JalvetixApplication;
import com.jalvetix.jalvetix.HomeActivity;
import com.jalvetix.jalvetix.PagoTarjetaActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.RecogidaEnTiendaActivity;
import com.jalvetix.jalvetix.ServiTicketActivity;
import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.fragment.MapaFragment;
import com.jalvetix.v4.listener.CiudadesConfigurationListener;
import com.jalvetix.v4.listener.JalvetixAdapterChanged;
import com.jalvetix.v4.listener.JalvetixLocationChanged;
import com.jalvetix.v4.listener.JalvetixStoreListener;
import com.jalvetix.v4.listener.onDealsRecived;
import com.jalvetix.v4.listener.onIconsCategoryDownloaded;
import com.jalvetix.v4.model.Carro;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.model.Contact;
import com.jalvetix.v4.model.Coupon;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.DefinitionMultiOption;
import com.jalvetix.v4.model.PayMethod;
import com.jalvetix.v4.model.PromoCode;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.model.User;
import com.jalvetix.v4.model.Voucher;
import com.jalvetix.v4.utils.DrawableManager;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.PayPalWebView;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoRadioButton;
import com.jalvetix.v4.utils.TimeCalculator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Datos app
 * 
 */
public class JalvetixConfig {

	public static final String NETWORK_ERROR = "network_error", JSON_ERROR = "json_error", DATABASE_ERROR = "database_error";
	public static final String DATABASE_NAME = "JalvetixDB.sqlite";
	private static final String DEBUG_TRUE = "1";
	public static final int STORE_SETTINGS_COUNTRY_CHANGED = 0;
	public static final int STORE_SETTINGS_ORDER_CHANGED = 1;
	public static final int STORE_SETTINGS_COUNTRY_ORDER_CHANGED = 2;
	public static final int STORE_SETTINGS_NOTHING_CHANGED = -1;
	private static LatLng locationPosition;
	public static String STORE_SHOPPING_ES = "155";
	public static String STORE_SHOPPING_IT = "156";
	public static String STORE_TRAVEL_ES = "131";
	public static String STORE_TRAVEL_IT = "135";

	public static String DIRECTORY_SHOPPING_CATEGORY = "290";
	public static String DIRECTORY_TRAVEL_CATEGORY = "339";
	/**
	 * Store ids that getSavedStore refuses to restore: a saved store whose id is in this list is
	 * reported as not found, so getCurrentStore stays null for it.
	 */
	private String[] ITIDS ={"42", "118", "38", "128", "190", "7", "192",
		"154", "149", "177", "40", "127", "6", "116", "153", "117",
		"43", "39", "176", "152", "178", "150", "37", "41"};

	/**
	 * Major Android release, taken from the text before the first dot of Build.VERSION.RELEASE
	 * when the instance is first created; for example "4.4.2" gives "4". Falls back to "2" if that
	 * split throws.
	 */
	public static String androidVersion;
	public static DrawableManager dm;
	/**
	 * Static and shared: startPayPal sets it, and PreCheckOutAsync uses it as the host for its
	 * progress dialog, error dialog and the PayPal screen, and finishes it on success.
	 */
	public static Activity currentActivity;

	public static TimeCalculator tm = new TimeCalculator();
	// API
	private static String APP_ID, API_KEY, API_URL, JalvetixVersion, EMMA_KEY;
	/**
	 * Pay-method codes matched against a deal's pay-method list through getTipoPago; PAYPAL is
	 * public because PreCheckOutAsync, an inner class, also reads it.
	 */
	public static String PAYPAL = "paypal_express";
	private static String CREDIT_CARD = "sermepa";
	/**
	 * Labels passed to trackCompra and sent to eMMa as the "PaymentMethod" order extra.
	 */
	public static String PAYMENT_METHOD_PAYPAL = "PayPal";
	public static String PAYMENT_METHOD_TARJETA = "CreditCard";
	public static String PAYMENT_METHOD_FREE = "Free";
	/**
	 * Filled by loadProperties from the same resource as tipo; tipo "pre" also turns DEBUG_ENABLED
	 * on and selects the non-pro raw store files in openRawStores.
	 */
	public static String TIPOAPI = "";
	/**
	 * Boxed so it can be null; getDEBUG_ENABLED turns null into false.
	 */
	private static Boolean DEBUG_ENABLED = false;
	public static boolean IneedUpdate = false;
	public static boolean updateCupones = false;
	private User user;
	private ArrayList<Store> arrayStores;
	public static ArrayList<Store> storesyaRecuperadas = new ArrayList<Store>();
	private ArrayList<Voucher> cheques;
	private ArrayList<Category> categorias;
	private ArrayList<Category> sortedCategories;
	private ArrayList<Category> filtros;
	private ArrayList<Category> notificaciones;
	private onIconsCategoryDownloaded iconsfinishedLIstener;
	public onDealsRecived dealsRecived;

	private ArrayList<CiudadesConfigurationListener> ciudadesConfigurationListeners;

	private ArrayList<Category> allSubcategories;

	/**
	 * Category id to the date it was last clicked; getCategoriesLastClick seeds it with fixed
	 * dates when it is null or empty.
	 */
	private HashMap<String, Date> categoriesLastClick;

	private ArrayList<Deal> searchResult;

	// sede seleccionada
	private Store currentStore;
	private Location location;
	/**
	 * Site id used throughout: 2 is treated as Spain and any other value as Italy by getCountry.
	 * Null until loadProperties or one of the setters runs.
	 */
	private Integer webSiteId;
	private Typeface roboto, robotoBold;
	private Voucher selectedVoucher;
	private PromoCode promoCode;
	private ArrayList<String> idPools;
	private String instructionIdPool;
	private ArrayList<DefinitionMultiOption> selectedOptions;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9+._%-+-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9-]{0,64}"
			+ "(\\.[a-zA-Z0-9][a-zA-Z0-9-]{0,25})+");
	public ArrayList<Activity> shoppingActivitys = new ArrayList<Activity>();
	public Gson gson = new Gson();
	public boolean countrychanged = false;
	public boolean showBack = false;
	public boolean updatedeals = false;
	GoogleAnalytics tracker;
	public String CURRENTTAG;
	String tipo = "";

	/**
	 * Spanish province names and Italian two-letter province codes mapped to group strings by
	 * fillHashMap; both maps stay empty until it is called.
	 */
	private HashMap<String, Object> provCodesHashMap;
	private HashMap<String, Object> provCodesHashMapItaly;

	// Deal que se esta negociando en checkout
	Deal currentDeal;

	// Activity sobre la que se hace la compra gratuita
	Activity comprafree;

	private JalvetixStoreListener jalvetixStoreListener;

	private JalvetixAdapterChanged groupaliaadapterchanged;

	private JalvetixLocationChanged locationChanged;
	private JalvetixLocationChanged providerChanged;

	public boolean dealsrecibidosparapushtag = false;

	private boolean tincfacebook = false;
	private boolean whatsAppinstalled;

	private boolean showExitAlert = false;

	private GoogleAnalytics mGaInstance;

	private Tracker mGaTracker;

	private String linkMGM;

	public MapaFragment mapFragment;

	private ArrayList<Activity> openActivities;

	private boolean openCupones;

	private ArrayList<Store> arrayNearStores;

	private ArrayList<String> CorreosSeleccionados;

	private ImageButton backnavbar;

	private ArrayList<Coupon> arraymisVales;

	private ArrayList<Contact> temporal;

	private ArrayList<Contact> Buscador;

	private ArrayList<Contact> Contactos = new ArrayList<Contact>();

	private Context context;

	private ArrayList<Contact> Contactosseleccionados;

	public ArrayList<Deal> getSearchResult() {
		return searchResult;
	}

	public void setSearchResult(ArrayList<Deal> searchResult) {
		this.searchResult = searchResult;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public JalvetixStoreListener getJalvetixStoreListener() {
		return jalvetixStoreListener;
	}

	public onIconsCategoryDownloaded getIconsfinishedLIstener() {
		return iconsfinishedLIstener;
	}

	public void setIconsfinishedLIstener(onIconsCategoryDownloaded iconsfinishedLIstener) {
		this.iconsfinishedLIstener = iconsfinishedLIstener;
	}

	public void setJalvetixStoreListener(JalvetixStoreListener jalvetixStoreListener) {
		this.jalvetixStoreListener = jalvetixStoreListener;
	}

	public JalvetixAdapterChanged getGroupaliaadapterchanged() {
		return groupaliaadapterchanged;
	}

	public void setGroupaliaadapterchanged(JalvetixAdapterChanged groupaliaadapterchanged) {
		this.groupaliaadapterchanged = groupaliaadapterchanged;
	}

	public JalvetixLocationChanged getProviderChanged() {
		return providerChanged;
	}

	public void setProviderChanged(JalvetixLocationChanged providerChanged) {
		this.providerChanged = providerChanged;
	}

	public boolean isTincfacebook() {
		return tincfacebook;
	}

	public void setTincfacebook(boolean tincfacebook) {
		this.tincfacebook = tincfacebook;
	}

	public JalvetixLocationChanged getLocationChanged() {
		return locationChanged;
	}

	public void setLocationChanged(JalvetixLocationChanged locationChanged) {
		this.locationChanged = locationChanged;
	}

	public static enum JalvetixCountry {
		SPAIN, ITALY
	}

	/**
	 * 
	 * @return SPAIN si el site es el 2, ITALY en otro caso
	 */
	public JalvetixCountry getCountry(Context ctx) {
		// Any site id other than "2", including "3", yields ITALY.
		return (getWebSiteId(ctx).equals("2") ? JalvetixCountry.SPAIN : JalvetixCountry.ITALY);
	}

	public Voucher getSelectedVoucher() {
		return selectedVoucher;
	}

	public void setSelectedVoucher(Voucher selectedVoucher) {
		// Voucher and promo code exclude each other: a non-null voucher clears the promo code
		// first. The recursion ends because setPromoCode is called with null, which does not touch
		// the voucher.
		if (selectedVoucher != null)
			setPromoCode(null);
		this.selectedVoucher = selectedVoucher;
	}

	/**
	 * Single shared instance, created on first getInstance call.
	 */
	private static JalvetixConfig instance = null;

	public boolean mustRewriteDeals(Context ctx) {
		// Returns true only when more than one hour (60 * 60 * 1000 ms) has passed since the
		// previous call, and every call moves the stored time to now. On the very first call the
		// default is the current time, so the gap is about 0 and the result is false; a call 61
		// minutes later returns true, and a call 10 minutes after that returns false.
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		if (System.currentTimeMillis() - sp.getLong("lastTimeRewrite", System.currentTimeMillis()) > 60 * 60 * 1000) {
			edit.putLong("lastTimeRewrite", System.currentTimeMillis());
			edit.commit();
			return true;
		} else {
			edit.putLong("lastTimeRewrite", System.currentTimeMillis());
			edit.commit();
			return false;
		}
	}

	public static JalvetixConfig getInstance() {
		// Lazy creation without locking; androidVersion is computed only once, together with the
		// instance.
		if (instance == null) {
			instance = new JalvetixConfig();
			try {
				JalvetixConfig.androidVersion = android.os.Build.VERSION.RELEASE.split("\\.")[0];
			} catch (Exception e) {
				JalvetixConfig.androidVersion = "2";
			}
		}
		return instance;
	}

	/**
	 * Private so that getInstance is the only way to get an object. The category lists and
	 * province maps start empty, not null, while cheques, arrayStores, user and the other
	 * references stay null until their setters run.
	 */
	private JalvetixConfig() {
		notificaciones = new ArrayList<Category>();
		categorias = new ArrayList<Category>();
		sortedCategories = new ArrayList<Category>();
		allSubcategories = new ArrayList<Category>();
		filtros = new ArrayList<Category>();
		provCodesHashMap = new HashMap<String, Object>();
		provCodesHashMapItaly = new HashMap<String, Object>();
		dm = new DrawableManager();
	}

	public ArrayList<Voucher> getCheques() {
		return cheques;
	}

	public void setCheques(ArrayList<Voucher> cheques) {
		this.cheques = cheques;
	}

	public ArrayList<Category> getNotificaciones(Context ctx) {

		// Builds a new list on each call, so callers may change it without touching the stored
		// notificaciones.
		ArrayList<Category> temp = new ArrayList<Category>();
		Category c1 = new Category();
		Category c2 = new Category();
		// A synthetic "-99" category, checked by default, is put first only when stored
		// notifications exist; an empty stored list gives an empty result.
		c2.setId("-99");
		c2.setPhoto("icocatofertas.png");
		c2.setName(ctx.getResources().getString(R.string.notifications_ofertas));
		c2.setChecked(true);
		c1.setId("-95");
		c1.setPhoto("icocatofertas.png");
		c1.setName(ctx.getString(R.string.notifications_ofertas));
		c1.setChecked(true);
		if (!temp.contains(c2) && this.notificaciones != null && this.notificaciones.size() > 0) {
			temp.add(c2);
		}
		temp.addAll(this.notificaciones);
		return temp;
	}

	public void setNotificaciones(ArrayList<Category> notificaciones) {
		this.notificaciones = notificaciones;
	}

	public ArrayList<Category> getCategorias() {

		// comprobacion para no tener duplicados de notificaciones
		Category c1 = new Category();
		Category c2 = new Category();
		c1.setId("-99");
		c1.setName("notifications.chollos");
		c1.setPhoto("icocatchollos.png");
		c2.setId("-98");
		c2.setPhoto("icocatofertas.png");
		c2.setName("notifications.ofertas");
		// Before returning categorias, drops from notificaciones the "-99" and "-98" entries when
		// categorias already holds an equal Category, so the same item is not listed in both
		// places. Equality is decided by Category.equals on these partly filled probes.
		if (categorias.contains(c1)) {
			this.notificaciones.remove(c1);
		}

		if (categorias.contains(c2)) {
			this.notificaciones.remove(c2);
		}

		return categorias;
	}

	public void setCategorias(ArrayList<Category> categorias) {
		this.categorias = categorias;
	}

	public ArrayList<Category> getFiltros() {
		// Rebuilds the same list instance on every call, keeping only categories whose localizable
		// value is "true" in any case. A list returned earlier changes when this runs again.
		filtros.clear();
		for (Category category : categorias) {
			if (category.getLocalizable().equalsIgnoreCase("true")) {
				filtros.add(category);
			}
		}
		return filtros;
	}

	public ArrayList<DefinitionMultiOption> getSelectedOptions() {
		return selectedOptions;
	}

	public void setSelectedOptions(ArrayList<DefinitionMultiOption> selectedOptions) {
		this.selectedOptions = selectedOptions;
	}

	/**
	 * @return the provCodesHashMap
	 */
	public HashMap<String, Object> getProvCodesHashMap() {
		return provCodesHashMap;
	}

	public ArrayList<String> getCorreosSeleccionados() {
		return this.CorreosSeleccionados;
	}

	public ArrayList<Store> getArrayNearStores() {
		return arrayNearStores;
	}

	public void setArrayNearStores(ArrayList<Store> arrayNearStores) {
		this.arrayNearStores = arrayNearStores;
	}

	public void setBacknavbar(ImageButton backnavbar) {
		this.backnavbar = backnavbar;

	}

	public void setArraymisVales(ArrayList<Coupon> arraymisVales) {
		this.arraymisVales = arraymisVales;

	}

	public ArrayList<Contact> getTemporal() {
		return temporal;
	}

	public void setTemporal(ArrayList<Contact> temporal) {
		this.temporal = temporal;
	}

	public ArrayList<Contact> getBuscador() {
		return Buscador;
	}

	public void setBuscador(ArrayList<Contact> buscador) {
		this.Buscador = buscador;
	}

	public ArrayList<Contact> getContactos() {
		return Contactos;
	}

	public ArrayList<Contact> getContactosseleccionados() {
		return Contactosseleccionados;
	}

	public void setContactosseleccionados(ArrayList<Contact> contactosseleccionados) {
		this.Contactosseleccionados = contactosseleccionados;
	}

	/**
	 * Carga la configuración de la API
	 * 
	 * @param ctx
	 * @throws IOException
	 */
	public void loadProperties(Context ctx) throws IOException {
		Properties prop = new Properties();
		try {
			// Every exception inside, including a missing asset or resource, is caught and
			// ignored, so the method returns normally and the fields it did not reach stay as they
			// were. The getters below rely on this and may still return null.
			prop.load(ctx.getAssets().open("jalvetix_pro.properties"));
			TIPOAPI = ctx.getString(R.string.tipo);
			APP_ID = ctx.getString(R.string.jalvetix_app_id);
			API_KEY = ctx.getString(R.string.jalvetix_api_key);
			API_URL = ctx.getString(R.string.jalvetix_api_url);
			JalvetixVersion = ctx.getString(R.string.jalvetix_api_version);
			// The version read from resources on the line before is replaced by this fixed value.
			JalvetixVersion = "Msite_v3";
			tipo = ctx.getString(R.string.tipo);
			EMMA_KEY = ctx.getString(R.string.emma_key);
			// Debug is on only when the "tipo" resource is exactly "pre".
			setDEBUG_ENABLED(tipo.equals("pre"));
			SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
			webSiteId = 2;
			if (this.webSiteId == 0) {
				webSiteId = getwebsitesbycountry();
				Editor edit = sp.edit();
				edit.putInt("webSiteId", 2);
				edit.commit();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Establece el site y lo guarda
	 * 
	 * @param id
	 */
	public void setWebSiteId(Integer id, Context ctx) {
		// Keeps the in-memory value and writes it under "webSiteId" in the shared preferences
		// file.
		this.webSiteId = id;
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("webSiteId", this.webSiteId);
		edit.commit();
	}

	/**
	 * Establece el site
	 * 
	 * @param pais
	 *            "es" (Spain, site 2); cualquier otro valor (Italy, site 3)
	 */
	public void setWebSiteIdString(String pais, Context ctx) {
		// Case-insensitive: "es" or "ES" selects site 2, and every other value, including an empty
		// string, selects 3. A null argument throws.
		if (pais.equalsIgnoreCase("es")) {
			this.webSiteId = 2;
		} else {
			this.webSiteId = 3;
		}
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("webSiteId", this.webSiteId);
		edit.commit();
	}

	public int getwebsitesbycountry() {
		// Uses the default locale's language code: "es" gives 2, "it" gives 3, and every other
		// language also gives 2.
		String pais = Locale.getDefault().getLanguage();
		if (pais.equalsIgnoreCase("es")) {
			return 2;
		} else if (pais.equalsIgnoreCase("it")) {
			return 3;
		} else {
			return 2;
		}
	}

	/**
	 * Almacena los datos de login
	 * 
	 * @param password
	 * @param mail
	 * @param ctx
	 */
	public void saveLogin(String password, String mail, Context ctx) {
		// Writes the email and password as plain preference strings in the private preferences
		// file.
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("email", mail);
		edit.putString("password", password);
		edit.commit();
	}

	public void saveCountry(String country, Context ctx) {
		// The value written under "country" and used for the site and locale is this local "es",
		// so the site becomes 2 after the call.
		String languageToLoad = "es";
		// Store last selected country
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("country", languageToLoad);
		edit.commit();
		// Add webSiteId
		setWebSiteIdString(languageToLoad, ctx);

		LogGrp.e("configure idioma " + languageToLoad);
		Locale locale = new Locale(languageToLoad);
		// Sets the process default locale and pushes it into the resources of ctx, so strings
		// resolved through ctx afterwards use this language.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;

		ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
	}

	/**
	 * Below API 13 the Display.getWidth call is used; from API 13 on, getSize fills a Point and
	 * its x is returned. Both give the width in pixels.
	 */
	@SuppressLint("NewApi")
	public int getScreenWidht(Activity ctx) {
		int width;
		Display display = ctx.getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth();
		} else {
			Point p = new Point();
			display.getSize(p);
			width = p.x;
		}

		return width;
	}

	public String getTypeDensityScreen(Activity ctx) {
		String density;
		DisplayMetrics metrics = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The labels are one step below the Android bucket names: ldpi and mdpi give "low", hdpi
		// gives "medium", xhdpi and every other density give "high".
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			density = "low";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			density = "low";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			density = "medium";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			density = "high";
			break;
		default:
			density = "high";
		}
		return density;
	}

	/**
	 * Carga el idioma guardado
	 * 
	 * @param ctx
	 */
	public String loadSavedCountry(Context ctx) {

		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		// Both branches apply the "es" locale; the returned value is the raw stored "country", or
		// "novalue" when nothing has been saved.
		if (sp.getString("country", "es").equalsIgnoreCase("es")) {
			String languageToLoad = "es";
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());

		} else {
			String languageToLoad = "es";
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
		}
		return sp.getString("country", "novalue");
	}

	/**
	 * Guarda la opción lozalización automática
	 * 
	 */
	public void saveUtilizarLocalizacionAutomatica(boolean utilizar, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("utilizar", utilizar);
		edit.commit();
	}

	/**
	 * Indica si es la primera vez que se llama y lo marca como ya visto
	 * 
	 * @param ctx
	 * @return
	 */
	public boolean isFirstTime(Context ctx) {
		try {
			// Returns true only on the first call after the preference is absent and writes false
			// at once, so later calls return false. Any failure is logged and reported as false.
			SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
			if (sp != null) {
				boolean res = sp.getBoolean("firstTime", true);
				if (res) {
					Editor edit = sp.edit();
					edit.putBoolean("firstTime", false);
					edit.commit();
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			LogGrp.printStackTrace(e);
		}
		return false;
	}

	public void showNetworkError(Context ctx, OnClickListener listener) {

		// Not cancelable, so the user must pick a button: "Ok" only dismisses, and the retry
		// button runs the caller's listener.
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setMessage(ctx.getResources().getString(R.string.error_networkerror));
		dialog.setCancelable(false);
		dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(ctx.getResources().getString(R.string.error_reintentar), listener);
		AlertDialog alert = dialog.create();
		alert.show();
	}

	public void showError(Context ctx, String error) {
		// Also logs the message after showing it; ctx has to be able to host a dialog, in practice
		// an Activity.
		final String message = error;

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
		LogGrp.d("Error received: " + message);
	}

	public boolean isNumericString(String st) {
		// Anything Double.parseDouble accepts counts as numeric, for example "3.5", "1e3" or
		// "NaN"; null or text that fails to parse gives false, because every exception is caught.
		boolean numeric = false;
		try {
			@SuppressWarnings("unused")
			double d = Double.parseDouble(st);
			numeric = true;
		} catch (Exception e) {
		}
		return numeric;
	}

	public boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	public boolean checkPass(String pass) {
		// At least six characters are needed; "abcde" fails and "abcdef" passes.
		return pass.length() > 5;
	}

	public String getAPI_KEY(Context ctx) {
		// Loads the properties lazily the first time a value is needed. Because loadProperties
		// swallows its own failures, the catch here seldom runs, and the result can still be null.
		if (API_KEY == null) {
			try {
				loadProperties(ctx);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return API_KEY;
	}

	public String getJalvetixVersion(Context context) {
		if (JalvetixVersion == null) {
			try {
				loadProperties(context);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return JalvetixVersion;
	}

	public String getAPP_ID(Context ctx) {
		if (APP_ID == null) {
			try {
				loadProperties(ctx);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return APP_ID;
	}

	public String getAPI_URL(Context ctx) {
		if (API_URL == null) {
			try {
				loadProperties(ctx);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return API_URL;
	}

	public String getWebSiteId(Context ctx) {
		// After loadProperties returns, webSiteId has been set to 2 unless loading failed before
		// that point; "2" is also returned when an IOException reaches this catch.
		if (webSiteId == null) {

			try {
				loadProperties(ctx);
			} catch (IOException e) {
				LogGrp.printStackTrace(e);
				return "2";
			}

		}
		return Integer.toString(webSiteId);
	}

	public String getEMMA_KEY(Context ctx) {
		if (EMMA_KEY == null) {

			try {
				loadProperties(ctx);
			} catch (IOException e) {
				e.printStackTrace();

			}

		}
		return EMMA_KEY;
	}

	public void fullScreen(Activity c) {
	}

	public Boolean getDEBUG_ENABLED() {
		// The static field is boxed, so this getter maps null to false.
		if (DEBUG_ENABLED == null) {
			return false;
		}
		return DEBUG_ENABLED;
	}

	public void setDEBUG_ENABLED(Boolean dEBUG_ENABLED) {
		DEBUG_ENABLED = dEBUG_ENABLED;
	}

	public ArrayList<Store> getArrayStores() {
		return arrayStores;
	}

	public void setArrayStores(ArrayList<Store> arrayStores) {
		this.arrayStores = arrayStores;
	}

	public Typeface getRoboto() {
		return roboto;
	}

	public void setRoboto(Typeface roboto) {
		this.roboto = roboto;
	}

	public Typeface getRobotoBold() {
		return robotoBold;
	}

	public void setRobotoBold(Typeface roboto_bold) {
		this.robotoBold = roboto_bold;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Store getCurrentStore(Context ctx) {

		// Restores the store from preferences only while nothing is cached; when getSavedStore
		// throws, the exception is logged, null is returned, and the next call tries again.
		if (currentStore == null) {
			try {
				currentStore = this.getSavedStore(ctx);
			} catch (JalvetixAppException e) {
				LogGrp.printStackTrace(e);
			}
		}
		return currentStore;
	}

	public void setCurrentStore(Store currentStore) {
		// A null argument is ignored and keeps the previous store. The in-memory value is set
		// before the preference write, so it still changes if the write fails.
		if (currentStore != null) {
			this.currentStore = currentStore;

			try {
				// Needs setContext to have been called; otherwise the exception is caught and
				// printed, and neither the listener nor Tag Manager is told about the change.
				SharedPreferences sp = getContext().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
				Editor editor = sp.edit();
				editor.putString("storeName", this.currentStore.getSegmentLabel());
				editor.putString("storeId", this.currentStore.getStoreId());
				editor.putString("latitude", currentStore.getLatitude());
				editor.putString("longitude", currentStore.getLongitude());
				editor.putString("segmentcode", currentStore.getSegmentCode());
				editor.commit();
				// Only after a successful commit is the registered store listener notified and the
				// new store id pushed to Tag Manager as "storeId".
				if (this.getJalvetixStoreListener() != null) {
					getJalvetixStoreListener().onStoreChanged(currentStore);
				}
				JalvetixApplication.pushToTagManager(JalvetixConfig.currentActivity, "storeId", currentStore.getStoreId());
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	public Store getSavedStore(Context ctx) throws JalvetixAppException {
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		// Name and id are both required; the latitude, longitude and segment code fall back to
		// "0", "0" and "" when they were never saved.
		if (sp.getString("storeName", null) == null || sp.getString("storeId", null) == null) {
			throw new JalvetixAppException(JalvetixAppException.DEFAULT_STORE_NOTFOUND);
		}
		Store c = new Store();
		c.setSegmentLabel(sp.getString("storeName", ""));
		c.setLatitude(sp.getString("latitude", "0"));
		c.setLongitude(sp.getString("longitude", "0"));
		c.setSegmentCode(sp.getString("segmentcode", ""));
		c.setStoreId(sp.getString("storeId", ""));
		// A restored id that appears in ITIDS is treated like a missing store.
		List<String> wordList = Arrays.asList(ITIDS);
		if (c.getStoreId() != null && wordList.contains(c.getStoreId())) {
			
			throw new JalvetixAppException(JalvetixAppException.DEFAULT_STORE_NOTFOUND);
		}
		return c;
	}

	public Store getStoreById(String storeId) {
		// Linear search by exact id; returns null when no store matches. arrayStores must have
		// been set first, for example by openRawStores.
		for (int i = 0; i < arrayStores.size(); i++) {
			Store c = arrayStores.get(i);
			if (c.getStoreId().equals(storeId)) {
				return c;
			}
		}
		return null;
	}

	public boolean getUtilizarLocalizacionAutomatica() throws JalvetixAppException {
		// Reads through the shared context instead of a parameter, so a missing context is
		// reported as an exception. The default is true when nothing has been saved.
		if (this.getContext() == null) {
			throw new JalvetixAppException(JalvetixAppException.NULL_CONTEXT);
		}
		SharedPreferences sp = this.getContext().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		return sp.getBoolean("utilizar", true);
	}

	public ArrayList<Store> openRawStores(Context c, String siteId) {

		// Site "2" uses storesjson under "pre" and storesjsonpro otherwise, site "3" uses
		// storesjsonit or storesjsonitpro, and any other site keeps the storesjson stream opened
		// here.
		InputStream is = c.getResources().openRawResource(R.raw.storesjson);
		// Si es Español
		if (siteId.equalsIgnoreCase("2")) {

			// si estoy en preproducción
			if (tipo.equalsIgnoreCase("pre")) {
				is = c.getResources().openRawResource(R.raw.storesjson);
			}
			// Si estoy en producción
			else {
				is = c.getResources().openRawResource(R.raw.storesjsonpro);
			}
		}
		// Si es italiano
		else if (siteId.equalsIgnoreCase("3")) {

			// si estoy en preproducción
			if (tipo.equalsIgnoreCase("pre")) {
				is = c.getResources().openRawResource(R.raw.storesjsonit);
			}
			// Si estoy en producción
			else {
				is = c.getResources().openRawResource(R.raw.storesjsonitpro);
			}
		}

		Writer writer = new StringWriter();

		// Copies the whole resource as UTF-8 text in chunks of 1024 characters; the stream is
		// closed in finally even if reading fails.
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String jsonString = writer.toString();

		ArrayList<Store> list = null;
		try {
			// Parsing is left to WSManager; the result becomes the cached store list only when
			// siteId is the active site, so loading the other country's stores does not replace
			// it. A parse failure is logged and null is returned.
			list = WSManager.getInstance().parseStores(jsonString, siteId, c);
			if (siteId.equals(getInstance().getWebSiteId(c))) {
				getInstance().setArrayStores(list);
			}
		} catch (Exception e) {
			LogGrp.printStackTrace(e);
		}

		return list;

	}

	public void showCustomAlertPayMethods(final Activity ctx, final Deal deal) {
		// The order of checks matters: a ServiTicket deal goes straight to its own screen, a cart
		// total of 0 starts the free purchase with a confirmation, and only the remaining cases
		// show the picker dialog.
		trackEvent(ctx, null, "checkout_steps_choosePayment");
		if (deal.getServiticket() != null && (deal.getServiticket().equalsIgnoreCase("1") || deal.getServiticket().equalsIgnoreCase("true"))) {
			Intent intent = new Intent(ctx, ServiTicketActivity.class);
			ctx.startActivity(intent);
			ctx.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
		} else if (Double.parseDouble(JalvetixConfig.getInstance().getUser().getMiCarro().getTotal()) == 0) {
			startDummyCompra(ctx, true);
		} else {
			final Dialog pauseDialog = new Dialog(ctx);
			pauseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pauseDialog.setTitle("");
			pauseDialog.setContentView(R.layout.selectordepago);
			LinearLayout paypalLayout = (LinearLayout) pauseDialog.findViewById(R.id.paypalayout);
			LinearLayout mastercardlayout = (LinearLayout) pauseDialog.findViewById(R.id.mastercard);
			final RobotoRadioButton paypal = (RobotoRadioButton) pauseDialog.findViewById(R.id.robotoRadioButtontpayp);
			final RobotoRadioButton tarja = (RobotoRadioButton) pauseDialog.findViewById(R.id.robotoRadioButtontarja);
			final RobotoRadioButton masterbutton = (RobotoRadioButton) pauseDialog.findViewById(R.id.robotoRadioButtontmaster);
			RobotoButton aceptar = (RobotoButton) pauseDialog.findViewById(R.id.aceptarpago);
			RobotoButton cancelar = (RobotoButton) pauseDialog.findViewById(R.id.cancelar);
			// The three radio buttons sit in separate layouts, so the layout click handlers below
			// uncheck the others by hand to keep a single choice.
			LinearLayout creditCardLayout = (LinearLayout) pauseDialog.findViewById(R.id.creditCardLayout);
			// Mastercard solo se ofrece en el site italiano
			if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("3")) {
				mastercardlayout.setVisibility(View.VISIBLE);
			} else {
				mastercardlayout.setVisibility(View.GONE);
			}
			// PayPal wins if checked, then Mastercard; every other state, including nothing
			// checked, opens the card payment screen without the Mastercard flag.
			aceptar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (paypal.isChecked()) {
						startPayPal(ctx, deal);
					} else if (masterbutton.isChecked()) {
						startCreditCard(ctx, true);
					} else {
						startCreditCard(ctx, false);
					}
					pauseDialog.dismiss();
				}
			});
			cancelar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pauseDialog.dismiss();
				}
			});
			paypalLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					paypal.setChecked(true);
					tarja.setChecked(false);
					masterbutton.setChecked(false);
				}
			});
			creditCardLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					paypal.setChecked(false);
					tarja.setChecked(true);
					masterbutton.setChecked(false);
				}
			});
			mastercardlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					paypal.setChecked(false);
					tarja.setChecked(false);
					masterbutton.setChecked(true);
				}
			});
			pauseDialog.show();
		}
	}

	public void startDummyCompra(final Activity ctx, boolean alerta) {
		// With alerta the free purchase starts only after the user confirms; without it, it starts
		// at once. comprafree is set before execute() because CompraFree.onPreExecute builds its
		// dialog on it.
		if (alerta) {
			String message = ctx.getResources().getString(R.string.checkout_dummycompra);
			AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
			dialog.setMessage(message);
			dialog.setCancelable(false);
			dialog.setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					comprafree = ctx;
					new CompraFree().execute(ctx);
				}
			});
			AlertDialog alert = dialog.create();
			alert.show();
		} else {
			comprafree = ctx;
			new CompraFree().execute(ctx);
		}
	}

	public boolean isFacebookInstalled(Context ctx) {
		// Checks a single hard-coded package name with the PackageManager and stores the answer in
		// tincfacebook as well as returning it.
		try {
			ctx.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			tincfacebook = true;
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			tincfacebook = false;
			return false;
		}
	}

	public boolean isWhatsAppinstalled() {
		return whatsAppinstalled;
	}

	public void setWhatsAppinstalled(boolean whatsAppinstalled) {
		this.whatsAppinstalled = whatsAppinstalled;
	}

	public PromoCode getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(PromoCode promoCode) {
		// Mirror of setSelectedVoucher: a non-null promo code clears the selected voucher.
		if (promoCode != null)
			setSelectedVoucher(null);
		this.promoCode = promoCode;
	}

	public ArrayList<String> getIdPools() {
		return idPools;
	}

	public void setIdPools(ArrayList<String> idPools) {
		this.idPools = idPools;
	}

	public String getInstructionIdPool() {
		return instructionIdPool;
	}

	public void setInstructionIdPool(String instructionIdPool) {
		this.instructionIdPool = instructionIdPool;
	}

	public void evaluarOpcionCompra(Carro carro, Activity c) {

		// Probe objects carrying only a code; contains() compares them with the deal's pay methods
		// through PayMethod.equals. pm1 is the card code and pm2 the PayPal code.
		PayMethod pm1 = new PayMethod();
		PayMethod pm2 = new PayMethod();
		pm2.setCode("paypal_express");
		pm1.setCode("sermepa");
		Deal deal = carro.getDeal();
		PayMethod pm3 = new PayMethod();
		pm3.setCode("global_collect");

		// si tiene envío a domicilio y recogida en tienda
		if (deal.getUsesShipping().equalsIgnoreCase("1") && deal.getShippingStore().equalsIgnoreCase("1")) {
			JalvetixConfig.getInstance().showSeleccionEnvios(c, deal);
			// In most branches the selected voucher is moved into the cart as its cheque and then
			// cleared here; the ServiTicket, free and picker branches leave it where it is.
			JalvetixConfig.getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
			JalvetixConfig.getInstance().setSelectedVoucher(null);
		} else if (deal.getUsesShipping().equalsIgnoreCase("1")) {
			Intent intento = new Intent(c, FormulariosActivity.class);
			intento.putExtra("deal", deal);
			c.startActivity(intento);
			c.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			JalvetixConfig.getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
			JalvetixConfig.getInstance().setSelectedVoucher(null);
		} else if (deal.getShippingStore().equalsIgnoreCase("1")) {
			Intent intento = new Intent(c, RecogidaEnTiendaActivity.class);
			intento.putExtra("deal", deal);
			c.startActivity(intento);
			c.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			JalvetixConfig.getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
			JalvetixConfig.getInstance().setSelectedVoucher(null);
			// MUESTRA FORM EXTRA
		} else if (deal.getExtraForm().equalsIgnoreCase("true") || deal.getExtraForm().equalsIgnoreCase("1")) {
			Intent intento = new Intent(c, ExtraFormActivity.class);
			c.startActivity(intento);
			JalvetixConfig.getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
			JalvetixConfig.getInstance().setSelectedVoucher(null);
			// MUESTRA FORM BILLING
		} else if (deal.getBillingForm().equalsIgnoreCase("1") || deal.getBillingForm().equalsIgnoreCase("true")) {
			Intent intento = new Intent(c, FormulariosActivity.class);
			intento.putExtra("deal", deal);
			c.startActivity(intento);
			c.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			JalvetixConfig.getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
			JalvetixConfig.getInstance().setSelectedVoucher(null);
			// SI ES DE SERVITICKET
		} else if (deal.getServiticket() != null && (deal.getServiticket().equalsIgnoreCase("1") || deal.getServiticket().equalsIgnoreCase("true"))) {
			Intent intent = new Intent(c, ServiTicketActivity.class);
			c.startActivity(intent);
			c.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

			// SI ES GRATIS
		} else if (Double.parseDouble(carro.getTotal()) == 0) {

			// Si estamos en comprarActivity no mostramos el diálogo
			if (c instanceof CompraActivity) {
				JalvetixConfig.getInstance().startDummyCompra(c, false);
			} else {
				JalvetixConfig.getInstance().startDummyCompra(c, true);
			}

			// SOLO CON TARJETA
		} else if (deal.getPayMethodsArray().contains(pm1) && !deal.getPayMethodsArray().contains(pm2)) {

			JalvetixConfig.getInstance().startCreditCard(c, false);
			JalvetixConfig.getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
			JalvetixConfig.getInstance().setSelectedVoucher(null);
			// SOLO CON PAYPAL
		} else if (!deal.getPayMethodsArray().contains(pm1) && deal.getPayMethodsArray().contains(pm2)) {

			// The voucher is moved into the cart before startPayPal, because PreCheckOutAsync
			// reads the cart's cheque when it builds the request.
			JalvetixConfig.getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
			JalvetixConfig.getInstance().setSelectedVoucher(null);
			JalvetixConfig.getInstance().startPayPal(c, deal);
			// MUESTRA OPCIONES DE PAGO
		} else {
			JalvetixConfig.getInstance().showCustomAlertPayMethods(c, deal);
		}
	}

	public void showSeleccionEnvios(final Activity ctx, final Deal deal) {
		final Dialog pauseDialog = new Dialog(ctx);
		pauseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pauseDialog.setTitle("");
		pauseDialog.setContentView(R.layout.selectordeenvio);
		LinearLayout recogidaentienda = (LinearLayout) pauseDialog.findViewById(R.id.recogidaentiendalayout);
		LinearLayout envio = (LinearLayout) pauseDialog.findViewById(R.id.enviodomiciliolayout);
		recogidaentienda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Store pickup marks the cart for pickup and passes the deal to the next screen;
				// the home-delivery choice below opens the form screen without a deal extra and
				// leaves the pickup flag unchanged.
				pauseDialog.dismiss();
				JalvetixConfig.getInstance().getUser().getMiCarro().setRecogidaEnTienda(true);
				Intent intento = new Intent(ctx, RecogidaEnTiendaActivity.class);
				intento.putExtra("deal", deal);
				ctx.startActivity(intento);
				ctx.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			}
		});
		envio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseDialog.dismiss();
				Intent intento = new Intent(ctx, FormulariosActivity.class);
				ctx.startActivity(intento);
				ctx.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			}
		});
		pauseDialog.show();
	}

	public void startPayPal(Activity c, Deal deal) {
		LogGrp.e("startpaypal 1271");
		// Looks up the deal's "paypal_express" pay method by a code-only probe and passes its id
		// to PreCheckOutAsync. The deal must list that method, since indexOf returns -1 otherwise
		// and get(-1) throws.
		PayMethod pm1 = new PayMethod();
		pm1.setCode("paypal_express");
		currentDeal = deal;
		// Both fields are set before execute() because the task reads them on the UI thread and in
		// the background.
		currentActivity = c;
		new PreCheckOutAsync().execute(deal.getPayMethodsArray().get(deal.getPayMethodsArray().indexOf(pm1)).getId());
	}

	public void startCreditCard(Activity ctx, boolean master) {
		// The boolean extra "mastercard" tells the card screen which variant to show; the cart's
		// pay method is set to the deal's "sermepa" entry, which the cart's deal must list.
		Intent intento = new Intent(ctx, PagoTarjetaActivity.class);
		intento.putExtra("mastercard", master);
		ctx.startActivity(intento);
		JalvetixConfig.getInstance().getUser().getMiCarro()
				.setPayMethod(getTipoPago(CREDIT_CARD, JalvetixConfig.getInstance().getUser().getMiCarro().getDeal()));
		ctx.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public PayMethod getTipoPago(String tipopago, Deal plan) {
		// Finds the deal's pay method whose code equals tipopago by comparing against a probe; it
		// throws when the code is absent.
		PayMethod c1 = new PayMethod();
		c1.setCode(tipopago);
		return plan.getPayMethodsArray().get(plan.getPayMethodsArray().indexOf(c1));
	}

	public void fillHashMap() {
		// Must be called before lookups, since the constructor leaves both maps empty. Spanish
		// keys are accent-free names except "A Coruña", and lookups have to match them exactly,
		// including case.
		provCodesHashMap.put("A Coru\u00f1a", "1");
		provCodesHashMap.put("Alava", "1");
		provCodesHashMap.put("Albacete", "1");
		provCodesHashMap.put("Alicante", "1");
		provCodesHashMap.put("Almeria", "1");
		provCodesHashMap.put("Asturias", "1");
		provCodesHashMap.put("Avila", "1");
		provCodesHashMap.put("Badajoz", "1");
		provCodesHashMap.put("Barcelona", "1");
		provCodesHashMap.put("Burgos", "1");
		provCodesHashMap.put("Caceres", "1");
		provCodesHashMap.put("Cadiz", "1");
		provCodesHashMap.put("Cantabria", "1");
		provCodesHashMap.put("Castellon", "1");
		provCodesHashMap.put("Ceuta", "4");
		provCodesHashMap.put("Ciudad Real", "1");
		provCodesHashMap.put("Cordoba", "1");
		provCodesHashMap.put("Cuenca", "1");
		provCodesHashMap.put("Girona", "1");
		provCodesHashMap.put("Granada", "1");
		provCodesHashMap.put("Guadalajara", "1");
		provCodesHashMap.put("Guipuzcoa", "1");
		provCodesHashMap.put("Huelva", "1");
		provCodesHashMap.put("Huesca", "1");
		provCodesHashMap.put("Islas Baleares", "2");
		provCodesHashMap.put("Jaen", "2");
		provCodesHashMap.put("La Rioja", "1");
		provCodesHashMap.put("Las Palmas", "3");
		provCodesHashMap.put("Leon", "1");
		provCodesHashMap.put("Lleida", "1");
		provCodesHashMap.put("Lugo", "1");
		provCodesHashMap.put("Madrid", "1");
		provCodesHashMap.put("Malaga", "1");
		provCodesHashMap.put("Melilla", "4");
		provCodesHashMap.put("Murcia", "1");
		provCodesHashMap.put("Navarra", "1");
		provCodesHashMap.put("Ourense", "1");
		provCodesHashMap.put("Palencia", "1");
		provCodesHashMap.put("Pontevedra", "1");
		provCodesHashMap.put("Salamanca", "1");
		provCodesHashMap.put("Santa Cruz De Tenerife", "3");
		provCodesHashMap.put("Segovia", "1");
		provCodesHashMap.put("Sevilla", "1");
		provCodesHashMap.put("Soria", "1");
		provCodesHashMap.put("Tarragona", "1");
		provCodesHashMap.put("Teruel", "1");
		provCodesHashMap.put("Toledo", "1");
		provCodesHashMap.put("Valencia", "1");
		provCodesHashMap.put("Valladolid", "1");
		provCodesHashMap.put("Vizcaya", "1");
		provCodesHashMap.put("Zamora", "1");
		provCodesHashMap.put("Zaragoza", "1");
		// Every Italian code gets the same value "5".
		provCodesHashMapItaly.put("AG", "5");
		provCodesHashMapItaly.put("AL", "5");
		provCodesHashMapItaly.put("AN", "5");
		provCodesHashMapItaly.put("AO", "5");
		provCodesHashMapItaly.put("AP", "5");
		provCodesHashMapItaly.put("AQ", "5");
		provCodesHashMapItaly.put("AR", "5");
		provCodesHashMapItaly.put("AT", "5");
		provCodesHashMapItaly.put("AV", "5");
		provCodesHashMapItaly.put("BA", "5");
		provCodesHashMapItaly.put("BG", "5");
		provCodesHashMapItaly.put("BI", "5");
		provCodesHashMapItaly.put("BL", "5");
		provCodesHashMapItaly.put("BN", "5");
		provCodesHashMapItaly.put("BO", "5");
		provCodesHashMapItaly.put("BR", "5");
		provCodesHashMapItaly.put("BS", "5");
		provCodesHashMapItaly.put("BT", "5");
		provCodesHashMapItaly.put("BZ", "5");
		provCodesHashMapItaly.put("CA", "5");
		provCodesHashMapItaly.put("CB", "5");
		provCodesHashMapItaly.put("CE", "5");
		provCodesHashMapItaly.put("CH", "5");
		provCodesHashMapItaly.put("CI", "5");
		provCodesHashMapItaly.put("CL", "5");
		provCodesHashMapItaly.put("CN", "5");
		provCodesHashMapItaly.put("CO", "5");
		provCodesHashMapItaly.put("CR", "5");
		provCodesHashMapItaly.put("CS", "5");
		provCodesHashMapItaly.put("CT", "5");
		provCodesHashMapItaly.put("CZ", "5");
		provCodesHashMapItaly.put("EN", "5");
		provCodesHashMapItaly.put("FC", "5");
		provCodesHashMapItaly.put("FE", "5");
		provCodesHashMapItaly.put("FG", "5");
		provCodesHashMapItaly.put("FI", "5");
		provCodesHashMapItaly.put("FM", "5");
		provCodesHashMapItaly.put("FR", "5");
		provCodesHashMapItaly.put("GE", "5");
		provCodesHashMapItaly.put("GO", "5");
		provCodesHashMapItaly.put("GR", "5");
		provCodesHashMapItaly.put("IM", "5");
		provCodesHashMapItaly.put("IS", "5");
		provCodesHashMapItaly.put("KR", "5");
		provCodesHashMapItaly.put("LC", "5");
		provCodesHashMapItaly.put("LE", "5");
		provCodesHashMapItaly.put("LI", "5");
		provCodesHashMapItaly.put("LO", "5");
		provCodesHashMapItaly.put("LT", "5");
		provCodesHashMapItaly.put("LU", "5");
		provCodesHashMapItaly.put("MB", "5");
		provCodesHashMapItaly.put("MC", "5");
		provCodesHashMapItaly.put("MD", "5");
		provCodesHashMapItaly.put("ME", "5");
		provCodesHashMapItaly.put("MI", "5");
		provCodesHashMapItaly.put("MN", "5");
		provCodesHashMapItaly.put("MO", "5");
		provCodesHashMapItaly.put("MS", "5");
		provCodesHashMapItaly.put("MT", "5");
		provCodesHashMapItaly.put("NA", "5");
		provCodesHashMapItaly.put("NO", "5");
		provCodesHashMapItaly.put("NU", "5");
		provCodesHashMapItaly.put("OG", "5");
		provCodesHashMapItaly.put("OR", "5");
		provCodesHashMapItaly.put("OT", "5");
		provCodesHashMapItaly.put("PA", "5");
		provCodesHashMapItaly.put("PC", "5");
		provCodesHashMapItaly.put("PD", "5");
		provCodesHashMapItaly.put("PE", "5");
		provCodesHashMapItaly.put("PG", "5");
		provCodesHashMapItaly.put("PI", "5");
		provCodesHashMapItaly.put("PN", "5");
		provCodesHashMapItaly.put("PO", "5");
		provCodesHashMapItaly.put("PR", "5");
		provCodesHashMapItaly.put("PT", "5");
		provCodesHashMapItaly.put("PU", "5");
		provCodesHashMapItaly.put("PV", "5");
		provCodesHashMapItaly.put("PZ", "5");
		provCodesHashMapItaly.put("RA", "5");
		provCodesHashMapItaly.put("RC", "5");
		provCodesHashMapItaly.put("RE", "5");
		provCodesHashMapItaly.put("RG", "5");
		provCodesHashMapItaly.put("RI", "5");
		provCodesHashMapItaly.put("RM", "5");
		provCodesHashMapItaly.put("RN", "5");
		provCodesHashMapItaly.put("RO", "5");
		provCodesHashMapItaly.put("SA", "5");
		provCodesHashMapItaly.put("SI", "5");
		provCodesHashMapItaly.put("SO", "5");
		provCodesHashMapItaly.put("SP", "5");
		provCodesHashMapItaly.put("SR", "5");
		provCodesHashMapItaly.put("SS", "5");
		provCodesHashMapItaly.put("SV", "5");
		provCodesHashMapItaly.put("TA", "5");
		provCodesHashMapItaly.put("TE", "5");
		provCodesHashMapItaly.put("TN", "5");
		provCodesHashMapItaly.put("TO", "5");
		provCodesHashMapItaly.put("TP", "5");
		provCodesHashMapItaly.put("TR", "5");
		provCodesHashMapItaly.put("TS", "5");
		provCodesHashMapItaly.put("TV", "5");
		provCodesHashMapItaly.put("UD", "5");
		provCodesHashMapItaly.put("VA", "5");
		provCodesHashMapItaly.put("VB", "5");
		provCodesHashMapItaly.put("VC", "5");
		provCodesHashMapItaly.put("VE", "5");
		provCodesHashMapItaly.put("VI", "5");
		provCodesHashMapItaly.put("VR", "5");
		provCodesHashMapItaly.put("VS", "5");
		provCodesHashMapItaly.put("VT", "5");
		provCodesHashMapItaly.put("VV", "5");
	}

	/**
	 * Marca la pantalla como vista; siempre devuelve false
	 */
	public boolean showToolTip(String pantalla) {
		// The key pantalla is marked as seen the first time, but the method returns false in every
		// case, so no caller ever receives true. Needs setContext; failures are only printed.
		try {
			SharedPreferences sp = getContext().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
			boolean first = sp.getBoolean(pantalla, true);
			if (first) {
				Editor edit = sp.edit();
				edit.putBoolean(pantalla, false);
				edit.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isCaducated(Date endDate) {
		// A null end date counts as not expired; otherwise the result is true only when the
		// current time is strictly after endDate.
		if (endDate == null) {
			return false;
		}
		Date date = new Date();
		return date.after(endDate);
	}

	public String decimalFunction(Double d) {
		try {
			// Formats with two decimals, uses "." as separator whatever the locale, and drops a
			// ".00" tail. For example 12.5 gives "12.50" and 3.0 gives "3.00" then "3". A value
			// below 1 such as 0.5 is formatted by "###.00" as ".50", which is why a "0" is put in
			// front when the Double text starts with "0", giving "0.50". A null Double is caught
			// and gives "0".
			String temp = Double.toString(d);
			DecimalFormat decimalFormat = new DecimalFormat("###.00");
			String s;
			if (temp.startsWith("0")) {
				s = "0" + decimalFormat.format(Double.parseDouble(temp)).replace(",", ".");
			} else {
				s = decimalFormat.format(Double.parseDouble(temp)).replace(",", ".");
			}
			if (s.contains(".00")) {
				s = s.replace(".00", "");
			}
			return s;
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	public String decimalFunction(String d) {
		// Parsing happens outside the try of the Double overload, so a non-numeric or null string
		// throws here instead of returning "0".
		return decimalFunction(Double.parseDouble(d));
	}

	public void trackEvent(Activity ctx, String emma, String gAnalytics) {
		// The eMMa event is optional; the Tag Manager side always runs, storing gAnalytics as
		// "screenName" and pushing an "openScreen" event with the same value.
		if (emma != null) {
			eMMa.trackEvent(ctx, emma);
		}
		TagManager.getInstance(ctx).setVerboseLoggingEnabled(true);
		DataLayer dataLayer = TagManager.getInstance(ctx).getDataLayer();
		dataLayer.push("screenName", gAnalytics);
		dataLayer.pushEvent("openScreen", DataLayer.mapOf("screenName", gAnalytics));
	}

	public void onUserSignIn(Context context, String id) {
		// Sets the user id in the Tag Manager data layer and in AppsFlyer, then sends a
		// "registration" event with an empty value.
		TagManager.getInstance(context).getDataLayer().push("uid", id);
		AppsFlyerLib.setAppUserId(id);
		AppsFlyerLib.sendTrackingWithEvent(context, "registration", "");
	}

	public void trackUser(Activity ctx) {
		try {
			// Starts getCustomerVouchers, which sends the user details to eMMa once the voucher
			// call finishes.
			new getCustomerVouchers().execute(ctx);
		} catch (Exception e) {
			LogGrp.printStackTrace(e);
		}
	}

	public void trackCompra(Activity ctx, String paymentMethod) {
		// The cheque id stays "" when the cart has no cheque, because the failed lookup is
		// swallowed.
		String idCheque = "";
		long shippingprice = 0;
		try {
			idCheque = JalvetixConfig.getInstance().getUser().getMiCarro().getCheque().getId();
		} catch (Exception e) {
		}
		try {
			// Scales the shipping price by one million into a long; for example 2.5 becomes
			// 2500000. It stays 0 if the price cannot be read.
			shippingprice = (long) (getUser().getMiCarro().getShippingPrice() * 1E06);
		} catch (Exception e) {
		}
		Map<String, String> orderExtras = new HashMap<String, String>();
		orderExtras.put("PaymentMethod", paymentMethod);
		// A new random int serves as the order token on every call.
		orderExtras.put("OrderToken", Integer.toString(new Random().nextInt()));
		// Sends the order and its single product to eMMa, then an AppsFlyer "purchase" event
		// carrying the cart total as text. The user, cart and deal must exist and total and
		// special price must parse as floats, since failures here are not caught.
		eMMa.startOrder(ctx, getUser().getMiCarro().getDeal().getIncrementId(), getUser().getMemberId(),
				Float.parseFloat(getUser().getMiCarro().getTotal()), "EUR", idCheque, orderExtras);
		eMMa.addProduct(getUser().getMiCarro().getDeal().getSku(), getUser().getMiCarro().getDeal().getTitle(),
				getUser().getMiCarro().getQuantity().intValue(), Float.parseFloat(getUser().getMiCarro().getDeal().getSpecialPrice()));
		eMMa.trackOrder(ctx);
		AppsFlyerLib.sendTrackingWithEvent(ctx, "purchase", getUser().getMiCarro().getTotal());
		try {
			// Only the Tag Manager transaction push is guarded; its failure is logged and does not
			// undo the eMMa and AppsFlyer calls above.
			onPurchaseCompleted(getUser().getMiCarro(), String.valueOf(shippingprice), ctx);
		} catch (Exception e) {
			LogGrp.d("error trackeando cmopra ga");
			e.printStackTrace();
		}
	}

	public void onPurchaseCompleted(Carro c, String shippingprice, Context ctx) {
		DataLayer dataLayer = TagManager.getInstance(ctx).getDataLayer();
		ArrayList<Map<String, String>> purchasedItems = new ArrayList<Map<String, String>>();
		// One item map for the cart's single deal, with the quantity as text and the currency
		// fixed to EUR.
		HashMap<String, String> currentItem = new HashMap<String, String>();
		currentItem.put("name", c.getDeal().getTitle());
		currentItem.put("sku", c.getDeal().getSku());
		currentItem.put("category", c.getDeal().getMainCategory());
		currentItem.put("price", c.getDeal().getPrice());
		currentItem.put("currency", "EUR");
		currentItem.put("quantity", String.valueOf(c.getQuantity()));
		purchasedItems.add(currentItem);
		dataLayer.push(DataLayer.mapOf("event", "transaction", "transactionId", c.getDeal().getIncrementId(),
				"transactionTotal", c.getTotal(), "transactionAffiliation", "In-app Store", "transactionTax", 0,
				"transactionShipping", shippingprice, "transactionCurrency", "EUR", "transactionProducts", purchasedItems));
		// se limpian los datos de la transaccion en el dataLayer
		dataLayer.push(DataLayer.mapOf("transactionId", null, "transactionTotal", null, "transactionAffiliation", null,
				"transactionTax", null, "transactionShipping", null, "transactionCurrency", null, "transactionProducts", null));
	}

	public static void checkAdBall(Activity ctx) {
		eMMa.checkForAdBall(ctx);
	}

	public void trackWebView(Activity ctx, String label) {
		try {
			eMMa.checkForWebview(ctx, label);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public HashMap<String, Date> getCategoriesLastClick() {
		// A null or empty map is reseeded, so clearing it through the setter brings the defaults
		// back on the next read.
		if (categoriesLastClick == null) {
			initCategoriesLastClick();
		} else if (categoriesLastClick.size() == 0) {
			initCategoriesLastClick();
		}
		return categoriesLastClick;
	}

	public void setCategoriesLastClick(HashMap<String, Date> categoriesLastClick) {
		this.categoriesLastClick = categoriesLastClick;
	}

	private void initCategoriesLastClick() {
		categoriesLastClick = new HashMap<String, Date>();
		// Six fixed ids get dates one day apart in January 2000, from "137" (newest) down to "339"
		// (oldest), which gives them a fixed relative order when sorted by last click before any
		// real click.
		categoriesLastClick.put("137", stringToDate("06-01-2000 00:00:00", "dd-MM-yyyy HH:mm:ss"));
		categoriesLastClick.put("273", stringToDate("05-01-2000 00:00:00", "dd-MM-yyyy HH:mm:ss"));
		categoriesLastClick.put("2", stringToDate("04-01-2000 00:00:00", "dd-MM-yyyy HH:mm:ss"));
		categoriesLastClick.put("81", stringToDate("03-01-2000 00:00:00", "dd-MM-yyyy HH:mm:ss"));
		categoriesLastClick.put("290", stringToDate("02-01-2000 00:00:00", "dd-MM-yyyy HH:mm:ss"));
		categoriesLastClick.put("339", stringToDate("01-01-2000 00:00:00", "dd-MM-yyyy HH:mm:ss"));
	}

	public Date getLastClickFromCategory(String categoryId) {
		// An unknown id is stored with 01-01-1999, older than every seeded date, so it sorts after
		// them until it is clicked.
		if (getCategoriesLastClick().get(categoryId) == null) {
			getCategoriesLastClick().put(categoryId, stringToDate("01-01-1999 00:00:00", "dd-MM-yyyy HH:mm:ss"));
		}
		return getCategoriesLastClick().get(categoryId);
	}

	public void setLastClickToCategory(Context context, Category category) {
		// Top-level categories are searched first; on a match the click time is set, persisted
		// under "category_lastclick_<id>", sortedCategories is re-sorted by last click, and the
		// home side menu is rebuilt when the context is HomeActivity.
		if (getCategorias() != null) {
			boolean found = false;
			SharedPreferences sp = context.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
			for (int i = 0; i < getCategorias().size(); i++) {
				if (getCategorias().get(i).equals(category)) {
					Date date = new Date();
					getCategorias().get(i).setLastClick(date);
					sp.edit().putString("category_lastclick_" + category.getId(), dateToString(date, "dd-MM-yyyy HH:mm:ss")).commit();
					Collections.sort(getSortedCategories(),
							new Category.CategoriesComparator(Category.CategoriesComparator.CategoryOrder.kLastClick));
					if (context instanceof HomeActivity) {
						((HomeActivity) context).configMenuLateral();
					}
					found = true;
					break;
				}
			}
			// si no es una categoria se busca entre las subcategorias
			if (!found) {
				// Runs only when no top-level category matched; the click time goes under
				// "subcategory_lastclick_<id>", and the list is re-sorted after each match.
				for (int i = 0; i < getAllSubcategories().size(); i++) {
					Category c = getAllSubcategories().get(i);
					if (category.equals(c)) {
						Date date = new Date();
						getAllSubcategories().get(i).setLastClick(date);
						sp.edit().putString("subcategory_lastclick_" + category.getId(), dateToString(date, "dd-MM-yyyy HH:mm:ss"))
								.commit();
						Collections.sort(getAllSubcategories(),
								new Category.CategoriesComparator(Category.CategoriesComparator.CategoryOrder.kLastClick));
					}
				}
			}
			// Written on every call, whether or not any category or subcategory matched.
			sp.edit().putString("lastFamily", category.getId()).commit();
		}
	}

	public String dateToString(Date date, String format) {
		// Both helpers build a SimpleDateFormat in the default locale on each call; stringToDate
		// returns the current time when the text does not match the format.
		DateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}

	public Date stringToDate(String date, String format) {
		DateFormat df = new SimpleDateFormat(format);
		try {
			return df.parse(date);
		} catch (ParseException e) {
			LogGrp.printStackTrace(e);
			return new Date();
		}
	}

	public ArrayList<Category> getSortedCategories() {
		return sortedCategories;
	}

	public void setSortedCategories(ArrayList<Category> sortedCategories) {
		this.sortedCategories = sortedCategories;
	}

	public ArrayList<CiudadesConfigurationListener> getCiudadesConfigurationListeners() {
		// Created on first access so callers can always register; onCiudadesConfigurationChanged
		// then calls the listeners in registration order.
		if (ciudadesConfigurationListeners == null) {
			setCiudadesConfigurationListeners(new ArrayList<CiudadesConfigurationListener>());
		}
		return ciudadesConfigurationListeners;
	}

	public void setCiudadesConfigurationListeners(ArrayList<CiudadesConfigurationListener> ciudadesConfigurationListeners) {
		this.ciudadesConfigurationListeners = ciudadesConfigurationListeners;
	}

	public void onCiudadesConfigurationChanged() {
		for (CiudadesConfigurationListener listener : getCiudadesConfigurationListeners()) {
			listener.onCiudadesConfigurationChanged();
		}
	}

	public ArrayList<Activity> getOpenActivities() {
		// Lazily created; the shown code only creates and returns the list, while adding and
		// removing is left to callers.
		if (openActivities == null) {
			openActivities = new ArrayList<Activity>();
		}
		return openActivities;
	}

	public boolean isOpenCupones() {
		return openCupones;
	}

	public void setOpenCupones(boolean openCupones) {
		this.openCupones = openCupones;
	}

	public ArrayList<Category> getAllSubcategories() {
		// Never returns null: a null list, for example after setAllSubcategories(null), is
		// replaced by a new empty one.
		if (allSubcategories == null) {
			allSubcategories = new ArrayList<Category>();
		}
		return allSubcategories;
	}

	public void setAllSubcategories(ArrayList<Category> allSubcategories) {
		this.allSubcategories = allSubcategories;
	}

	/**
	 * Consulta los vales del usuario y envía sus datos a eMMa
	 */
	private class getCustomerVouchers extends AsyncTask<Activity, Void, Boolean> {
		/**
		 * Captured in doInBackground so onPostExecute can use the same Activity for preferences
		 * and the eMMa call.
		 */
		private Activity ctx;

		@Override
		protected Boolean doInBackground(Activity... params) {
			ctx = params[0];
			try {
				// Asks WSManager only when a user is logged in; without a user, or when any listed
				// exception is caught, the result is false.
				if (JalvetixConfig.getInstance().getUser() != null) {
					return WSManager.getInstance().getCustomerVouchers(ctx);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (GrpApiException e) {
				e.printStackTrace();
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			HashMap<String, String> user = new HashMap<String, String>();
			// On true, the country, email, city, full name, last purchase date and voucher flag
			// are sent; the flag is always "true" in this branch. Otherwise only country and city
			// are sent. Site "2" maps to "es" and every other site to "it".
			if (res != null && res) {
				if (JalvetixConfig.getInstance().getWebSiteId(ctx).equals("2")) {
					user.put("country", "es");
				} else {
					user.put("country", "it");
				}
				try {
					user.put("email", JalvetixConfig.getInstance().getUser().getMail());
					// The city comes from the current store, so a missing saved store makes this
					// throw; the exception is logged and nothing is sent to eMMa.
					user.put("city", JalvetixConfig.getInstance().getCurrentStore(ctx).getSegmentLabel());
					user.put("nombre", JalvetixConfig.getInstance().getUser().getName() + " "
							+ JalvetixConfig.getInstance().getUser().getLastName());
					user.put("lastBuyDate", JalvetixConfig.getInstance().getUser().getLastBuyDate());
					user.put("voucher", res.toString());
					eMMa.trackExtraUserInfo(ctx, user);
				} catch (Exception e) {
					LogGrp.printStackTrace(e);
				}
			} else {
				if (JalvetixConfig.getInstance().getWebSiteId(ctx).equals("2")) {
					user.put("country", "es");
				} else {
					user.put("country", "it");
				}
				try {
					user.put("city", JalvetixConfig.getInstance().getCurrentStore(ctx).getSegmentLabel());
					eMMa.trackExtraUserInfo(ctx, user);
				} catch (Exception e) {
					LogGrp.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Valida el checkout con PayPal y abre la web de pago
	 */
	public class PreCheckOutAsync extends AsyncTask<String, Void, String> {
		/**
		 * Progress dialog and error flag are kept on the task so onPostExecute can close the
		 * dialog and pick the branch.
		 */
		MyProgressDialog dialog;
		boolean error = false;

		@Override
		public void onPreExecute() {
			// Uses the static currentActivity, which startPayPal sets before execute().
			dialog = new MyProgressDialog(JalvetixConfig.currentActivity);
			dialog.mostra();
		}

		@Override
		protected String doInBackground(String... params) {
			String s;
			try {
				String idname = null;
				try {
					// The promo code's idname is optional: without a cart promo code the lookup
					// fails quietly and null is sent.
					idname = JalvetixConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname();
				} catch (Exception e) {
				}
				// Sends currentDeal, the PayPal pay-method id from params[0] and the cart's cheque
				// to WSManager; on any listed exception the message becomes the result and error
				// is set.
				s = WSManager.getInstance().preCheckOutValidation(JalvetixConfig.getInstance().currentDeal, params[0],
						JalvetixConfig.getInstance().getUser().getMiCarro().getCheque(), null, JalvetixConfig.currentActivity, idname);
			} catch (ClientProtocolException e) {
				error = true;
				s = e.getMessage();
			} catch (IOException e) {
				error = true;
				s = e.getMessage();
			} catch (JSONException e) {
				error = true;
				s = e.getMessage();
			} catch (NetworkException e) {
				error = true;
				s = e.getMessage();
			} catch (GrpApiException e) {
				error = true;
				s = e.er.getMessage();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String res) {
			LogGrp.i("res" + res);
			this.dialog.amaga();
			// A null result, which also happens when an exception has no message, shows the
			// generic network error on getContext() instead of currentActivity.
			if (res == null) {
				JalvetixConfig.getInstance().showError(JalvetixConfig.getInstance().getContext(),
						JalvetixConfig.getInstance().getContext().getResources().getString(R.string.error_networkerror));
			} else if (error) {
				JalvetixConfig.getInstance().showError(JalvetixConfig.currentActivity, res);
			} else {
				// On success the PayPal screen opens with FLAG_ACTIVITY_CLEAR_TOP, the cart's pay
				// method becomes the deal's "paypal_express" entry, and the calling Activity is
				// finished.
				Intent intent = new Intent(JalvetixConfig.currentActivity, PayPalWebView.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				JalvetixConfig.currentActivity.startActivity(intent);
				JalvetixConfig.getInstance().getUser().getMiCarro()
						.setPayMethod(getTipoPago(JalvetixConfig.PAYPAL, JalvetixConfig.getInstance().getUser().getMiCarro().getDeal()));
				JalvetixConfig.currentActivity.finish();
			}
		}
	}

	/**
	 * Realiza la compra de un deal gratuito
	 */
	public class CompraFree extends AsyncTask<Activity, Void, String> {
		private Activity a;
		MyProgressDialog dialog;
		boolean error = false;

		@Override
		public void onPreExecute() {
			// Built on comprafree and made non-cancelable, so the user cannot dismiss it while the
			// purchase runs.
			dialog = new MyProgressDialog(comprafree, false);
			dialog.cancel = false;
			dialog.setCancelable(false);
			dialog.mostra();
		}

		@Override
		protected String doInBackground(Activity... params) {
			a = params[0];
			String s;
			try {
				// The second argument to checkOutFree depends on the site: "dummy|2" for site "2",
				// "dummy|3" for any other.
				if (JalvetixConfig.getInstance().getWebSiteId(a).equalsIgnoreCase("2")) {
					s = WSManager.getInstance().checkOutFree(JalvetixConfig.getInstance().getUser().getMiCarro().getDeal(), "dummy|2", params[0]);
				} else {
					s = WSManager.getInstance().checkOutFree(JalvetixConfig.getInstance().getUser().getMiCarro().getDeal(), "dummy|3", params[0]);
				}
			} catch (ClientProtocolException e) {
				error = true;
				s = e.getMessage();
			} catch (IOException e) {
				error = true;
				s = e.getMessage();
			} catch (JSONException e) {
				error = true;
				s = e.getMessage();
			} catch (NetworkException e) {
				error = true;
				s = e.getMessage();
			} catch (GrpApiException e) {
				error = true;
				s = e.er.getMessage();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String res) {
			LogGrp.i("res" + res);
			this.dialog.amaga();
			// A null result, including an exception without a message, shows the generic network
			// error. On success the result is stored as the deal's increment id before
			// trackCompra, which sends that id to eMMa and Tag Manager, and the thank-you screen
			// replaces comprafree.
			if (res == null) {
				JalvetixConfig.getInstance().showError(comprafree, comprafree.getResources().getString(R.string.error_networkerror));
			} else if (!error) {
				LogGrp.e("compra success");
				JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().setIncrementId(res);
				JalvetixConfig.getInstance().trackCompra(comprafree, JalvetixConfig.PAYMENT_METHOD_FREE);
				Intent intento = new Intent(comprafree, GraciasActivity.class);
				comprafree.startActivity(intento);
				comprafree.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				comprafree.finish();
			} else {
				JalvetixConfig.getInstance().showError(comprafree, res);
			}
		}
	}
}
