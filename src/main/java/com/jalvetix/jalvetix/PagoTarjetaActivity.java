/*
 * Collects a card number, CVV and month/year expiry for the cart's deal, checks them locally, then
 * runs two background requests in a fixed order. comprar validates through validarDatos, looks up
 * the deal's pay method id ("sermepa", or "global_collect" when AMX is set) and starts
 * PreCheckOutAsync. Only when that succeeds does CheckOutAsync start with the same id, and it
 * opens GraciasActivity on success. The picker writes the expiry as "M / YYYY", and validarDatos,
 * getFechaMonth and getFechaYear split that text on "/". The last picked month and year live in
 * static fields shared by every instance.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.emma.android.eMMa;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.PayMethod;
import com.jalvetix.v4.utils.CreditCardValidator;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PagoTarjetaActivity extends Activity{

	/**
	 * Sentinel that validarDatos returns when every check passes; any other return value is an
	 * error message to show.
	 */
	String RESULT_OK = "RESULT_OK";
	Deal deal;
	ImageButton back;
	RobotoEditText numerotextview;
	RobotoEditText ccvtextview;
	RobotoTextView fechatextview;
	RobotoTextView pricetextviewpago;
	RobotoTextView title;
	RelativeLayout pagotarjetabottonlayout;
	ScrollView scroll;
	ImageButton cvvInfo;
	ImageView cvvImage;
	/**
	 * Read from the "mastercard" intent extra in onCreate, and false when the extra is absent.
	 * When true on sites other than "2", validarDatos requires a number starting with "3" and a
	 * 4-digit CVV, and comprar picks the "global_collect" pay method.
	 */
	boolean AMX=false;
	
	/**
	 * Used only by the picker from onCreateDialog and its datePickerListener; setCurrentDateOnView
	 * seeds year and month in onCreate.
	 */
	private int year;
	private int month;
	private int day;
	
	/**
	 * Static, so the last month and year picked survive between dialogs and across instances of
	 * this activity.
	 */
	static int savedyear;
	static int savedmonth;
	/**
	 * Title for the month/year picker, loaded from resources in onCreate; the static picker method
	 * reads it when it shows the dialog.
	 */
	static String dataCad;
	
	
	static final int DATE_DIALOG_ID = 999;
	
	/**
	 * Belongs to the dialog built in onCreateDialog and writes the expiry as month-year with a
	 * trailing space. For example, picking month index 2 of 2026 gives "3-2026 ".
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener 
    = new DatePickerDialog.OnDateSetListener() {

// when dialog box is closed, below method will be called.
public void onDateSet(DatePicker view, int selectedYear,
		int selectedMonth, int selectedDay) {
	year = selectedYear;
	month = selectedMonth;
	day = selectedDay;

	// set selected date into textview
	fechatextview.setText(new StringBuilder()
			// Month is 0 based, just add 1
			.append(month + 1).append("-").append(year)
			.append(" "));

	

}

public void onDateChanged() {
}
};

	/**
	 * Writes the chosen month and year to the given view as "M / YYYY", so month index 0 of 2027
	 * becomes "1 / 2027". After show(), the day column is hidden by reflection so only month and
	 * year can be chosen. The day passed in is today's and is never written out.
	 */
	public static void displayDatePickerDialogWithoutDaySection(Context c,
		final RobotoTextView datePicker) {

	Calendar cal = Calendar.getInstance();

	int cyear = cal.get(Calendar.YEAR);
	int cmonth = cal.get(Calendar.MONTH);
	int cday = cal.get(Calendar.DAY_OF_MONTH);

	DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			datePicker.setText(Integer.toString(monthOfYear + 1)
					+ " / " + Integer.toString(year));
			savedyear=year;
			savedmonth=monthOfYear;
		}
	};
	
	// Once the field holds more than one character, the dialog opens on savedyear/savedmonth
	// instead of the current month.
	if (datePicker.getText().length()>1) {
		cyear=savedyear;
		cmonth=savedmonth;
	}
	MyDatePickerDialog datePickerDialog = new MyDatePickerDialog(c, mDateSetListener, 
			cyear, cmonth, cday);
	datePickerDialog.show();

	// hide the day field so only month and year can be picked
	DatePicker dp = findDatePicker((ViewGroup) datePickerDialog.getWindow()
			.getDecorView());

	try {
		// Matches private field names for the day column. If neither name exists on this
		// DatePicker class, nothing is hidden and the day still shows.
		Field f[] = dp.getClass().getDeclaredFields();
		for (Field field : f) {
			if (field.getName().equals("mDaySpinner")
					|| field.getName().equals("mDayPicker")) {
				field.setAccessible(true);
				Object datePickerDayOfMonth = field.get(dp);
				((View) datePickerDayOfMonth).setVisibility(View.GONE);
			}
		}
	} catch (SecurityException e) {
		Log.d("ERROR", e.getMessage());
	} catch (IllegalArgumentException e) {
		Log.d("ERROR", e.getMessage());
	} catch (IllegalAccessException e) {
		Log.d("ERROR", e.getMessage());
	}	
	datePickerDialog.setTitle(dataCad);
}

	/**
	 * Depth-first search in child order that descends into nested groups. Returns the first
	 * DatePicker found, or null when there is none or group is null.
	 */
	private static DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.pagotarjeta);
		JalvetixConfig.getInstance().trackEvent(this, null, "checkout_step_creditcard");
		deal = JalvetixConfig.getInstance().getUser().getMiCarro().getDeal();		
		// Seeds year and month for onCreateDialog before any dialog can be requested.
		setCurrentDateOnView();
		
		dataCad= getResources().getString(R.string.creditcard_fecha);
		
		numerotextview = (RobotoEditText)findViewById(R.id.numerotextview);
		ccvtextview = (RobotoEditText)findViewById(R.id.ccvtextview);
		fechatextview = (RobotoTextView)findViewById(R.id.fechacaducidadtextview);
		pagotarjetabottonlayout = (RelativeLayout)findViewById(R.id.pagotarjetabottomlayout);
		// An alpha of 204 out of 255 leaves the bottom bar's background about 80% opaque.
		pagotarjetabottonlayout.getBackground().setAlpha(204);
		title=(RobotoTextView)findViewById(R.id.navbar_title);
		title.setText(getResources().getString(R.string.creditcard_titulopantalla));
		pricetextviewpago = (RobotoTextView)findViewById(R.id.pricetextviewpago);
		// Shows the cart total as returned, followed by the euro resource string, without decimal
		// formatting.
		pricetextviewpago.setText(JalvetixConfig.getInstance().getUser().getMiCarro().getTotal()+getResources().getString(R.string.euro));
		
		fechatextview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				displayDatePickerDialogWithoutDaySection(PagoTarjetaActivity.this, fechatextview);

			}
		});
		
		
		back = (ImageButton)findViewById(R.id.back_navbar);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				JalvetixConfig.getInstance().trackWebView(PagoTarjetaActivity.this, "Cancelled Checkout");
				PagoTarjetaActivity.this.finish();
				PagoTarjetaActivity.this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
			}
		});
		
		// Adds this screen to the shared list of checkout activities kept by JalvetixConfig.
		JalvetixConfig.getInstance().shoppingActivitys.add(this);
		
		// getExtras() may return null when no extras were sent. The resulting exception is
		// swallowed, and AMX keeps its default of false.
		try{
			AMX=getIntent().getExtras().getBoolean("mastercard");
		}catch (Exception e) {
			// es visa
		}
		// Both branches apply the same caps: 4 CVV characters and 30 number characters. The exact
		// CVV length is checked later in validarDatos.
		if (AMX) {
			ccvtextview.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4)});
			numerotextview.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30)});
		}else{
			ccvtextview.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
			numerotextview.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30)});
		}
		
		scroll=(ScrollView)findViewById(R.id.tarjeta_scroll);
		cvvInfo=(ImageButton)findViewById(R.id.cvv_info_button);
		cvvImage=(ImageView)findViewById(R.id.cvv_image);
		
		cvvInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

		    	final Dialog pauseDialog = new Dialog(PagoTarjetaActivity.this);

				pauseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	pauseDialog.setTitle("");
				pauseDialog.setContentView(R.layout.ccvinfolayout);
				RobotoButton aceptar = (RobotoButton)pauseDialog.findViewById(R.id.aceptarccv);
				ImageView imatge = (ImageView)pauseDialog.findViewById(R.id.imagentarj);
				// Shows the Amex card image in the help dialog when the number typed so far starts
				// with "3", and the Visa image otherwise.
				if (numerotextview.getText().toString().length()>0&&numerotextview.getText().toString().startsWith("3")) {
					imatge.setImageResource(R.drawable.tarjeta_amex);
				}else{
					imatge.setImageResource(R.drawable.tarjeta_visa);
				}
				aceptar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						pauseDialog.dismiss();
						
					}
				});
				pauseDialog.show();				
			}
		});
				
	
	}
	
	/**
	 * Sets only year and month to today's values; day is left as it is.
	 */
	public void setCurrentDateOnView() {

		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// Passes -1 as the day of month; the listener builds its text from month and year
			// alone.
			return 	new DatePickerDialog(this,
					datePickerListener,
					year,month,-1);
		}
		return null;
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Records the cancelled checkout and slides out to the right, as the navbar back button
	    // does.
	    JalvetixConfig.getInstance().trackWebView(this, "Cancelled Checkout");
	    overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	    finish();
	}
	
	/**
	 * Runs the local checks. When they pass it starts the pre-checkout request; otherwise it shows
	 * the returned message.
	 */
	public void comprar(View v){
		String resultado=validarDatos();
		if (resultado.equalsIgnoreCase(RESULT_OK)) {
			PayMethod pm1 = new PayMethod();
			pm1.setCode("sermepa");
			if (AMX) {
				pm1.setCode("global_collect");
			}
			
			// indexOf finds the deal's pay method equal to pm1 through PayMethod's equals. If none
			// matches, it returns -1 and get throws before any request starts.
			new PreCheckOutAsync().execute(deal.getPayMethodsArray().get(deal.getPayMethodsArray().indexOf(pm1)).getId());
		}else{
			JalvetixConfig.getInstance().showError(this, resultado);
		}
	}

	
	/**
	 * Returns the first failed check's message, or RESULT_OK. For website id "2", the number
	 * decides the CVV length: a leading "3" needs 4 digits, anything else needs 3. For other sites
	 * the AMX flag decides, and a number whose first digit disagrees with the flag is rejected
	 * before the CVV is checked.
	 */
	private String validarDatos() {
		if (JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2")) {
			if (numerotextview.getText().toString().length()==0) {
				return getResources().getString(R.string.error_checkouttarjetanovalida);
			}else if (!CreditCardValidator.validate(numerotextview.getText().toString())) {
				return getResources().getString(R.string.error_checkouttarjetanovalida);
			}else if (numerotextview.getText().toString().substring(0,1).equalsIgnoreCase("3")&&ccvtextview.getText().toString().length()!=4) {
				return getResources().getString(R.string.error_cvvamexnovalido);
			}else if (!numerotextview.getText().toString().substring(0,1).equalsIgnoreCase("3")&&ccvtextview.getText().toString().length()!=3) {
				return getResources().getString(R.string.error_cvvvisanovalido);
			}else if (fechatextview.getText().toString().length()==0) {
				return getResources().getString(R.string.error_caducidadincorrecta);
			}else if (!DateValidation(fechatextview.getText().toString().split("/")[0].trim(),fechatextview.getText().toString().split("/")[1].trim())) {
				return getResources().getString(R.string.error_caducidadincorrecta);
			}
		}else{
			if (numerotextview.getText().toString().length()==0) {
				return getResources().getString(R.string.error_checkouttarjetanovalida);
			}else if (!CreditCardValidator.validate(numerotextview.getText().toString())) {
				return getResources().getString(R.string.error_checkouttarjetanovalida);
			}else if (AMX) {
				if (!numerotextview.getText().toString().substring(0,1).equalsIgnoreCase("3")) {
					return getResources().getString(R.string.error_checkoutvisainamex);
				}else if (ccvtextview.getText().toString().length()!=4) {
					return getResources().getString(R.string.error_cvvamexnovalido);
				}else if (fechatextview.getText().toString().length()==0) {
					return getResources().getString(R.string.error_caducidadincorrecta);
				}else if (!DateValidation(fechatextview.getText().toString().split("/")[0].trim(),fechatextview.getText().toString().split("/")[1].trim())) {
					return getResources().getString(R.string.error_caducidadincorrecta);
				}
			}else if (!AMX) {
				if (numerotextview.getText().toString().substring(0,1).equalsIgnoreCase("3")) {
					return getResources().getString(R.string.error_checkoutamexinvisa);
				}else if (ccvtextview.getText().toString().length()!=3) {
					return getResources().getString(R.string.error_cvvvisanovalido);
				}else if (fechatextview.getText().toString().length()==0) {
					return getResources().getString(R.string.error_caducidadincorrecta);
				}else if (!DateValidation(fechatextview.getText().toString().split("/")[0].trim(),fechatextview.getText().toString().split("/")[1].trim())) {
					return getResources().getString(R.string.error_caducidadincorrecta);
				}
			}
		}
		
		return RESULT_OK;
	}
	
	/**
	 * Takes a 1-based month and a full year. It accepts any later year, or the current year when
	 * the month is not before the current one. In May 2025, "4"/"2025" is rejected, while
	 * "5"/"2025" and "1"/"2026" pass. Non-numeric text makes parseInt throw NumberFormatException.
	 */
	private boolean DateValidation(String fechamonth,String fechayear) {
		
		boolean valida=false;

		Calendar localCalendar = Calendar.getInstance(TimeZone
				.getDefault());
		int currentMonth = 1 + localCalendar.get(Calendar.MONTH);//le sumas uno porque empieza en 0 que es enero.
		int currentYear = localCalendar.get(Calendar.YEAR);
		
		//aqui haces todo el proceso de validacion del mes y anyo.
		int anyo=Integer.parseInt(fechayear);
		
		if (anyo>=currentYear) {
			if (anyo>currentYear) {
				valida=true;
			}else if (Integer.parseInt(fechamonth)>=currentMonth||anyo>currentYear) {
				valida=true;
			}
		}
		return valida;
	}
	
	/**
	 * Pads the expiry month to two digits: "3 / 2027" gives "03" and "11 / 2027" gives "11".
	 */
	public String getFechaMonth(){
		if (Integer.parseInt(fechatextview.getText().toString().trim().split("/")[0].trim())<10) {
			return "0"+fechatextview.getText().toString().trim().split("/")[0].trim();
		}else{
			return fechatextview.getText().toString().trim().split("/")[0].trim();
		}
	}
	
	/**
	 * Keeps the last two year digits. The part after "/" in "3 / 2027" is " 2027", and its
	 * characters 3 to 4 are "27".
	 */
	public String getFechaYear(){
		return fechatextview.getText().toString().trim().split("/")[1].substring(3,5).trim();
	}

	
	/**
	 * Sends the card fields with the deal, pay method id, optional cheque id and promo code. On
	 * success the result string becomes the deal's increment id and GraciasActivity opens. On
	 * failure the message is shown and codeError decides which field is cleared.
	 */
	public class CheckOutAsync extends AsyncTask<String, Void, String> {

		MyProgressDialog dialog;
		boolean error = false;
		/**
		 * Stays empty unless a GrpApiException arrives, so for other failures no field-specific
		 * clearing matches.
		 */
		String codeError="";

		@Override
		public void onPreExecute(){
			dialog=new MyProgressDialog(PagoTarjetaActivity.this);
			dialog.mostra();

		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			String promo=null;
			// Promo and cheque stay null when the cart has none.
			if(JalvetixConfig.getInstance().getUser().getMiCarro().getPromocode()!=null)
				promo=JalvetixConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname();
			String cheque = null;
			if(JalvetixConfig.getInstance().getUser().getMiCarro().getCheque()!=null)
				cheque = JalvetixConfig.getInstance().getUser().getMiCarro().getCheque().getId();
			try {
				result = WSManager.getInstance().checkOut(deal,params[0],cheque,promo,null, PagoTarjetaActivity.this,numerotextview.getText().toString(),ccvtextview.getText().toString(),getFechaMonth(),getFechaYear());
			} catch (ClientProtocolException e) {
				error = true;
				result = e.getMessage();
			} catch (IOException e) {
				error = true;
				result = e.getMessage();
			} catch (JSONException e) {
				error = true;
				result = e.getMessage();
			} catch (NetworkException e) {
				error = true;
				result = e.getMessage();
			}catch (GrpApiException e) {
				error = true;
				// Only the API exception carries a code, which onPostExecute compares below.
				codeError=e.er.getCode();
				result = e.er.getMessage();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String res) {
			dialog.amaga();
			// A null result, from the service or from an exception with no message, is shown as a
			// network error, and all three card fields are cleared.
			if (res==null) {
				JalvetixConfig.getInstance().showError(PagoTarjetaActivity.this, getResources().getString(R.string.error_networkerror));
				numerotextview.setText("");
				ccvtextview.setText("");
				fechatextview.setText("");
			}else{
			if (!error) {
				Intent intento = new Intent(PagoTarjetaActivity.this,GraciasActivity.class);
				JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().setIncrementId(res);
				JalvetixConfig.getInstance().trackCompra(PagoTarjetaActivity.this, JalvetixConfig.PAYMENT_METHOD_TARJETA);
				startActivity(intento);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				finish();
			}else{
				//error
				JalvetixConfig.getInstance().showError(PagoTarjetaActivity.this, res);
				
				//Limpiamos en funcion de lo que ha fallado.
				System.out.println("code "+codeError);
				// Clears only the field tied to the returned code, so the user can correct it
				// without retyping the others.
				if (codeError.equals("40010025")) {
				 //errror en cvv
					ccvtextview.setText("");	
				}else if (codeError.equals("40010024")) {
					//error en vigencia de la tar
					fechatextview.setText("");
				}else if (codeError.equals("40010021")) {
					//error en el numero 
					numerotextview.setText("");	
				}			
			}
			}
		}
		
	}
	
	/**
	 * Validates the deal with the server before any card data is sent, passing the pay method id,
	 * the cart's cheque object and the promo code. Success starts CheckOutAsync with the same pay
	 * method; any error shows its message and clears all three card fields.
	 */
	public class PreCheckOutAsync extends AsyncTask<String, Void, String> {

		MyProgressDialog dialog;
		boolean error = false;

		@Override
		public void onPreExecute(){
			dialog=new MyProgressDialog(PagoTarjetaActivity.this);
			dialog.mostra();
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			String promo="";
			// Any failure reading the promo code, such as the cart having none, leaves promo as
			// the empty string instead of null.
			try{
				promo = JalvetixConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname();
			}catch (Exception e) {
			}
			try {
				result = WSManager.getInstance().preCheckOutValidation(deal,params[0],JalvetixConfig.getInstance().getUser().getMiCarro().getCheque(),null, PagoTarjetaActivity.this, promo);
			} catch (ClientProtocolException e) {
				error = true;
				result = e.getMessage();
			} catch (IOException e) {
				error = true;
				result = e.getMessage();
			} catch (JSONException e) {
				error = true;
				result = e.getMessage();
			} catch (NetworkException e) {
				error = true;
				result = e.getMessage();
			}catch (GrpApiException e) {
				error = true;
				result = e.er.getMessage();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String res) {
			dialog.amaga();
			if (res==null) {
				JalvetixConfig.getInstance().showError(PagoTarjetaActivity.this, getResources().getString(R.string.error_networkerror));
			}else{
			if (error) {
			JalvetixConfig.getInstance().showError(PagoTarjetaActivity.this, res);
			numerotextview.setText("");
			ccvtextview.setText("");
			fechatextview.setText("");
			}else{
				PayMethod pm1 = new PayMethod();
				pm1.setCode("sermepa");
				if (AMX) {
					pm1.setCode("global_collect");
				}
				// Repeats comprar's lookup, so CheckOutAsync receives the same pay method id that
				// was just validated.
				new CheckOutAsync().execute(deal.getPayMethodsArray().get(deal.getPayMethodsArray().indexOf(pm1)).getId());
			}
			}
		}
	}	

	@Override
	protected void onStart() {
		super.onStart();
		// Reports activity start to the eMMa SDK, paired with the onStop call below.
		eMMa.onStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		eMMa.onStop(this);
	}

}
