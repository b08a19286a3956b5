/*
 * Shows the FAQ page from a bundled HTML asset in a full-screen WebView, choosing the asset by
 * site id, with a fixed navbar title and a back button. Back from the button or the system key
 * closes the screen with the slide-out animation, and start and stop are reported to eMMa.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.emma.android.eMMa;
import com.jalvetix.v4.adapters.CiudadesAdapter;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class FaqsActivity extends Activity {

	ImageButton back;
	CiudadesAdapter cAdapter;
	WebView faq;
	String URL;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);
		
		JalvetixConfig.getInstance().fullScreen(this);

		faq = (WebView) findViewById(R.id.faqwebview);
		// Plugins, file access and JavaScript are enabled before loadUrl, so the page is loaded
		// with these settings already in place.
		faq.getSettings().setPluginState(WebSettings.PluginState.ON);
		faq.getSettings().setAllowFileAccess(true);
		faq.getSettings().setJavaScriptEnabled(true);
		// Site "2" gets faq_es.html, and any other id, including an unknown one, gets faq_it.html.
		if(JalvetixConfig.getInstance().getWebSiteId( this).equalsIgnoreCase("2")){
			faq.loadUrl("file:///android_asset/faq_es.html");
		}else{
			faq.loadUrl("file:///android_asset/faq_it.html");
		}
		
		setTitle();
		configuraBack();
	}
	
	public void setTitle(){
		RobotoTextView titulo = (RobotoTextView)findViewById(R.id.navbar_title);
		// The title is a literal rather than a string resource, so it reads the same in every
		// locale.
		titulo.setText("FAQs");
	}

	private void configuraBack() {
		back = (ImageButton)findViewById(R.id.back_navbar);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// The same exit animation as onBackPressed keeps the navbar back button and the
				// system back key consistent.
				overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
			}
		});
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
		finish();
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
}
