/*
 * Opens the tapped marker's info window and returns false; the stored context is never read.
 */
package com.jalvetix.maps.clusters;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;

import java.lang.ref.WeakReference;

public class ToastedOnMarkerClickDownstreamListener implements OnMarkerClickDownstreamListener {

	private final WeakReference<Context> contextRef;

	public ToastedOnMarkerClickDownstreamListener(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	@Override
	public boolean onMarkerClick(Marker marker, ClusterPoint cluster) {
		marker.showInfoWindow();
		return false;
	}
}
