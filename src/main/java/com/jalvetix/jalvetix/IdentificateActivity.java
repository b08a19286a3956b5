/*
 * Shows a login screen: on creation it puts a LoginFragment into the frame, titles the navbar, and
 * wires the back button. When request 1111 comes back successful, it passes the result on to its
 * own caller and closes. Both back paths report a cancel result when the compra flag is set. Each
 * exit uses the same slide-out-to-right animation.
 */
package com.jalvetix.jalvetix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.emma.android.eMMa;
import com.jalvetix.v4.fragment.LoginFragment;
import com.jalvetix.v4.utils.MyFragmentActivityExtended;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class IdentificateActivity extends MyFragmentActivityExtended{
	
	ImageButton back;
	RobotoEditText email,pass;
	RobotoTextView registrateaqui,passwordolvidado;
	
	/**
	 * Neither flag is assigned in this class, so both stay false unless set from outside. Only
	 * compra is read, to decide whether leaving reports a cancel result.
	 */
	boolean compra=false,promo=false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identificate_activity_layout);
		JalvetixConfig.getInstance().fullScreen(this);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	
		// The login fragment goes into identificateFrameLayout, so the layout must contain that
		// container. After a re-creation the restored one stays.
		if (savedInstanceState == null)
			fragmentTransaction.add(R.id.identificateFrameLayout, LoginFragment.newInstance(true,false)).commit();
		
		// The layout must provide navbar_title as a RobotoTextView, because the cast and setText
		// assume it exists.
		RobotoTextView menuTitle = (RobotoTextView) findViewById(R.id.navbar_title);
		menuTitle.setText(getString(R.string.login_labelButton));
		
		configuraBack();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from request 1111 gets here. The caller then receives code 888
		// with result=ok, and this screen closes.
		if(requestCode==1111 && resultCode==RESULT_OK){
			  Intent returnIntent = new Intent();
		      returnIntent.putExtra("result","ok");
		      setResult(888,returnIntent);
		      finish();
		      // The transition is applied right after finish, so this screen slides out to the
		      // right while the one below stays still.
		      overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
		}
		
	}
	
	/**
	 * Looks up back_navbar in the layout and wires its click to close the screen with the exit
	 * animation.
	 */
	private void configuraBack() {
        back = (ImageButton) findViewById(R.id.back_navbar);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// When compra is set, the caller gets RESULT_CANCELED with result=cancel.
            	// Otherwise no result is set before closing.
            	if(compra){
  	    		  Intent returnIntent = new Intent();
  	    	      returnIntent.putExtra("result","cancel");
  	    	      setResult(RESULT_CANCELED,returnIntent);
  	    	      finish();
            	}
            	finish();
            	overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
            	
            }
        });
    }
	
	/**
	 * Mirrors the navbar back button by sending the same cancel result when compra is set and
	 * using the same exit animation.
	 */
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        if(compra){
  		  Intent returnIntent = new Intent();
  	      returnIntent.putExtra("result","cancel");
  	      setResult(RESULT_CANCELED,returnIntent);
  	      finish();
        }
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
        finish();
    }
	
	
	
	/**
	 * eMMa's start and stop calls follow the visible part of the lifecycle, paired in onStart and
	 * onStop.
	 */
	@Override
	protected void onStart() {
        super.onStart();
	    eMMa.onStart(this);
	}

	
	@Override
	public void onStop() {
	    super.onStop();
        eMMa.onStop(this);
	}
	

}
