/*
 * Lists deals in one of two modes picked from the launching intent. With a "searchText" extra, it
 * shows search results and records the query and its time on the A4S device info. Otherwise it
 * shows the "category" extra and its icon. The activity adds itself to AppConfig's open-activities
 * list on create and removes itself on destroy. Back and toolbar home both go through goBack.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.ui.fragments.DealsFragment;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DealsActivity extends MyFragmentActivityExtended {

	/**
	 * Non-null only in search mode. It selects the exit animation in goBack and the view reported
	 * in onResume.
	 */
	private String searchText;
	private Category mainCategory;
	private ArrayList<Deal> deals;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buscador_activity_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.homeNavbarLayout);
		setSupportActionBar(toolbar);
        EturUtils eturUtils = new EturUtils();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// getExtras must be non-null. A search text takes priority over a category.
		if (getIntent().getExtras().containsKey("searchText")) {
			this.searchText = getIntent().getExtras().getString("searchText");
			configureActionBar(getString(R.string.home_searchLabel), true, null, null);
			// When the activity is recreated, the fragment manager restores the existing fragment,
			// so it is added only on a fresh start.
			if (savedInstanceState == null) {
				fragmentTransaction.add(R.id.searchFrameLayout, DealsFragment.newInstance(searchText, null)).commit();
			}
            Bundle bundle = new Bundle();
            bundle.putString("last_search", searchText);
            // Hour 00-23 and every field zero-padded, so 00:05:07 is written as "00:05:07".
            String userActionTime = "yyyy-MM-dd HH:mm:ss";
            // Uses the device's default locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat(userActionTime);
            bundle.putString("last_search_date", formatter.format(new Date()));
            A4S.get(this).updateDeviceInfo(bundle);
		} else {
			// In this mode the category extra is required; getName is called on it right away.
			mainCategory = (Category) getIntent().getExtras().get("category");
			configureActionBar(mainCategory.getName(), true, R.menu.actionbarmenu, null);
			ImageView categoryIcon = (ImageView) findViewById(R.id.home_navbar_category_icon);

			// The icon is shown only for categories with subcategories. Its URL has the form
			// base/density/id.png; for example, category id 7 gives ".../<density>/7.png".
			if (mainCategory.getSubCategories() != null && mainCategory.getSubCategories().size() > 0) {
				GrpImageLoader.loadUrlOnImageView(categoryIcon, getString(R.string.urlimagesdirectorio) + "/" +
						AppConfig.getInstance().getTypeDensityScreen(this) + "/" + mainCategory.getId() + ".png", 0, this);
				categoryIcon.setVisibility(View.VISIBLE);
			}

			if (savedInstanceState == null) {
				fragmentTransaction.add(R.id.searchFrameLayout, DealsFragment.newInstance(mainCategory)).commit();
			}
		}

		AppConfig.getInstance().getOpenActivities().add(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			break;
		case R.id.search:
			Intent intent = new Intent(this, BuscadorActivity.class);
			// The "animation" extra is set to true, paired with the slide-in transition below.
			intent.putExtra("animation", true);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void goBack() {
		// Hides the keyboard before closing, since search mode can leave it open.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		finish();
		// Search results close with no animation; category lists slide out to the right.
		if (searchText != null) {
			overridePendingTransition(R.anim.nothing, R.anim.nothing);
		} else {
			overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate.
		AppConfig.getInstance().getOpenActivities().remove(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Notificar busqueda a Adforscreen.
		if (searchText != null) {
			A4S.get(this).setView("SearchResults");
		}
	}
}
