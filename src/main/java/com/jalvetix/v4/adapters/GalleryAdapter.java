/*
 * Shows a list of image URLs as gallery items, recycling each row's single ImageView through a
 * holder. It loads each URL into that view, showing a placeholder until the image arrives.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.ImageLoaderDeluxe;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

	/**
	 * Starts empty, so getCount is 0 until setImages supplies a list; setImages replaces the list
	 * reference.
	 */
	private ArrayList<String> images = new ArrayList<String>();
	ImageLoaderDeluxe  imageloader;
	Activity activity;
	private LayoutInflater mInflater;

	public class ImageHolder {
		ImageView img;
	}

	public GalleryAdapter(Activity ctx) {
		this.imageloader = new ImageLoaderDeluxe(ctx);
		this.activity = ctx;
		this.mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public int getCount() {
		return getImages().size();

	}

	/**
	 * The item is the position itself, boxed as an Integer.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ImageHolder iHolder;
		if (convertView == null) {

			iHolder = new ImageHolder();
			convertView = mInflater.inflate(R.layout.item_gallery_image, null);
			iHolder.img = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(iHolder);
		} else {
			iHolder = (ImageHolder) convertView.getTag();
		}

		// The image is reloaded on every bind, so a recycled view switches to the image for its
		// new position.
		GrpImageLoader.loadUrlOnImageView(iHolder.img, getImages().get(position),
				R.drawable.placeholdergroupaliagris, activity);
		return convertView;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}
}
