/*
 * Shows the details of one category chosen elsewhere. onCreate reads a Category from the launching
 * intent's "category" extra and places a DetalleCategoryFragment for it in the frame layout. It
 * then turns the shared navbar into a category header, with the category's icon and name, a back
 * button and a search button. The activity adds itself to JalvetixConfig's open-activities list at
 * the end of onCreate and removes itself in onDestroy, so the list holds it only while it is
 * alive. Back from the navbar button and back from the system key both finish with the same
 * slide-out animation.
 */
package com.jalvetix.jalvetix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jalvetix.v4.fragment.DetalleCategoryFragment;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class DetalleCategoriaActivity extends MyFragmentActivityExtended {

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.detalle_category_activity_layout);
		
		JalvetixConfig.getInstance().fullScreen(this);
		
		Bundle infoObjeto = this.getIntent().getExtras();
		
		// The extras must hold a Category under "category": with no extras infoObjeto is null and
		// this line throws. cat is read on every creation, including after rotation, because the
		// navbar below needs it even when the fragment is restored rather than created.
		Category cat = (Category) infoObjeto.get("category");
		
		FragmentManager fm = getSupportFragmentManager();
	     FragmentTransaction ft = fm.beginTransaction();
	     // Add the fragment to the activity; after a rotation the fragment manager restores it.
	     if (savedInstanceState == null) {
	     	DetalleCategoryFragment detalleD = DetalleCategoryFragment.newInstance(this, cat);
	     
	     	ft.add(R.id.categoryFrameLayout, detalleD).commit();
	     }
	     
	     // Navbar configuration:
	     
			ImageButton backButton = (ImageButton)this.findViewById(R.id.navbarLeftButton);
			backButton.setImageResource(R.drawable.backbutton);
			
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					DetalleCategoriaActivity.this.finish();
					DetalleCategoriaActivity.this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
				}
			});
			
			// The home logo is hidden so the category icon and title can take its place in the
			// navbar.
			View logo = this.findViewById(R.id.home_navbar_logo);
			logo.setVisibility(View.GONE);
			
			ImageView categoryIcon = (ImageView)this.findViewById(R.id.home_navbar_category_icon);
			
			// The URL joins the image directory string, the density folder for this screen and the
			// category id with ".png"; for a category with id 12 it ends in "/<density>/12.png".
			String urlToLoadCatIcon = this.getString(R.string.urlimagesdirectorio) + "/" + JalvetixConfig.getInstance().getTypeDensityScreen(this) +
		 	 	   "/" + cat.getId() + ".png";
			
			
			
			GrpImageLoader.loadUrlOnImageView(categoryIcon, urlToLoadCatIcon, 0, this);
			categoryIcon.setVisibility(View.VISIBLE);
			
			
			RobotoTextView categoryTextView = (RobotoTextView)this.findViewById(R.id.home_navbar_title);
			categoryTextView.setVisibility(View.VISIBLE);
			categoryTextView.setText(cat.getName());
			
			ImageButton toSearchButton = (ImageButton)this.findViewById(R.id.navbarRightButton);
			toSearchButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {					
					// The "animation" extra is set to true for the search screen, and this
					// activity stays on the back stack under it.
					Intent intent = new Intent(DetalleCategoriaActivity.this, BuscadorActivity.class);
					intent.putExtra("animation", true);
					DetalleCategoriaActivity.this.startActivity(intent);
					DetalleCategoriaActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				}
			});
			
			JalvetixConfig.getInstance().getOpenActivities().add(this);
	}

	@Override
	public void onBackPressed() {
		// super is not called; finishing directly lets the slide-out transition override the
		// default exit animation.
		this.finish();
		this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	
	@Override
	public void onDestroy() {
		// The activity is taken out of the shared list before the superclass teardown runs.
		JalvetixConfig.getInstance().getOpenActivities().remove(this);
		super.onDestroy();
	}
}
