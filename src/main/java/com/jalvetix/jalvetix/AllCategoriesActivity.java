/*
 * Shows the categories list in a CategoriesFragment under a navbar with a back button, a title and
 * a search button. The activity adds itself to the open-activities list held by JalvetixConfig
 * when created and removes itself when destroyed. Back from the navbar or the device goes through
 * goBack, which closes the screen with a slide-out-to-right animation. The right navbar button
 * opens BuscadorActivity, which finishes every activity in that list, so opening search also
 * closes this screen. Creation also sends a tracking event labelled with the current store's
 * segment.
 */
package com.jalvetix.jalvetix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.jalvetix.v4.fragment.CategoriesFragment;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class AllCategoriesActivity extends MyFragmentActivityExtended{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detalle_category_activity_layout);
		JalvetixConfig.getInstance().fullScreen(this);
		// BuscadorActivity finishes every activity in this list, so the entry must stay until
		// onDestroy removes it.
		JalvetixConfig.getInstance().getOpenActivities().add(this);
		 // Colocar el fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // old one, and adding again would stack a second copy in the frame.
        if (savedInstanceState == null)
            fragmentTransaction.add(R.id.categoryFrameLayout, new CategoriesFragment()).commit();
        
        
		 // Navbar inicio
		ImageButton back = (ImageButton)findViewById(R.id.navbarLeftButton);
		back.setImageResource(R.drawable.backbutton);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		RobotoTextView title = (RobotoTextView)findViewById(R.id.home_navbar_title);
		title.setVisibility(View.VISIBLE);
		title.setText(getString(R.string.categorias_title));
		findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
		// Search is reached from here; BuscadorActivity also finishes this activity because it is
		// registered in the open-activities list.
		findViewById(R.id.navbarRightButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				Intent intent = new Intent(AllCategoriesActivity.this, BuscadorActivity.class);
				startActivity(intent);
				AllCategoriesActivity.this.overridePendingTransition(R.anim.slide_in_from_right,	R.anim.nothing);
				
			}
		});
		 // Navbar fin
		
		// -------------------- GA -------------------
		JalvetixConfig.getInstance().trackEvent(this, null, "allOffers_" + JalvetixConfig.getInstance().getCurrentStore(this).getSegmentLabel());
		// -------------------- GA -------------------			
	}
	
	/**
	 * overridePendingTransition has to follow finish so the exit uses these animations: this
	 * screen slides out to the right while nothing plays for the one below.
	 */
	private void goBack() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);	
	}
		
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	@Override
	public void onDestroy() {
		// Removed before super.onDestroy so the shared list drops this instance once it is gone.
		JalvetixConfig.getInstance().getOpenActivities().remove(this);
		super.onDestroy();
	}
}
