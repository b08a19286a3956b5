/*
 * Shows the store pickup text and cart total, then opens the pay method choice for the deal passed
 * in the launching intent. The screen joins JalvetixConfig's shared list of checkout activities in
 * onCreate and leaves it in onDestroy. The navbar arrow and the back key both exit through goBack
 * with the same slide-out animation.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.emma.android.eMMa;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class RecogidaEnTiendaActivity extends Activity{

	RobotoTextView recogidaentiendatexto;
	Deal deal;
	RobotoTextView navbartitle;
	RobotoTextView pricetextviewrecogida;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recogidaentienda);

		try{
		   	// A missing extra is logged and leaves deal null, which seguir then passes on.
		   	deal=(Deal)getIntent().getExtras().get("deal");
		   }catch (Exception eio) {LogGrp.printStackTrace(eio);} 
		recogidaentiendatexto=(RobotoTextView)findViewById(R.id.texto);
		pricetextviewrecogida=(RobotoTextView)findViewById(R.id.pricetextviewrecogida);
		navbartitle=(RobotoTextView)findViewById(R.id.navbar_title);
		navbartitle.setText(getResources().getString(R.string.checkout_recogidaentiendatexto));
		
		// Reads the store text from the cart's deal, not from the intent's. When that text is null
		// or empty, the layout's own text stays.
		if (JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getShippingStoreInfo()!=null&&!JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getShippingStoreInfo().equalsIgnoreCase("")) {
			recogidaentiendatexto.setText(JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getShippingStoreInfo());
		}
		
		pricetextviewrecogida.setText(JalvetixConfig.getInstance().decimalFunction(JalvetixConfig.getInstance().getUser().getMiCarro().getTotal())+" "+getResources().getString(R.string.euro));
		
		ImageButton back = (ImageButton)findViewById(R.id.back_navbar);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				goBack();	
			}
		});
		
		JalvetixConfig.getInstance().shoppingActivitys.add(this);
		
	}

	/**
	 * Passes the deal from the intent to JalvetixConfig's pay method dialog.
	 */
	public void seguir(View v){
		JalvetixConfig.getInstance().showCustomAlertPayMethods(RecogidaEnTiendaActivity.this, deal);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
	
	private void goBack() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	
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
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Errors from the removal are ignored, so destroying the screen cannot fail here.
		try{

			JalvetixConfig.getInstance().shoppingActivitys.remove(this);
			
		}catch (Exception e) {
		}
	
	}

}
