/*
 * Shows each String of letras as one row of row_letra, reusing rows by resetting their text. A
 * null list shows no rows.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvetix.jalvetix.R;

import java.util.ArrayList;

/**
 * Alphabet index beside the contact list: one letter per row.
 */
public class LetrasAdapter extends BaseAdapter {

	/**
	 * The caller's list is stored by reference, so changes the caller makes to it appear after
	 * notifyDataSetChanged().
	 */
	private ArrayList<String> letras;
	private LayoutInflater mInflater;

	public LetrasAdapter(Activity context, ArrayList<String> letras) {
		this.letras = letras;
		this.mInflater = context.getLayoutInflater();
	}

	public int getCount() {
		return letras != null ? letras.size() : 0;
	}

	public String getItem(int position) {
		return letras.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_letra, null);
		}
		((TextView) convertView.findViewById(R.id.letra_text)).setText(getItem(position));
		return convertView;
	}
}
