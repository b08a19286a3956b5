/*
 * Shows a deal's pictures in a Gallery: onCreate reads the Deal from the "plan" intent extra,
 * copies its media gallery URLs into a list and hands that list to a GalleryAdapter set on the
 * view.
 */
package com.jalvetix.v4.utils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Gallery;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.adapters.GalleryAdapter;
import com.jalvetix.v4.model.Deal;

import java.util.ArrayList;

public class GalleryImage extends Activity {
	Deal plan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallerylayout);

		plan = (Deal) getIntent().getExtras().get("plan");

		GalleryAdapter imgAdapter = new GalleryAdapter(this);

		Gallery gal = (Gallery) findViewById(R.id.detallegallery);

		ArrayList<String> imgUrlArray = new ArrayList<String>();

		if (plan.getMediaGallery() != null && plan.getMediaGallery().size() > 0) {
			for (int i = 0; i < plan.getMediaGallery().size(); i++) {
				imgUrlArray.add(plan.getMediaGallery().get(i));
			}
		} else {
			// Used when the gallery is null or empty, so the adapter always receives exactly one
			// entry.
			imgUrlArray.add(plan.getImage());
		}	
		imgAdapter.setImages(imgUrlArray);
		gal.setAdapter(imgAdapter);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
