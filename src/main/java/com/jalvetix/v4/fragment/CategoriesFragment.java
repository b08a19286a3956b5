/*
 * Reads the current categories from the config singleton in onCreateView and keeps them in a field
 * that both the inner adapter and the click listener use. A tap therefore resolves against the
 * same list that is drawn. The adapter binds the name and builds the icon URL for each row, and
 * the listener sends the chosen Category in the intent under the key "category".
 */
package com.jalvetix.v4.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvetix.jalvetix.DetalleCategoriaActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.util.ArrayList;

/**
 * All the categories of the current city, one row each with its icon. A tap opens the category
 * detail screen, as the category tiles of the home screen do.
 */
public class CategoriesFragment extends Fragment {

	private ArrayList<Category> categories;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.categories_fragment, null);

		// Read each time the view is created; if the config later replaces its list with a new
		// one, this field keeps the old list until the view is created again.
		categories = JalvetixConfig.getInstance().getCategorias();

		ListView llista = (ListView) view.findViewById(R.id.categoriesList);
		llista.setAdapter(new CategoriesAdapter(inflater));
		llista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), DetalleCategoriaActivity.class);
				// position indexes the same list the adapter draws; this putExtra overload needs
				// Category to be Serializable or Parcelable.
				intent.putExtra("category", categories.get(position));
				getActivity().startActivity(intent);
				// Called right after startActivity so the new screen slides in from the right
				// while this one stays in place.
				getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			}
		});
		return view;
	}

	private class CategoriesAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		CategoriesAdapter(LayoutInflater inflater) {
			this.mInflater = inflater;
		}

		@Override
		public int getCount() {
			// A null list shows no rows.
			return categories != null ? categories.size() : 0;
		}

		@Override
		public Category getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_categoria, null);
			}
			Category category = getItem(position);
			((TextView) convertView.findViewById(R.id.categoryName)).setText(category.getName());
			// Same icon URL as the lists of deals: base, screen density, then "<id>.png".
			GrpImageLoader.loadUrlOnImageView((ImageView) convertView.findViewById(R.id.categoryIcon),
					getString(R.string.urlimagesdirectorio) + "/"
							+ JalvetixConfig.getInstance().getTypeDensityScreen(getActivity()) + "/"
							+ category.getId() + ".png",
					R.drawable.placeholdergroupaliagris, getActivity());
			return convertView;
		}
	}
}
