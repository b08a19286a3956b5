/*
 * Shows one page in a WebView, using the URL the starting Intent passes under EXTRA_URL. Both the
 * close button and the system back press leave through goBack, which slides the screen down.
 */
package com.jalvetix.jalvetix;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.jalvetix.v4.utils.MyFragmentActivityExtended;

public class MenuOptionWebViewActivity extends MyFragmentActivityExtended{
	
	/**
	 * Callers put the page address string under this key.
	 */
	public static final String EXTRA_URL = "EXTRA_URL";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_option_webview);
		
		WebView menuOptionWebView = (WebView)findViewById(R.id.menuOptionWebView);
		
		menuOptionWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
		
		ImageButton closeImageButton = (ImageButton) findViewById(R.id.menuOptionsClose);
		closeImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		
	
	}
	
	/**
	 * Both exit paths share this, so the slide-down animation stays the same.
	 */
	private void goBack(){
  	  overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
  	  finish();	
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
}
