/*
 * Binds Store rows for a city chooser: label, optional distance and a radio mark. The radio
 * buttons do not hold the choice. The single index checked does, and each bind recomputes the mark
 * from position == checked, so at most one row is marked. Changes to checked or localizado show up
 * only after notifyDataSetChanged().
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.util.ArrayList;

/**
 * City list with a single-choice mark. The caller moves the mark through checked and turns the
 * distance column on with localizado.
 */
public class CiudadesAdapter extends BaseAdapter {

	private ArrayList<Store> stores;
	private LayoutInflater mInflater;

	/**
	 * Position of the marked row, or -1 when none is marked. It starts on the current city.
	 */
	public int checked = -1;
	/**
	 * When true, each row shows getDistance() followed by " km"; when false, that column is
	 * hidden.
	 */
	public boolean localizado = false;

	private class ViewHolder {
		TextView name;
		TextView distance;
		RadioButton mark;
	}

	public CiudadesAdapter(Activity context, ArrayList<Store> stores) {
		this.stores = stores;
		this.mInflater = context.getLayoutInflater();
		Store current = JalvetixConfig.getInstance().getCurrentStore(context);
		if (current != null && stores != null) {
			// indexOf uses Store.equals; when the current store is not in the list it gives -1 and
			// no row is marked.
			checked = stores.indexOf(current);
		}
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_ciudad, null);
			holder.name = (TextView) convertView.findViewById(R.id.ciudad_name);
			holder.distance = (TextView) convertView.findViewById(R.id.ciudad_distance);
			holder.mark = (RadioButton) convertView.findViewById(R.id.ciudad_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Store store = getItem(position);
		holder.name.setText(store.getSegmentLabel());
		if (localizado) {
			holder.distance.setText(store.getDistance() + " km");
			holder.distance.setVisibility(View.VISIBLE);
		} else {
			holder.distance.setVisibility(View.GONE);
		}
		// Set on every bind so a recycled radio button never keeps another row's mark.
		holder.mark.setChecked(position == checked);
		return convertView;
	}
}
