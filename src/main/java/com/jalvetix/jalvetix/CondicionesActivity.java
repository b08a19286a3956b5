/*
 * Displays a text page in a WebView, choosing the source from the "text" extra. Markers select
 * bundled insurance or legal HTML assets by website id. Otherwise the extra's own text is rendered
 * as HTML after escaping through stringToHTMLString. The close label, close(View) and the back key
 * all finish with a slide-down animation.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.emma.android.eMMa;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CondicionesActivity extends Activity {
	/**
	 * The "text" extra: either a marker (insurance, info999, legal) or the page content itself.
	 */
	String text;
	RobotoTextView closex;
    WebView mainText;
    RobotoTextView condiciones;
    
    /**
     * Characters below 160 pass through, so ASCII markup keeps working. Every other UTF-16 unit
     * becomes a decimal reference, e.g. 'é' (233) gives "&#233;" and '€' (8364) gives "&#8364;".
     */
    public static String stringToHTMLString(String string) {
        StringBuffer sb = new StringBuffer(string.length());
        int len = string.length();
        for (int i = 0; i < len; i++)
        {
            char c = string.charAt(i);
            
            // Each UTF-16 unit is handled on its own, so a character outside the basic plane
            // becomes two references, one per surrogate.
            int ci = 0xffff & c;
            if (ci < 160 )
            // below 160: kept as is
            sb.append(c);
           else
          {
           // otherwise written as a numeric character reference
               sb.append("&#");
               sb.append(new Integer(ci).toString());
               sb.append(';');
           }
        }
        
        
        
        return sb.toString();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.condiciones);
		JalvetixConfig.getInstance().fullScreen(this);
		
		closex = (RobotoTextView) findViewById(R.id.closex);
		mainText = (WebView) findViewById(R.id.condiciones);
        // Clears the WebView's cache, disk files included, before any page is loaded.
        mainText.clearCache(true);
		condiciones = (RobotoTextView) findViewById(R.id.texte);
		
		// Any exception, such as missing extras or a null text, skips loading and leaves only the
		// header visible.
		try {
			text = getIntent().getExtras().getString("text");	
			
			// Checked in order. Text containing "insurance" anywhere wins over the other markers,
			// while "legal" must match the whole text, ignoring case.
			if (text.contains("insurance")) {
				// Website id "2" selects the Spanish asset; any other id selects the Italian one.
				if (JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2"))
					mainText.loadUrl("file:///android_asset/insurance_spanish.html");
				else
					mainText.loadUrl("file:///android_asset/insurance_it.html");
				
			
				
				// Asset pages carry their own heading, so the header text view is hidden.
				condiciones.setVisibility(View.GONE);
			}
			else if (text.contains("info999")) {

            text = text.replace("info999", "");
			// A literal percent is turned into "&#37;" first. The page goes in by loadDataWithBaseURL,
			// because loadData makes a data URL, where the '#' of each "&#...;" reference would start
			// the fragment and cut the page there. The "info999" marker is stripped, and the
			// information title is shown instead of the default header.
			mainText.loadDataWithBaseURL(null, stringToHTMLString(text.replace("%", "&#37;")) , "text/html", "ISO-8859-15", null);
			condiciones.setVisibility(View.VISIBLE);
			condiciones.setText(getResources().getString(R.string.detallecupon_titleInformacion));
			}
			else if(text.equalsIgnoreCase("legal")) {
				// Same website-id rule as for insurance; both legal pages hide the header.
				if (JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2")){
					mainText.loadUrl("file:///android_asset/legales.html");
					condiciones.setVisibility(View.GONE);
				}
				else{
					mainText.loadUrl("file:///android_asset/legalit.html");
					condiciones.setVisibility(View.GONE);
				}
			}
			else {
				// Plain content gets the same escaping as the info999 branch. For example, "10%
				// off" becomes "10&#37; off", which passes through stringToHTMLString unchanged
				// because it is all ASCII. The header keeps its layout text.
				mainText.loadDataWithBaseURL(null, stringToHTMLString(text.replace("%", "&#37;")) , "text/html", "ISO-8859-15", null);
				condiciones.setVisibility(View.VISIBLE);
			}

				
		}
		catch(Exception e) {
			condiciones.setVisibility(View.VISIBLE);
		}
		
		// The close label and close(View) end the screen the same way, sliding it down.
		closex.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
			}
		});
		
	}
	private String loadStringFromAssets(String filename){
		StringBuilder buf = new StringBuilder();

	 try
	 {
	      InputStream json = getAssets().open(filename);
	      BufferedReader in =
	      new BufferedReader(new InputStreamReader(json, "UTF-8"));
	      String str;

	      while ((str = in.readLine()) != null)
	      {
	           buf.append(str);
	      }

	      in.close();

	      return buf.toString();
	 }
	 catch (IOException e)
	 {
	      e.printStackTrace();
	 }

	 return "";
	}
	
	public void close(View v) {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
	}

	protected void onStart() {
		super.onStart();
		eMMa.onStart(this);
	}

	public void onStop() {
		super.onStop();
		eMMa.onStop(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.nothing,R.anim.slide_out_down);
	}
}
