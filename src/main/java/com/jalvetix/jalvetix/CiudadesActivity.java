/*
 * Hosts the city-selection screen. It forces the Spanish locale, adapts the shared navigation bar,
 * and places a CiudadesFragment in the search frame. The two flags read from the intent extras,
 * cercanas and todas, are passed to the fragment's factory method, and each defaults to false when
 * unavailable. The right navbar button opens ConfigurarUbicacionActivity on top of this screen.
 */
package com.jalvetix.jalvetix;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.jalvetix.v4.adapters.CiudadesAdapter;
import com.jalvetix.v4.fragment.CiudadesFragment;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoTextView;

import java.util.ArrayList;
import java.util.Locale;

public class CiudadesActivity extends MyFragmentActivityExtended {
	ImageButton back;
	int positionsaved;
	boolean cercanasfromresult = false;
	boolean todasfromresult = false;
	
	String websiteSaved;

    ArrayList<Store> stores;
    CiudadesAdapter cAdapter;
    
    private ImageButton configButton;
    private RelativeLayout okButtonLayout;
    private RobotoButton okButton;
    private Animation okButtonAnimation;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The locale is changed before setContentView, so the layout inflates with Spanish
		// resources. Locale.setDefault also changes the process-wide default, not just this
		// screen's.
		String languageToLoad  = "es";

        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		
		setContentView(R.layout.buscador_activity_layout);		
		
		// The layout's left button and logo are hidden, and the text title is shown in their
		// place.
		findViewById(R.id.navbarLeftButton).setVisibility(View.GONE);
		findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
		
		RobotoTextView title = ((RobotoTextView) findViewById(R.id.home_navbar_title));
		title.setVisibility(View.VISIBLE);
		title.setText(getString(R.string.menu_labelCity));
		
		ImageButton rightButton = ((ImageButton) findViewById(R.id.navbarRightButton));
		rightButton.setImageResource(R.drawable.equalizer_white);
		// The equalizer icon opens location settings; this activity stays underneath and is not
		// finished.
		rightButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(CiudadesActivity.this, ConfigurarUbicacionActivity.class);
				startActivity(intent);
				// The new screen slides in from the right while this one stays still.
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

			}
		});
		
		
		FragmentManager fragmentManager = getSupportFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
			// Each flag is read in its own try, so null extras give false for both. An absent key
			// inside existing extras also gives false.
			try {
				cercanasfromresult = getIntent().getExtras().getBoolean("cercanas");	
			} catch (Exception e) {
				cercanasfromresult = false;
			}

			try {
				todasfromresult = getIntent().getExtras().getBoolean("todas");	
			} catch (Exception e) {
				todasfromresult = false;
			}
		
		// Added into searchFrameLayout and committed right away; the fragment receives both flags
		// only through newInstance.
		fragmentTransaction.add(R.id.searchFrameLayout,
				CiudadesFragment.newInstance(cercanasfromresult, todasfromresult)).commit();
	}
}
