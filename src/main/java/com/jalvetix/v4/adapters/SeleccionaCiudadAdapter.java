/*
 * Starts with no stores and shows no rows until setStores is called. Each row shows a store's
 * getSegmentLabel() and, only while the config singleton holds a location, its getDistance() in
 * km. The location is checked on every bind, so rows drawn before and after a location arrives can
 * differ until the next refresh.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.util.ArrayList;

/**
 * Cities near the user, offered by the splash dialog: name, and the distance when a location is
 * known.
 */
public class SeleccionaCiudadAdapter extends BaseAdapter {

	private ArrayList<Store> stores;
	private LayoutInflater mInflater;

	public SeleccionaCiudadAdapter(Activity context) {
		this.mInflater = context.getLayoutInflater();
	}

	public int getCount() {
		return stores != null ? stores.size() : 0;
	}

	public Store getItem(int position) {
		return stores.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_selecciona_ciudad, null);
		}
		Store store = getItem(position);
		((TextView) convertView.findViewById(R.id.selecciona_ciudad_name)).setText(store.getSegmentLabel());
		TextView distance = (TextView) convertView.findViewById(R.id.selecciona_ciudad_distance);
		if (JalvetixConfig.getInstance().getLocation() != null) {
			distance.setText(store.getDistance() + " km");
			distance.setVisibility(View.VISIBLE);
		} else {
			// Hidden explicitly so that a recycled row does not keep a distance from a bind made
			// while a location was known.
			distance.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Replacing the list does not refresh the view; notifyDataSetChanged() has to follow.
	 */
	public void setStores(ArrayList<Store> stores) {
		this.stores = stores;
	}
}
