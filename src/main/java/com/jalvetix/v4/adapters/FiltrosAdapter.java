/*
 * Shows a list of categories, each row with a name, an icon loaded by URL, and a checkbox that
 * mirrors the category's checked state. Rows are recycled through a ViewHolder. Each row's
 * clickable area is tagged with its position and given the public escolta listener, which callers
 * assign directly.
 */
package com.jalvetix.v4.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.utils.RobotoTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FiltrosAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<Category> categories;
	private LayoutInflater mInflater;

	public View.OnClickListener escolta;
	public int borra = 0;

	public class ViewHolder {

		ImageView img;
		CheckBox disclosure;
		RobotoTextView name;
		RelativeLayout clicable;

	}

	public FiltrosAdapter(ArrayList<Category> categories, Context context) {
		this.ctx = context;
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.categories = categories;
	}

	/**
	 * A null category list counts as empty.
	 */
	public int getCount() {
		return getCategories() != null ? getCategories().size() : 0;
	}

	/**
	 * Returns null for every position; callers reach categories through getCategories instead.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.cell_category_layout_filtros, null);
			holder.img = (ImageView) convertView.findViewById(R.id.category_img);
			holder.disclosure = (CheckBox) convertView
					.findViewById(R.id.disclosure_img);
			holder.name = (RobotoTextView) convertView.findViewById(R.id.category_name);
			holder.clicable = (RelativeLayout) convertView
					.findViewById(R.id.clicable);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Category cat = getCategories().get(position);
		
		holder.name.setText(cat.getName());
				// Uses the shared ImageLoader singleton, which must already be initialised, as the
				// deal adapters' constructors do.
				ImageLoader.getInstance().displayImage(
						getIconoResource(cat.getId()), holder.img);

		// The checkbox is set on every bind, both ways, because a recycled row still holds the
		// previous category's state.
		if (cat.isChecked()) {
			holder.disclosure.setChecked(true);
		} else {
			holder.disclosure.setChecked(false);
		}

		// The listener receives the position through the tag and must map it back into
		// getCategories.
		holder.clicable.setOnClickListener(escolta);
		holder.clicable.setTag(position);

		return convertView;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<Category> categories) {
		this.categories = categories;
	}
	/**
	 * Builds the icon URL from the urlimagesdirectorio string resource; id "7" gives that base
	 * followed by "/high/7.png".
	 */
	public String getIconoResource(String id) {
		return  ctx.getResources().getString(
				R.string.urlimagesdirectorio)
				+ "/high/" + id + ".png";

	}

}
