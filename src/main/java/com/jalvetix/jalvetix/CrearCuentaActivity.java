/*
 * Registration screen: it places a RegisterFragment, created with newInstance(true), in
 * registerFragmentLayout, makes the window full screen through JalvetixConfig and sets the navbar
 * title to the express menu label. The navbar back button and the system back key both close it
 * with the slide-out-to-right transition.
 */
package com.jalvetix.jalvetix;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.emma.android.eMMa;
import com.jalvetix.v4.fragment.RegisterFragment;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.RobotoCheckBox;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class CrearCuentaActivity extends MyFragmentActivityExtended {

	RobotoCheckBox acepto;
	RobotoTextView aceptotxt;
	RobotoEditText name,lastname,email,pass,repetirPass;
	boolean compra;
	ImageButton back;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registro_activity_layout);
		JalvetixConfig.getInstance().fullScreen(this);

		FragmentManager fragmentManager = getSupportFragmentManager();		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// The fragment is added on the first onCreate only; on re-creation the restored one stays.
		if (savedInstanceState == null) {
			fragmentTransaction.add(R.id.registerFragmentLayout, RegisterFragment.newInstance(true)).commit();
		}
		RobotoTextView title = (RobotoTextView)findViewById(R.id.navbar_title);
		title.setText(getResources().getString(R.string.menu_labelExpress));
		configuraBack();

	}

	/**
	 * Wires the navbar back button to finish without setting a result, using the same exit
	 * transition as onBackPressed.
	 */
	private void configuraBack() {
		back = (ImageButton) findViewById(R.id.back_navbar);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The slide-out transition is requested after the default back handling and before finish.
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
		finish();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // The eMMa start and stop hooks follow the activity's own lifecycle calls.
	    eMMa.onStart(this);
	}
	@Override
	public void onStop() {
	    super.onStop();
	    eMMa.onStop(this);
	}

}
