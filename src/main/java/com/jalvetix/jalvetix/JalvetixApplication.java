/*
 * Holds the process-wide state. onCreate sets up the image loader and gives the config singleton a
 * context before any activity runs, and everything else is used on demand. initContainer blocks
 * until the Tag Manager container is loaded. getTracker lazily builds one analytics tracker per
 * TrackerName and caches it, and the two static fields carry values between screens for as long as
 * the process lives.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.jalvetix.v4.utils.GrpCategoryPushCallback;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

/**
 * Application class: starts the image loader, loads the Tag Manager container, pushes values to
 * its data layer and hands out the analytics trackers. It also keeps the values that screens
 * pass on to later screens (the push-category callback and a pending promo code).
 */
public class JalvetixApplication extends Application {

	private static final String CONTAINER_ID = "GTM-JALVETIX";
	private static final String PROPERTY_ID = "UA-JALVETIX-1";

	/**
	 * Opens a category delivered by a push. HomeActivity sets it once the categories are loaded.
	 */
	public static GrpCategoryPushCallback categoryCallback;

	/**
	 * Promo code waiting for the next purchase. CompraActivity types it in and clears it.
	 */
	public static String promocode;

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Universal Image Loader will not display anything until init has run, so it is done here,
		// before any screen can ask for an image.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// SplashActivity replaces it with itself; this one serves screens reached without it.
		JalvetixConfig.getInstance().setContext(this);
	}

	/**
	 * Loads the default container shipped in res/raw and waits for it, so the holder is stored
	 * before ContainerHolderSingleton returns it.
	 */
	public void initContainer() {
		// await() blocks the calling thread until the container result is available.
		ContainerHolder holder = TagManager.getInstance(this)
				.loadContainerDefaultOnly(CONTAINER_ID, R.raw.gtm_default_container).await();
		ContainerHolderSingleton.setContainerHolder(holder);
	}

	public static void pushToTagManager(Activity activity, String key, String value) {
		// Static, so any activity can push without a reference to this object; each call adds one
		// key/value pair to the shared data layer.
		TagManager.getInstance(activity).getDataLayer().push(key, value);
	}

	/**
	 * Synchronized so that two threads asking for the same name cannot both create a tracker. The
	 * first call per name creates and caches it, and later calls return the cached one. Every name
	 * uses the same PROPERTY_ID.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
