/*
 * Shows a DetalleCategoryFragment for the Category passed as the "category" extra. The toolbar
 * shows the category name and an icon URL built from the screen density and category id. Each
 * resume reports an A4S view named after the category. The activity is kept in AppConfig's
 * open-activities list from create to destroy.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.ui.fragments.DetalleCategoryFragment;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.webservice.AppConfig;

public class DetalleCategoriaActivity extends MyFragmentActivityExtended {

	private Category category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detalle_category_activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.homeNavbarLayout);
        setSupportActionBar(toolbar);
        EturUtils eturUtils = new EturUtils();

        // The intent extras must hold a Category under "category"; onResume also relies on its
        // name.
        category = (Category) getIntent().getExtras().get("category");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Skipped on recreation, because the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.categoryFrameLayout, DetalleCategoryFragment.newInstance(this, category)).commit();
        }
        // For example, category id 3 gives an icon URL ending in "/<density>/3.png".
        configureActionBar(category.getName(), true, R.menu.actionbarmenu,
                getString(R.string.urlimagesdirectorio) + "/" + AppConfig.getInstance().getTypeDensityScreen(this) +
                        "/" + category.getId() + ".png");
        AppConfig.getInstance().getOpenActivities().add(this);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Toolbar home closes the same way as the back key, sliding out to the right.
			finish();
			overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
			break;
		case R.id.search:
			intent = new Intent(this, BuscadorActivity.class);
			intent.putExtra("animation", true);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Lowercases with the default locale; for example, a category named "Moda" is reported as
        // "Offers_moda".
        A4S.get(this).setView("Offers_" + category.getName().toLowerCase());
    }

    @Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate.
		AppConfig.getInstance().getOpenActivities().remove(this);
		super.onDestroy();
	}
}
