/*
 * Marker subtype of the Maps camera-change listener, adding no methods of its own.
 */
package com.twotoasters.clusterkraf.util;

import com.google.android.gms.maps.GoogleMap;

public interface OnCameraChangeDownstreamListener extends GoogleMap.OnCameraChangeListener {
}
