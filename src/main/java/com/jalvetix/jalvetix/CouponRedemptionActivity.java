/*
 * Shows a coupon's bar code and a QR image of it, and lets the user redeem the coupon by typing a
 * PIN into four boxes on a panel that slides in over the screen. Each box passes focus to the next
 * once it gets a character. Filling the fourth box joins the four into one string and sends it,
 * with the bar code, through the checkPin background task. The task's integer result goes to
 * showPinAlert, which fills a shared alert panel and uses pinErrorCount to decide whether its
 * button retries or closes the PIN panel. A success code finishes with RESULT_OK, while tiraenrere
 * finishes with RESULT_CANCELED.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.emma.android.eMMa;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Coupon;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import org.json.JSONException;

public class CouponRedemptionActivity extends Activity{

	/**
	 * Coupon read from the launching intent; its bar code is shown, appended to the QR image URL
	 * and sent with every PIN check.
	 */
	private Coupon cupon;
	
	/**
	 * The four PIN boxes are filled in order from pin1 to pin4 by the text watchers that configPin
	 * attaches.
	 */
	private RobotoEditText pin1;
	private RobotoEditText pin2;
	private RobotoEditText pin3;
	private RobotoEditText pin4;
	private RobotoTextView qrheader;
	private LinearLayout qrlayout;
	/**
	 * leftOut slides the PIN panel away; rightIn slides it in and raises the soft keyboard when it
	 * ends.
	 */
	private Animation leftOut;
	private Animation rightIn;
	private LinearLayout pinLayout;
	/**
	 * One alert panel is reused for every PIN result: showPinAlert rewrites its texts and its
	 * button handler each time, and the back key does nothing while it is visible.
	 */
	private RelativeLayout pinAlert;
	private RobotoButton pinAlertButton;
	private RobotoTextView pinAlertError;
	private RobotoTextView pinAlertTitle;
	
	private InputMethodManager mgr = null;
	/**
	 * Counts failed attempts the user has already dismissed, from 0 to 2; showPinAlert compares it
	 * with 2 to show the max-attempts text and to close the PIN panel instead of retrying.
	 */
	private int pinErrorCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_redemption);
		// The shared updateCupones flag is set as soon as this screen opens, whatever the
		// redemption outcome.
		JalvetixConfig.updateCupones = true;
		mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// The launching intent must carry a Coupon under the key "cupon"; the value is cast
		// without a check.
		cupon = (Coupon) getIntent().getExtras().get("cupon");

		pin1 = (RobotoEditText) findViewById(R.id.pin1);
		pin2 = (RobotoEditText) findViewById(R.id.pin2);
		pin3 = (RobotoEditText) findViewById(R.id.pin3);
		pin4 = (RobotoEditText) findViewById(R.id.pin4);
		qrheader = (RobotoTextView) findViewById(R.id.qrheader);
		qrlayout = (LinearLayout) findViewById(R.id.qrlayout);
		
		rightIn = AnimationUtils.loadAnimation(this,R.anim.slide_in_from_right);
		rightIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The keyboard is raised only after the slide-in finishes, once the PIN boxes are
				// in place.
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		leftOut = AnimationUtils.loadAnimation(this,R.anim.slide_out_to_right);
		pinAlert = (RelativeLayout) findViewById(R.id.pin_alert_layout);
		pinAlertButton = (RobotoButton) findViewById(R.id.pin_alert_button);
		pinAlertTitle = (RobotoTextView) findViewById(R.id.pin_alert_title);
		pinAlertError = (RobotoTextView) findViewById(R.id.pin_alert_error);

		RobotoTextView code = (RobotoTextView) findViewById(R.id.coupon_code);
		code.setText(" "+cupon.getBarCode());

		ImageButton back = (ImageButton) findViewById(R.id.back_navbar_cupon);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tiraenrere();
			}
		});

		pinLayout = (LinearLayout) findViewById(R.id.pin_layout);
		RobotoButton introducePin = (RobotoButton) findViewById(R.id.pin_button);
		introducePin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				configPin(true);
			}
		});

		ImageView qrCode = (ImageView) findViewById(R.id.qr_image);
		// The QR image is requested from a public QR-code service at a 100x100 size, with the bar
		// code appended as is as the data parameter; the placeholder drawable shows until the
		// image loads.
		String Url = "https://api.qrserver.com/v1/create-qr-code/?size=100x100&data="+cupon.getBarCode();
		GrpImageLoader.loadUrlOnImageView(qrCode, Url, R.drawable.placeholdergroupaliagris, CouponRedemptionActivity.this);



	}

	/**
	 * Empties the four boxes and puts focus on pin1, then attaches the focus-advancing watchers
	 * and the touch handlers. With anim true it first shows the PIN panel and starts the slide-in;
	 * retries and taps on a box pass false because the panel is already showing.
	 */
	public void configPin(boolean anim){
		if (anim){
			pinLayout.setAnimation(rightIn);
			pinLayout.setVisibility(View.VISIBLE);
			rightIn.start();
		}
		pin1.setText("");
		pin2.setText("");
		pin3.setText("");
		pin4.setText("");
		// pin1's focus request is posted to the UI thread's queue, so it runs after the work in
		// progress, including any touch event that called this method.
		pin3.clearFocus();
		pin2.clearFocus();
		pin4.clearFocus();
		pin1.post(new Runnable() {
			public void run() {
				pin1.requestFocus();
			}
		});
		pin1.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			// Any non-empty content moves focus to the next box. Emptying a box with setText("")
			// fires this watcher too, but the empty length makes it do nothing.
			public void afterTextChanged(Editable s) {
				if (pin1.getText().toString().length() > 0 ){
					pin1.clearFocus();
					pin2.requestFocus();
				}
			}
		});

		pin2.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			public void afterTextChanged(Editable s) {
				if (pin2.getText().toString().length() > 0 ){
					pin2.clearFocus();
					pin3.requestFocus();
				}
			}
		});

		pin3.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			public void afterTextChanged(Editable s) {
				if (pin3.getText().toString().length() > 0 ){
					pin3.clearFocus();
					pin4.requestFocus();
				}
			}

		});

		pin4.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			public void afterTextChanged(Editable s) {
				if (pin4.getText().toString().length() > 0 ){
					mgr.hideSoftInputFromWindow(findViewById(R.id.pin_layout).getWindowToken(), 0);
					pin4.clearFocus();
					// Joins the boxes in order, so typing 1, 2, 3 and 4 sends "1234". The boxes
					// are emptied afterwards, which fires the watchers again without moving focus
					// because each one checks for non-empty text.
					String pin = pin1.getText().toString()+pin2.getText().toString()+pin3.getText().toString()+pin4.getText().toString();
					new checkPin().execute(new String[]{pin});
					pin1.setText("");
					pin2.setText("");
					pin3.setText("");
					pin4.setText("");
				}
			}
		});
		pin1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching any box restarts entry: all four boxes are emptied and focus returns to
				// pin1. Returning false lets the box handle the touch as usual.
				pin1.clearFocus();
				configPin(false);
				return false;
			}
		});
		pin2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				pin2.clearFocus();
				configPin(false);
				return false;
			}
		});
		pin3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				pin3.clearFocus();
				configPin(false);
				return false;
			}
		});
		pin4.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				pin4.clearFocus();
				configPin(false);
				return false;
			}
		});

	}

	/**
	 * Background PIN check: the PIN and the coupon's bar code go to WSManager. The returned
	 * integer, or null after a caught exception, decides between showPinAlert and an error dialog.
	 */
	private class checkPin extends AsyncTask<String, Void, Integer>{

		MyProgressDialog dialog;
		String error = "";
		/**
		 * Keeps the PIN sent so that the network-error retry can resend it after the boxes have
		 * been emptied.
		 */
		String pin = "";

		@Override
		protected void onPreExecute() {
			dialog = new MyProgressDialog(CouponRedemptionActivity.this);
			dialog.show(CouponRedemptionActivity.this,"","");
		}

		@Override
		protected Integer doInBackground(String... params) {
			pin = params[0];
			try {
				return WSManager.getInstance().checkPinCouponRedemption(params[0], cupon.getBarCode(), CouponRedemptionActivity.this);
			} catch (NetworkException e) {
				error = "network_error";
			}  catch (JSONException e) {
				error = "json_error";
			} catch (GrpApiException e) {
				// An API exception's message becomes the text shown by showError; network and JSON
				// failures get fixed keys instead.
				error = e.getMessage();
			}
			// Reached only after a caught exception, so a null result always comes with error set.
			return null;
		}

		@Override
		protected void onPostExecute(Integer res) {
			// amaga is called on every outcome, before the result is examined.
			dialog.amaga();
			if (res!=null){
				showPinAlert(res);
			}else{
				if (error.equalsIgnoreCase("network_error")){
					// A network failure offers a retry that runs a new checkPin with the stored
					// pin; any other error goes to showError.
					JalvetixConfig.getInstance().showNetworkError(CouponRedemptionActivity.this, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							new checkPin().execute(new String[]{pin});
						}
					});
				}else {
					JalvetixConfig.getInstance().showError(CouponRedemptionActivity.this,error);
				}
			}
		}
	}
	
	
	/**
	 * Fills in and shows the alert panel for a result code. Codes -1 to -5 and -10 get a red title
	 * and their own message; 1 gets a green title, the success message and a tracked event; any
	 * other code leaves both texts empty. The button handler is replaced on each call and reads
	 * code and pinErrorCount only when pressed.
	 */
	public void showPinAlert(int code){
		String title = "";
		String error = "";
		switch (code) {
		case -1:
			title = getResources().getString(R.string.pin_cuponnovalidado);
			pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
			error = getResources().getString(R.string.pin_couponnotexists);
			break;
		case -2:
			title = getResources().getString(R.string.pin_cuponnovalidado);
			pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
			error = getResources().getString(R.string.pin_alreadyvalidated);
			break;
		case -5:
			title = getResources().getString(R.string.pin_cuponnovalidado);
			pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
			error = getResources().getString(R.string.pin_accountnopin);
			break;
		case -4:
			title = getResources().getString(R.string.pin_cuponnovalidado);
			pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
			error = getResources().getString(R.string.pin_incorrectpin);
			break;
		case -3:
			title = getResources().getString(R.string.pin_cuponnovalidado);
			pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
			error = getResources().getString(R.string.pin_cancelledcoupon);
			break;
		case -10:
			title = getResources().getString(R.string.pin_cuponnovalidado);
			pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
			error = getResources().getString(R.string.pin_othererror);
			break;
		case 1:
			title = getResources().getString(R.string.pin_cuponvalidado);
			pinAlertTitle.setTextColor(getResources().getColor(R.color.jalvetix_green));
			error = getResources().getString(R.string.pin_cuponokmessage);
			JalvetixConfig.getInstance().trackEvent(CouponRedemptionActivity.this,"Mobile cupon redemption",null);
			break;
		default:
			break;
		}

		// This is the third failure in a row. The first two failures show with counts 0 and 1, and
		// their buttons raise the count to 1 and then 2, so here the count is 2 and the
		// max-attempts text replaces the specific message.
		if (code != 1 && pinErrorCount == 2){
			error = getResources().getString(R.string.pin_maxattempts);
		}
		pinAlertError.setText(error);
		pinAlertTitle.setText(title);

		pinAlertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Success returns RESULT_OK to the caller and closes the screen with the slide-out
				// transition.
				if (code == 1){
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
				}else {
					// After the max-attempts alert the counter goes back to 0 and the PIN panel
					// slides away, leaving the coupon screen open. Otherwise the counter grows,
					// the keyboard is raised again and the boxes are reset for another try.
					if (pinErrorCount == 2) {

						pinErrorCount = 0;
						pinAlert.setVisibility(View.GONE);
						pinLayout.setAnimation(leftOut);
						pinLayout.setVisibility(View.GONE);
						leftOut.start();

					} else {
						pinErrorCount++;
						pinAlert.setVisibility(View.GONE);
						mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
						configPin(false);
					}
				}
			}
		});
		pinAlert.setVisibility(View.VISIBLE);	
	}


	/**
	 * Leaves without redeeming, so the caller receives RESULT_CANCELED.
	 */
	public void tiraenrere(){
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}

	@Override
	public void onBackPressed() {
		// With only the PIN panel open, back slides that panel away; with neither panel open, the
		// screen closes as cancelled.
		if (pinAlert.getVisibility() != View.VISIBLE){
			if (pinLayout.getVisibility() == View.VISIBLE){
				pinLayout.setAnimation(leftOut);
				pinLayout.setVisibility(View.GONE);
				leftOut.start();
			}else{
				tiraenrere();
			}
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // The activity's start and stop calls are passed on to the eMMa library.
	    eMMa.onStart(this);
	}
	@Override
	public void onStop() {
	    super.onStop();
	    eMMa.onStop(this);
	}


}
