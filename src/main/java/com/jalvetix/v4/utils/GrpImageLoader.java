/*
 * Static helpers that display a URL's image in an ImageView through the Universal Image Loader
 * singleton. One placeholder resource is shown while loading, for an empty URI and on failure.
 * Both overloads get their options from getImageLoaderOptions, which also performs a one-time
 * cache reset tracked in shared preferences.
 */
package com.jalvetix.v4.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class GrpImageLoader {

	/**
	 * Carga una imagen desde una URL sobre un ImageView
	 * 
	 * @param image
	 * @param urlString
	 * @param placeholder
	 * @param ctx
	 */
	public static void loadUrlOnImageView(ImageView image, String urlString, int placeholder, final Activity ctx) {
		ImageLoader.getInstance().displayImage(urlString, image, getImageLoaderOptions(placeholder, ctx));
	}

	public static void loadUrlOnImageView(ImageView image, String urlString, int placeholder, final Activity ctx, ImageLoadingListener lis) {
		// Same as the overload above, but the listener also receives the loader's loading events.
		ImageLoader.getInstance().displayImage(urlString, image, getImageLoaderOptions(placeholder, ctx), lis);
	}

	/**
	 * Creamos las opciones del Image Loader. La primera vez se vacían las cachés.
	 * 
	 * @param placeholder
	 * @param ctx
	 */
	private static DisplayImageOptions getImageLoaderOptions(int placeholder, Activity ctx) {
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.resetViewBeforeLoading(true);
		options.cacheInMemory(true);
		options.cacheOnDisc(true);
		options.showImageForEmptyUri(placeholder);
		options.showImageOnFail(placeholder);
		options.showStubImage(placeholder);
		DisplayImageOptions displayImageOptions = options.build();
		SharedPreferences prefs = ctx.getSharedPreferences("groupaliaprefs", Activity.MODE_PRIVATE);
		boolean primeraVez = prefs.getBoolean("v6_first_time", true);
		// The flag defaults to true, so the first call clears both caches before any image is
		// displayed. Storing false makes every later call skip the reset.
		if (primeraVez) {
			ImageLoader.getInstance().getMemoryCache().clear();
			ImageLoader.getInstance().getDiscCache().clear();
			prefs.edit().putBoolean("v6_first_time", false).commit();
		}
		return displayImageOptions;
	}
}
