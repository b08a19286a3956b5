/*
 * Activity that runs a PayPal checkout for the cart of JalvetixConfig's user inside a WebView.
 * onCreate starts doPostAsinc, which asks WSManager for a response of the form URL/-/postdata and
 * POSTs it into the WebView, or shows an error and finishes. PayPalWebClient then watches
 * navigation: fixed success and cart URLs end the flow with a dialog, a URL containing ok.html
 * passes its incrementId to compraCorrecta, which records the purchase once and opens
 * GraciasActivity, and other pages show a loading dialog until they finish.
 */
package com.jalvetix.v4.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvetix.jalvetix.GraciasActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;

/**
 * Activity that runs the PayPal checkout in a WebView
 *
 */
public class PayPalWebView extends Activity {
    WebView mWebView;
    /**
     * These markers are matched with contains; cancelURL and errorURL are the same string.
     */
    static final String returnURL = "ok.html";
    static final String cancelURL = "ko.html";
    static final String errorURL = "ko.html";
	static final String reviewURL = "/mobile/index/review";
    /**
     * Makes compraCorrecta act at most once, even when several redirects reach ok.html.
     */
    boolean justonce = false;
	private Deal plan;
	private String query;
    
	

@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // create a web view
        setContentView(R.layout.vistaweb);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A user with a cart and deal must already be set in JalvetixConfig; the voucher id stays
        // empty when no cheque is attached.
        plan = JalvetixConfig.getInstance().getUser().getMiCarro().getDeal();
        String chequeId = "";
        if (JalvetixConfig.getInstance().getUser().getMiCarro().getCheque()!=null){
            chequeId=JalvetixConfig.getInstance().getUser().getMiCarro().getCheque().getId();
        }
        PayPalWebClient p = new PayPalWebClient();
        mWebView.setWebViewClient(p);
        mWebView.setWebChromeClient(new WebChromeClient());
        
        String query = "?username="+JalvetixConfig.getInstance().getUser().getMail()
        + "&apiKey="+JalvetixConfig.getInstance().getAPI_KEY(this)
        + "&store_code="+ plan.getStore_id(this)						
        + "&customer_id="+JalvetixConfig.getInstance().getUser().getMemberId()
        + "&product="+plan.getProductId()
        + "&qty="+Integer.toString(JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity().intValue())
        + "&voucherId"+chequeId
        + "&method="+JalvetixConfig.getInstance().getUser().getMiCarro().getPayMethod().getId();	
        this.query=query;
        // The web-service call runs off the main thread, and the checkout page is only loaded in
        // onPostExecute.
        new doPostAsinc().execute();
    }
@Override
    public void onBackPressed() {
    	// The back key records a cancelled checkout and closes the activity with no result.
    	JalvetixConfig.getInstance().trackWebView(this, "Cancelled Checkout");
    	finish();
    }
    
    private void compraCorrecta(String incrementId) { 
		if (!justonce){
	    	justonce=true;
	    Intent j = new Intent(this, GraciasActivity.class);
	    // The incrementId is stored on the cart's deal before trackCompra is called and
	    // GraciasActivity started.
	    JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().setIncrementId(incrementId);
	    JalvetixConfig.getInstance().trackCompra(this,JalvetixConfig.PAYMENT_METHOD_PAYPAL);
	    startActivity(j);
	    finish();
		}
	}

    
	private class PayPalWebClient extends WebViewClient {
		 
		private ProgressDialog loadingDialog;
		private static final String URLOK = "http://www.shop.example/checkout/onepage/success";
		private static final String URLKO = "http://www.shop.example/checkout/cart";
		
		/**
		 * Returns true for every URL so the WebView never navigates on its own; ordinary URLs are
		 * reloaded with loadUrl, while the success URL, the cart or proxy failure URL, and then
		 * any ko.html are checked in that order.
		 */
		@Override
				  public boolean shouldOverrideUrlLoading(WebView view, String url) {
					  
					  LogGrp.e("url "+url);
					  
					  if(url.contains(URLOK)){
						  
						  AlertDialog.Builder builder = new AlertDialog.Builder(PayPalWebView.this);
							builder.setMessage(getResources().getString(R.string.thanks_buyOk)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								PayPalWebView.this.finish();

							}
						});
						final AlertDialog alert = builder.create();
						
						alert.show();
						  
					  }else if (url.contains(URLKO) || url.contains("http://paymentproxy.example/fakeko")){
						  
						  //AlertDialog with error
						  AlertDialog.Builder builder = new AlertDialog.Builder(PayPalWebView.this);
							builder.setTitle(getResources().getString(R.string.alerta_titulo));
							builder.setMessage(getResources().getString(R.string.error_errorgenerico)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								PayPalWebView.this.finish();

							}
						});
						final AlertDialog alert = builder.create();
						alert.show();
						  
					  }else if(url.contains("ko.html")) {
						  
						  // Reached only when neither fixed URL matched, so a ko.html redirect
						  // closes the checkout without a dialog.
						  PayPalWebView.this.finish();
						  
					  }else {
						  
						view.loadUrl(url);
						
					}
				      
					  return true;
				  }
		
		@Override
		  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			LogGrp.d("intercept "+url);
		    // Only logs; the default implementation returns null, so the WebView loads the
		    // resource normally.
		    return super.shouldInterceptRequest(view, url);
		  }

		/**
		 * Retrieve incrementId from page redirect
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogGrp.e("loadingpaypal "+url);
			
			
			// Any dialog left by the previous page is closed first, so at most one loading dialog
			// is showing.
			if (loadingDialog!=null){
				if (loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
			}
			
			// Because cancelURL and errorURL are both "ko.html", this branch takes both, and the
			// error branch below is reached only through reviewURL.
			if (url.contains(cancelURL)) {
				LogGrp.e("cancel");

			} else if (url.contains(returnURL)) {
				//Get Return's Values
				String incrementId = obtainIncrementIdbo(url);
				
				//Finish Order
				compraCorrecta(incrementId);			
				

			} else if (url.contains(errorURL) || url.contains(reviewURL)) {
				// Reached only for URLs containing reviewURL that contain neither marker above.
				LogGrp.e("error");

			} else {
				// Pages that match no marker show an indeterminate dialog, closed by
				// onPageFinished or the next onPageStarted.
				try {
					loadingDialog = new ProgressDialog(
							PayPalWebView.this);
					loadingDialog.setMessage("Loading");
					loadingDialog.setIndeterminate(true);
					loadingDialog.show();
				} catch (Exception eio) {
					eio.printStackTrace();
				}
			}
		}
		
		/**
		 * Obtain the incrementId value from URL
		 */
		public String obtainIncrementIdbo(String url){
			
			String allParams [] = url.split("&");
			
			
			for (String pairs:allParams){
				String p[] = pairs.split("=");
				
				// Pieces without exactly one "=" are skipped, for instance a value that itself
				// contains "=".
				if (p.length==2){
					if (p[0].contains("incrementId")){
								return p[1];

					}
				}
			}
			
			// Returned when no pair matches; compraCorrecta still completes the order with this
			// value.
			return "undefined";
			
		}
	

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if (loadingDialog!=null){
				loadingDialog.dismiss();
			}
		}
		
		
		@Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
		    super.onScaleChanged(view, oldScale, newScale);
		    // Every zoom change toggles the soft keyboard.
		    InputMethodManager   mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    mgr.toggleSoftInput(0,0);
		}
	}


	public class doPostAsinc extends AsyncTask<Activity, Void, Object> {
		String error = "";
		@Override
		public void onPreExecute() {
			
		}
		@Override
		protected Object doInBackground(Activity... datos) {
			getSharedPreferences("JalvetixPreferences",MODE_PRIVATE);
			
			int qt=0;
			
			try {
				qt=JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity().intValue();
			} catch (Exception eio) {
				eio.printStackTrace();
			}
			
			Object ret=null;
			try {
				// Only GrpApiException keeps a message in error; every other exception leaves ret
				// null and error empty.
				ret= WSManager.getInstance().goToPaypalWithAdress(getResources().getString(R.string.mktc),
						 PayPalWebView.this);
			}  catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (GrpApiException e) {
				error = e.er.getMessage();
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Object salida) {
			// A null result means the call failed: the error, empty unless a GrpApiException set
			// it, is shown and the activity finishes.
			if (salida!=null){
				try {
					String s = (String)salida;
					// The response holds the target URL and the post data separated by "/-/"
					String url = s.split("/-/")[0];
					String postdata = s.split("/-/")[1];
					LogGrp.d("postdata "+postdata);
					// The post data is turned into bytes with EncodingUtils under the "BASE64"
					// charset name and sent as the POST body.
					mWebView.postUrl(url, EncodingUtils.getBytes(postdata, "BASE64"));
				} catch (NumberFormatException nfe) {
					LogGrp.printStackTrace(nfe);
				} catch (Resources.NotFoundException nfe) {
					nfe.printStackTrace();
				} 
			} else {
				try {
					JalvetixConfig.getInstance().showError(PayPalWebView.this, error);
					finish();
				} catch (NumberFormatException nfe) {
					LogGrp.printStackTrace(nfe);
				} catch (Resources.NotFoundException nfe) {
					nfe.printStackTrace();
				}
			}
		
		}

	}
		
	

}
