/*
 * Deal list screen with two modes, chosen from the launch intent. A "searchText" extra gives a
 * text search with a search title and no right button. Otherwise a Category from the "category"
 * extra supplies the title, an optional category icon and a search button that opens
 * BuscadorActivity. In both modes a DealsFragment fills searchFrameLayout on first creation, and
 * the activity stays in the shared open-activities list from onCreate to onDestroy.
 */
package com.jalvetix.jalvetix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bzutils.BZUtils;
import com.jalvetix.v4.fragment.DealsFragment;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.util.ArrayList;

public class DealsActivity extends MyFragmentActivityExtended{
	/**
	 * Set only in category mode; searchText is set only in text-search mode, and goBack uses its
	 * null check to tell the two modes apart.
	 */
	private Category mainCategory;
	private ArrayList<Deal>deals;
	private String searchText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buscador_activity_layout);

		findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
		RobotoTextView title = (RobotoTextView)findViewById(R.id.home_navbar_title);
		title.setVisibility(View.VISIBLE);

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

		// getExtras is used without a null check, so the intent needs at least one extra, and
		// without searchText it must carry a Category under "category".
		if(getIntent().getExtras().containsKey("searchText")){ //busqueda por palabra
			
			searchText = getIntent().getExtras().getString("searchText");
			title.setText(getString(R.string.home_searchLabel));
			
			// When the screen is re-created the fragment manager restores the existing fragment,
			// so no second one is added.
			if (savedInstanceState == null)
				fragmentTransaction.add(R.id.searchFrameLayout, DealsFragment.newInstance(searchText,null)).commit();
			findViewById(R.id.navbarRightButton).setVisibility(View.INVISIBLE);
		}else{ // busqueda por categoria
			mainCategory = (Category) getIntent().getExtras().get("category");
			title.setText(mainCategory.getName());
			
			ImageView categoryIcon = (ImageView) findViewById(R.id.home_navbar_category_icon);
			// The icon appears only for a category with at least one subcategory. Its URL joins
			// the image directory resource, the screen density type and the category id, so id 12
			// gives a path ending in "/<density>/12.png".
			if (mainCategory.getSubCategories()!=null && mainCategory.getSubCategories().size()>0){
				GrpImageLoader.loadUrlOnImageView(categoryIcon, getString(R.string.urlimagesdirectorio)+"/"+JalvetixConfig.getInstance().getTypeDensityScreen(this)+"/"+mainCategory.getId()+".png", 0, this);
				categoryIcon.setVisibility(View.VISIBLE);
			}
			if (savedInstanceState == null)
				fragmentTransaction.add(R.id.searchFrameLayout, DealsFragment.newInstance(mainCategory)).commit();
			
			ImageButton imageButton = (ImageButton)findViewById(R.id.navbarRightButton);
			imageButton.setImageResource(R.drawable.actionbar_searchicon);
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new screen gets the "animation" extra set to true and slides in from the
					// right while this one stays still.
					Intent intent = new Intent(DealsActivity.this, BuscadorActivity.class);
					intent.putExtra("animation", true);
					DealsActivity.this.startActivity(intent);
					overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				}
			});
		}

		// Added here and removed in onDestroy, so the shared list holds this screen only while it
		// exists.
		JalvetixConfig.getInstance().getOpenActivities().add(this);
	}

	/**
	 * Hides the keyboard before finishing. Text-search mode closes with no animation, and category
	 * mode slides out to the right.
	 */
	public void goBack(){
		BZUtils.hideKeyboard(this);
		finish();
		if (searchText!=null)
			overridePendingTransition(R.anim.nothing, R.anim.nothing);
		else
			overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}

	@Override
	public void onBackPressed() { goBack(); }

	@Override
	public void onDestroy() {
		JalvetixConfig.getInstance().getOpenActivities().remove(DealsActivity.this);
		super.onDestroy();
	}

}
