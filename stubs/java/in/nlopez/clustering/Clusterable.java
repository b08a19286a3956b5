// Stand-in for the in.nlopez clustering library: anything with a map position.
package in.nlopez.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface Clusterable {

	LatLng getPosition();
}
