/*
 * Shows each Correo in arrayCorreos as one line of text, reusing a row by resetting its text,
 * since each row has a single view.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Correo;

import java.util.ArrayList;

/**
 * The e-mail addresses of one contact, to pick the one the invitation goes to. The caller sets
 * arrayCorreos and then calls notifyDataSetChanged().
 */
public class CorreoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Public and possibly null; while it is null the list has no rows, so getItem is only called
	 * once it is set.
	 */
	public ArrayList<Correo> arrayCorreos;

	public CorreoAdapter(Activity context) {
		this.mInflater = context.getLayoutInflater();
	}

	public int getCount() {
		return arrayCorreos != null ? arrayCorreos.size() : 0;
	}

	public Correo getItem(int position) {
		return arrayCorreos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_correo, null);
		}
		((TextView) convertView.findViewById(R.id.correo_text)).setText(getItem(position).getCorreo());
		return convertView;
	}
}
