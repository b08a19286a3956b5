/*
 * Hosts BuscadorFragment, seeded with the "searchText" intent extra, under a navbar with a back
 * button and a hidden right button. On creation it finishes every activity in JalvetixConfig's
 * open-activities list, then adds itself to that list, so it replaces the registered screens.
 * goBack hides the keyboard, finishes, and slides out to the right unless the "animation" extra is
 * false.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.bzutils.BZUtils;
import com.jalvetix.v4.fragment.BuscadorFragment;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class BuscadorActivity extends MyFragmentActivityExtended {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buscador_activity_layout);
		JalvetixConfig.getInstance().fullScreen(this);

		findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
		RobotoTextView title = (RobotoTextView)findViewById(R.id.home_navbar_title);
		title.setVisibility(View.VISIBLE);
		title.setText(getString(R.string.home_searchLabel));
		
		// INVISIBLE keeps the button's space, so the title stays in place while the button cannot
		// be seen.
		findViewById(R.id.navbarRightButton).setVisibility(View.INVISIBLE);
		ImageButton back = (ImageButton)findViewById(R.id.navbarLeftButton);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		back.setImageResource(R.drawable.backbutton);
		// Colocar el fragment	
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// A recreated activity already has its fragment restored, so it is only added on a fresh
		// start.
		if (savedInstanceState == null)
			fragmentTransaction.add(R.id.searchFrameLayout, BuscadorFragment.newInstance(getIntent().getStringExtra("searchText"))).commit();
		// Finishing first, before this activity registers, keeps it from finishing itself in the
		// loop.
		for (Activity activity : JalvetixConfig.getInstance().getOpenActivities()) {
			activity.finish();
		}
		JalvetixConfig.getInstance().getOpenActivities().add(this);
	}
	
	private void goBack() {
		// The keyboard is hidden before finishing so it does not stay open over the screen
		// underneath.
		BZUtils.hideKeyboard(this);
		finish();
		// The extra defaults to true, so callers that do not set it get the slide-out animation.
		if (!getIntent().getBooleanExtra("animation",true)) {
			overridePendingTransition(R.anim.nothing,	R.anim.nothing);
		} else {
			overridePendingTransition(R.anim.nothing,	R.anim.slide_out_to_right);
		}
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}
}
