/*
 * Hosts a DealsMapFragment inside the same navbar layout as the deal list, with a back button and
 * a search button that opens BuscadorActivity. It adds itself to the shared open-activities list
 * when created. When destroyed it removes itself from that list and clears the shared search
 * result, so a map opened later without the extra finds nothing unless the result is set again.
 */
package com.jalvetix.jalvetix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.bzutils.BZUtils;
import com.jalvetix.v4.fragment.DealsMapFragment;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.util.ArrayList;

/**
 * Map of deals, taken from the "searchResult" extra or, failing that, from the shared search
 * result. If neither exists, no map fragment is added and the title stays unset. A re-created
 * screen keeps the map fragment the fragment manager restores.
 */
public class DealsMapActivity extends MyFragmentActivityExtended{
	/**
	 * Deals handed to the map fragment; stays null when neither source is present.
	 */
	private ArrayList<Deal>deals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buscador_activity_layout);

		findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
		RobotoTextView title = (RobotoTextView)findViewById(R.id.home_navbar_title);
		title.setVisibility(View.VISIBLE);
		// The right button is hidden here but made visible again further down, so it ends up
		// visible as the search entry.
		findViewById(R.id.navbarRightButton).setVisibility(View.INVISIBLE);

		ImageButton back = (ImageButton)findViewById(R.id.navbarLeftButton);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		back.setImageResource(R.drawable.backbutton);
		
		FragmentManager fragmentManager = getSupportFragmentManager();		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// The intent extra takes precedence over the shared result, and both branches set the same
		// title.
		if (getIntent().hasExtra("searchResult")){
			deals = (ArrayList<Deal>) getIntent().getExtras().get("searchResult");
			title.setText(getString(R.string.deals_mapBackTitle));
			if (savedInstanceState == null)
				fragmentTransaction.add(R.id.searchFrameLayout, DealsMapFragment.newInstance(deals)).commit();
		}else if (JalvetixConfig.getInstance().getSearchResult()!=null){
			deals = JalvetixConfig.getInstance().getSearchResult();
			title.setText(getString(R.string.deals_mapBackTitle));
			if (savedInstanceState == null)
				fragmentTransaction.add(R.id.searchFrameLayout, DealsMapFragment.newInstance(deals)).commit();
		}
		ImageButton search = (ImageButton) findViewById(R.id.navbarRightButton);
		search.setVisibility(View.VISIBLE);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the search screen with the "animation" extra set to true and a slide-in
				// from the right.
				Intent intent = new Intent(DealsMapActivity.this, BuscadorActivity.class);
				intent.putExtra("animation", true);
				DealsMapActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			}
		});
		JalvetixConfig.getInstance().getOpenActivities().add(this);
	}

	/**
	 * Used by both the navbar button and the back key: hides the keyboard, then closes with the
	 * slide-out-to-right transition.
	 */
	public void goBack(){
		BZUtils.hideKeyboard(this);
		this.finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}

	@Override
	public void onBackPressed() { goBack(); }

	@Override
	public void onDestroy() {
		JalvetixConfig.getInstance().getOpenActivities().remove(DealsMapActivity.this);
		// The shared search result is cleared whichever source this screen read its deals from.
		JalvetixConfig.getInstance().setSearchResult(null);
		super.onDestroy();
	}

}
