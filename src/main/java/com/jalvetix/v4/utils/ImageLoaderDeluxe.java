/*
 * The constructor neither stores nor uses its activity, so creating one does nothing.
 */
package com.jalvetix.v4.utils;

import android.app.Activity;

/**
 * Only held as a field by GalleryAdapter and SeleccionaunamigoActivity; images are loaded through
 * GrpImageLoader, so no member is used.
 */
public class ImageLoaderDeluxe {

	public ImageLoaderDeluxe(Activity activity) {
	}
}
