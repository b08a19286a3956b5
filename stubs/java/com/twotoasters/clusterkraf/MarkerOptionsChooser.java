// Stand-in for the Clusterkraf library: the caller's say on how each cluster's marker looks.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MarkerOptionsChooser {

	public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
