/*
 * Configures the Selligent SDK and reports the current user to it. init picks debug or release
 * settings by build type and starts the SDK. updateOrRegisterUser sends the user's profile as a
 * property table. A "first" flag in private preferences decides the event type: a login event
 * while the flag is true, an update event otherwise. A successful login clears the flag and
 * re-sends the profile as an update. logout sets the flag back to true, so the next report is a
 * login again.
 */
package com.jalvetix.jalvetix.selligent;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.jalvetix.jalvetix.BuildConfig;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.utils.Utils;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.selligent.SelligentController;
import com.jalvetix.ui.activities.HomeActivity;
import com.selligent.sdk.SMCallback;
import com.selligent.sdk.SMClearCache;
import com.selligent.sdk.SMEvent;
import com.selligent.sdk.SMEventUserLogin;
import com.selligent.sdk.SMEventUserLogout;
import com.selligent.sdk.SMInAppRefreshType;
import com.selligent.sdk.SMManager;
import com.selligent.sdk.SMRemoteMessageDisplayType;
import com.selligent.sdk.SMSettings;

import java.util.Hashtable;

/**
 * Subclasses supply setUpRelease and setUpDebug, which init calls before the SDK is started.
 */
public abstract class SelligentCtrl {

	/**
	 * Filled lazily by getInstance. Because its type is assigned to a SelligentCtrl return,
	 * SelligentController is the concrete subclass used at runtime.
	 */
	private static SelligentController selligentInstance;
	/**
	 * Preference key for the first-time flag; read by isFirstTime and written by setFirstTime.
	 */
	private static final String FIRST_TIME = "first";
	/**
	 * Name of the private preferences file that holds the first-time flag.
	 */
	private static final String SELLIGENT_PREF = "Selligent.Pref.group";
	public static final String TAG = SelligentCtrl.class.getSimpleName();

	public SelligentCtrl() {

	}

	/**
	 * Inicializa selligent
	 */
	public void init(Application app) {
		// Every field below is assigned to this object before it is handed to start, so it must be
		// fully set up first.
		SMSettings settings = new SMSettings();

		// The comparison ignores case, so "Release" also counts as release. Any other type, such
		// as "debug", takes the debug setup and minutely in-app refreshes; release refreshes
		// hourly.
		if(!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
			setUpDebug(settings);
		} else {
			setUpRelease(settings);
		}

		if(!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
			settings.InAppMessageRefreshType = SMInAppRefreshType.Minutely;
		} else {
			settings.InAppMessageRefreshType = SMInAppRefreshType.Hourly;
		}

		if(!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
			settings.InAppContentRefreshType = SMInAppRefreshType.Minutely;
		} else {
			settings.InAppContentRefreshType = SMInAppRefreshType.Hourly;
		}

		settings.ClearCacheIntervalValue = SMClearCache.Week;
		settings.RemoteMessageDisplayType = SMRemoteMessageDisplayType.Notification;
		// SDK logging is on for every build type except release.
		SMManager.DEBUG = BuildConfig.BUILD_TYPE.equalsIgnoreCase("release") ? false : true;
		SMManager.getInstance().start(settings, app);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
		}

		if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
		}
		// Sets the activity class the SDK uses for notifications; it is assigned after start.
		SMManager.NOTIFICATION_ACTIVITY = HomeActivity.class;
	}

	protected abstract void setUpRelease(SMSettings settings);

	protected abstract void setUpDebug(SMSettings settings);

	/**
	 * Envia una generacion de notificación para probar
	 */
	private void generateAtestNotification(Application application) {
		NotificationManager mNotifyMgr = (NotificationManager) application.getSystemService(application.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(application);
		// The fixed id 1 means each call posts over the same notification instead of adding a new
		// one.
		int mNotificationId = 1;

		// Icons are set only below Lollipop.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setSmallIcon(R.drawable.app_icon);
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(application.getResources(), R.drawable.app_icon));
		}
		mNotifyMgr.notify(mNotificationId, mBuilder.build());

	}

	/**
	 * Devuelve la instancia del controlador
	 */
	public static SelligentCtrl getInstance() {
		// Creates the controller on the first call and hands back that same object on every later
		// call.
		if (selligentInstance == null) {
			selligentInstance = new SelligentController();
		}
		return selligentInstance;
	}

	/**
	 * Actualiza o registra el usuario
	 */
	private void updateUserData(final Context context, final User user) {

		// Hashtable rejects null values, so each value below falls back to "undefined" when the
		// user or a field is missing or empty.
		Hashtable<String, String> properties = new Hashtable<>();
		properties.put("user_name", (user != null && !TextUtils.isEmpty(user.getName())) ? user.getName() : "undefined");
		properties.put("user_lastname", (user != null && !TextUtils.isEmpty(user.getLastName())) ?
				user.getLastName() : "undefined");
		properties.put("user_mail", (user != null && !TextUtils.isEmpty(user.getMail())) ? user.getMail() : "undefined");
		properties.put("USER_ID", (user != null && !TextUtils.isEmpty(user.getId())) ? user.getId() : "undefined");
		properties.put("MAIL", (user != null && !TextUtils.isEmpty(user.getMail())) ? user.getMail() : "undefined");
		properties.put("NAME", (user != null && !TextUtils.isEmpty(user.getName())) ? user.getName() : "undefined");
		properties.put("user_country", "es");
		// An empty segment label for the current store is sent as "undefined".
		properties.put("user_homecity", !TextUtils.isEmpty(AppConfig.getInstance().getCurrentStore(context).getSegmentLabel()) ?
				AppConfig.getInstance().getCurrentStore(context).getSegmentLabel() : "undefined");
		// SDK_INT is sent as decimal text; for example, level 23 becomes "23".
		properties.put("DEVICE_OS", !TextUtils.isEmpty(String.valueOf(Build.VERSION.SDK_INT)) ? String.valueOf(Build.VERSION.SDK_INT) :
				"undefined");
		properties.put("DEVICE_SOURCE", "Android");
		properties.put("DEVICE_MODEL", Utils.getDeviceName());

		// The push token is added only when the SDK already has a non-empty one.
		if(context != null && !TextUtils.isEmpty(SMManager.getInstance().getGCMToken()))
			properties.put("DEVICE_TOKEN", SMManager.getInstance().getGCMToken());

		if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
			// Non-release builds append the build type. For example, version "2.1" in a "debug"
			// build is sent as "2.1debug".
			properties.put("APP_VERSION", BuildConfig.VERSION_NAME + BuildConfig.BUILD_TYPE);
		} else {
			properties.put("APP_VERSION", BuildConfig.VERSION_NAME);
		}

		properties.put("LANG", "es");
		// An empty store id or "0" becomes "undefined". For example, "0" is sent as "undefined",
		// while "12" is sent as "12". IDCITY on the next line carries the same value.
		properties.put("user_cityid", (!TextUtils.isEmpty(String.valueOf(AppConfig.getInstance().getCurrentStore(context).getStoreId())) && !AppConfig.getInstance().getCurrentStore(context).getStoreId().equalsIgnoreCase("0")  ? AppConfig.getInstance().getCurrentStore(context).getStoreId() : "undefined"));
		properties.put("IDCITY", (!TextUtils.isEmpty(String.valueOf(AppConfig.getInstance().getCurrentStore(context).getStoreId())) && !AppConfig.getInstance().getCurrentStore(context).getStoreId().equalsIgnoreCase("0")  ? AppConfig.getInstance().getCurrentStore(context).getStoreId() : "undefined"));

		// Informacion User
		if (isFirstTime(context)) {
			properties.put("EventType", "login");
			SMEventUserLogin loginEvent = new SMEventUserLogin((user != null && !TextUtils.isEmpty(user.getMail())) ?
					user.getMail() : "undefined", properties, new SMCallback() {
				@Override
				public void onSuccess(final String s) {
					// Clearing the flag before the recursive call makes the second pass take the
					// update branch, so it recurses only once.
					setFirstTime(false, context);
					updateUserData(context, user);
				}

				@Override
				public void onError(final int i, final Exception e) {
					// Leaving the flag true makes the next report retry the login.
					setFirstTime(true, context);
				}
			});
			SMManager.getInstance().sendSMEvent(loginEvent);
		} else {
			properties.put("EventType", "update");
			// Both result callbacks of the update event ignore the outcome.
			SMEvent registerEvent = new SMEvent(properties, new SMCallback() {
				@Override
				public void onSuccess(final String s) {

				}

				@Override
				public void onError(final int i, final Exception e) {

				}
			});
			SMManager.getInstance().sendSMEvent(registerEvent);
		}
	}

	/**
	 * Primera vez inicio aplicacion.
	 * 
	 * @param firstTime
	 * @param ctx
	 */
	public static void setFirstTime(boolean firstTime, Context ctx) {
		// apply writes in the background. isFirstTime reads the same file and key, so later reads
		// in this process see the new value.
		SharedPreferences prefs = ctx.getSharedPreferences(SELLIGENT_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(FIRST_TIME, firstTime);
		edit.apply();
	}

	/**
	 * Notifica al SDK de selligent que se ha realizado un logout
	 *
	 * @param  user usuario que ha hecho logout.
	 */
	public void logout(Context context, User user) {
		// A null user sends nothing and leaves the flag unchanged.
		if (user != null) {
			// Resetting the flag makes the next updateUserData send a login event.
			setFirstTime(true, context);
            Hashtable<String, String> properties = new Hashtable<String, String>();
            String user_mail = user.getMail();
            properties.put("user_mail", user_mail != null ? user_mail : "undefined");
            properties.put("MAIL", user_mail != null ? user_mail : "undefined");

			SMEventUserLogout event = new SMEventUserLogout(user.getMail(), properties, new SMCallback() {
				@Override
				public void onSuccess(final String s) {

				}

				@Override
				public void onError(final int i, final Exception e) {

				}
			});

			SMManager.getInstance().sendSMEvent(event);
		}
	}

	/**
	 * Actualiza o registra el usuario actual
	 */
	public void updateOrRegisterUser(Context ctx) {
		// The current user may be null, in which case every user field is reported as "undefined".
		updateUserData(ctx, AppConfig.getInstance().getUser());
	}

	/**
	 * Obtiene informacion si es la primera vez que se abre la aplicacion.
	 *
	 * @return
	 */
	private boolean isFirstTime(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(SELLIGENT_PREF, Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install, or one whose flag was never written, starts with a
		// login event.
		return preferences.getBoolean(FIRST_TIME, true);
	}
}
