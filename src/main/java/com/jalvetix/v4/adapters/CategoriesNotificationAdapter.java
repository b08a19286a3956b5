/*
 * Lists categories that the caller owns, taking the name and checked flag from each one on every
 * bind, and sends clicks to the public escolta listener. The box is re-set from isChecked() each
 * time a row is bound, so escolta has to update the Category too. Otherwise a recycled row falls
 * back to the old state.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Category;

import java.util.ArrayList;

/**
 * Notification preferences: one check box per category, named after it and mirroring
 * isChecked(). A tap toggles the box itself and calls escolta, whose view tag is the Integer
 * position.
 */
public class CategoriesNotificationAdapter extends BaseAdapter {

	private ArrayList<Category> categories;
	private LayoutInflater mInflater;

	public View.OnClickListener escolta;

	public CategoriesNotificationAdapter(Activity context, ArrayList<Category> categories) {
		this.mInflater = context.getLayoutInflater();
		this.categories = categories;
	}

	public int getCount() {
		// A null list counts as empty, which keeps getItem from being called on it.
		return getCategories() != null ? getCategories().size() : 0;
	}

	public Category getItem(int position) {
		return getCategories().get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_categoria_notificacion, null);
		}
		Category cat = getItem(position);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.notificacion_check);
		check.setText(cat.getName());
		// Set every time: a recycled box keeps the previous row's state.
		check.setChecked(cat.isChecked());
		// escolta is read when a row is bound, so it must be assigned before the list draws; rows
		// bound while it is null get no listener.
		check.setOnClickListener(escolta);
		// The listener reads the Integer position from this tag.
		check.setTag(position);
		return convertView;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<Category> categories) {
		this.categories = categories;
	}
}
