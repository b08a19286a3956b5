/*
 * Pairs a deal with a map position for the clustering library, and getPointKey turns that position
 * into a text key.
 */
package com.jalvetix.maps.clusters;

import com.google.android.gms.maps.model.LatLng;
import com.jalvetix.v4.model.Deal;

import in.nlopez.clustering.Clusterable;

public class JalvetixPoi implements Clusterable {
	private Deal deal;
	private LatLng position;

	public JalvetixPoi(Deal deal, LatLng position) {
		setDeal(deal);
		this.position = position;
	}
	
	public String getPointKey() {
		// Joins latitude and longitude with a dash, e.g. (41.5, 2.1) gives "41.5-2.1".
		return new Double(position.latitude).toString()+"-"+new Double(position.longitude).toString();
	}

	@Override
	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;

	}

	public Deal getDeal() {
		return deal;
	}

	public void setDeal(Deal deal) {
		this.deal = deal;
	}

}
