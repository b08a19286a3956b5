// Stand-in for the Clusterkraf library: hears info-window clicks with the marker's cluster first.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnInfoWindowClickDownstreamListener {

	/** @return true when the click is handled, so Clusterkraf's own click behaviour is skipped */
	boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint);
}
