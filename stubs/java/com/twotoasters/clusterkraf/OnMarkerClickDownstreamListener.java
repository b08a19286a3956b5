// Stand-in for the Clusterkraf library: hears marker clicks with the marker's cluster first.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnMarkerClickDownstreamListener {

	/** @return true when the click is handled, so Clusterkraf's own click behaviour is skipped */
	boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
