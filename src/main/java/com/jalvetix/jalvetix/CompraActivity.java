/*
 * Runs the checkout quantity screen for one deal. It reads the deal from the launching intent,
 * lets the user pick a quantity, optional insurance and one voucher or promo code, shows the
 * resulting price breakdown, and then hands a Carro to the payment flow. calcularTotales is the
 * only place that derives total; the spinner, the insurance checkbox, the discount actions and
 * several background tasks all end by calling it, directly or through actualizacheque. Discounts
 * are held in the JalvetixConfig singleton rather than in this activity, so onCreate clears them,
 * onResume reads them back and borrarcheque drops them. Network work runs in AsyncTask subclasses
 * whose onPostExecute updates views and totals on the UI thread.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.appsflyer.AppsFlyerLib;
import com.emma.android.eMMa;
import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Carro;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.DefinitionMultiOption;
import com.jalvetix.v4.model.PromoCode;
import com.jalvetix.v4.model.User;
import com.jalvetix.v4.model.Voucher;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoCheckBox;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.JalvetixObjectsAsyncTask;
import com.jalvetix.v4.webservice.WSManager;
import com.jalvetix.v4.webservice.WebServiceResponseListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Fields hold view references looked up once in onCreate, plus the checkout state that the async
 * tasks and dialog callbacks read back later.
 */
public class CompraActivity extends Activity {
	ImageButton back;
	Spinner cantidad;
	RobotoTextView priceTextView;
	ImageView insurancesello;
	

	/**
	 * Amount payable in euros after insurance and discounts, never below zero; only
	 * calcularTotales derives it. It is passed to ChequesActivity and copied as a string into each
	 * Carro.
	 */
	Double total=0.0;
	Double totalmultioptions=0.0;

	RobotoTextView chequeregalotextview;
	RobotoTextView insuranceConditions;

	RobotoTextView title;
	Deal deal;
	RobotoTextView chequesregalo;
	RelativeLayout opcionslayout;
	LinearLayout multioptionslayout;
	RelativeLayout preciooriginallayout;

	RobotoTextView preciooriginaltitle; 
	RobotoTextView preciooriginalvalue; 
	RobotoTextView teahorrastitle; 
	RobotoTextView teahorrasvalue; 
	RobotoTextView preciogroupaliatitle; 
	RobotoTextView preciogroupaliavalue; 
	RobotoTextView chequestitle; 
	RobotoTextView chequesvalue; 
	RobotoTextView garantiatitle; 
	RobotoTextView garantiavalue; 
	ImageView icocruz;
	/**
	 * Built from scratch by PreCheckOutAsync and again by getPayMethods each time checkout moves
	 * on; the newest one is also stored on the logged-in user.
	 */
	Carro carro;


	LayoutInflater inflater;
	LinearLayout multioptionspriceslayout;


	RobotoTextView cantidadTextView;
	/**
	 * Quantity last read from the spinner's selected item by calcularTotales or configNew*, and
	 * multiplied into the prices and incremental option costs.
	 */
	int cantidadseleccionada;

	RelativeLayout teahorraslayout;

	RelativeLayout checkoutbottomlayout;
	RelativeLayout chequesregalolayout;
	RelativeLayout chequeslayoutlayout;
	RelativeLayout insuranceformheader;
	RelativeLayout garantiadeserviciolayout;
	RelativeLayout garantiadeserviciolayoutresumen;
	RobotoEditText promoCode;
	RobotoButton checkPromoCode;
	RobotoCheckBox checkInsurance;
	
	String titulopadre="";

	/**
	 * Mirrors the spinner's items in the same order, so a spinner position maps straight to its
	 * quantity.
	 */
	ArrayList<Integer> itemsCantidad;


	/**
	 * Spinner position saved by the last calcularTotales run. The reduced-quantity dialogs in
	 * configNew* use it to put the spinner back on the previous choice.
	 */
	private int cantidadPosition=0;
	/**
	 * Decides whether the insurance id and price go into the Carro. It is kept apart from the
	 * checkbox state and is set from the checkbox listener, onCreate and configuragarantiavistas.
	 */
	private boolean insuranceActive=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compra);

		// If the intent has no extras or the cast fails, the catch falls back to an empty Deal so
		// the rest of onCreate still runs.
		try {
			Bundle b=getIntent().getExtras();
			deal=(Deal) b.get("deal");
			this.titulopadre=b.getString("padre");
		} catch (Exception eio) {
			deal=new Deal();
			LogGrp.printStackTrace(eio);
		}
        
		// Clearing both discounts in the shared config means the first calcularTotales starts
		// without any discount; onResume later reads whatever is set there.
		JalvetixConfig.getInstance().setSelectedVoucher(null);
		JalvetixConfig.getInstance().setPromoCode(null);

		JalvetixConfig.getInstance().trackEvent(this, null, "checkout_step_quantity");
		
		checkoutbottomlayout=(RelativeLayout) findViewById(R.id.checkoutbottomlayout);
		// Alpha runs from 0 to 255, so 204 leaves the bottom bar background about 80% opaque.
		checkoutbottomlayout.getBackground().setAlpha(204);
		insuranceformheader = (RelativeLayout) findViewById(R.id.insuranceformheader);
		garantiadeserviciolayout=(RelativeLayout) findViewById(R.id.garantiaserviciolayout);
		insurancesello=(ImageView) findViewById(R.id.insurancesello);
		// Website id "2" selects one seal drawable and every other id selects the other.
		if (JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2")) {
			insurancesello.setImageResource(R.drawable.icogarantiaservicio);
		} else {
			insurancesello.setImageResource(R.drawable.icogarantiaitalia);
		}
		garantiadeserviciolayoutresumen=(RelativeLayout) findViewById(R.id.garantiaserviciolayoutresumen);

		chequesregalolayout=(RelativeLayout) findViewById(R.id.chequesregalolayout);
		chequesregalo=(RobotoTextView) findViewById(R.id.chequesregalo);
		chequeregalotextview=(RobotoTextView) findViewById(R.id.chequeregalotextview);
		
		
		chequeslayoutlayout=(RelativeLayout) findViewById(R.id.chequeslayoutlayout);
		chequestitle=(RobotoTextView) findViewById(R.id.chequestitle);
		chequesvalue=(RobotoTextView) findViewById(R.id.chequesvalue);
		icocruz=(ImageView) findViewById(R.id.icocruz);

		multioptionspriceslayout=(LinearLayout) findViewById(R.id.multioptionspriceslayout);
		
		promoCode=(RobotoEditText) findViewById(R.id.editText1);
		checkPromoCode=(RobotoButton) findViewById(R.id.button1);
		
		preciooriginallayout=(RelativeLayout) findViewById(R.id.preciooriginallayout);
		
		insuranceConditions=(RobotoTextView) findViewById(R.id.siaceptotexte);
		checkInsurance=(RobotoCheckBox) findViewById(R.id.checkinsurance);
		// The checkbox is preset here, before its listener is attached below, so this initial
		// setChecked does not start an insurance request.
		if (JalvetixConfig.getInstance().getWebSiteId(this).equals("2")) {
			checkInsurance.setChecked(true);
			insuranceActive=true;
		} else {
			insuranceActive=false;
			checkInsurance.setChecked(false);
		}
		checkInsurance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking starts a request for the insurance price at the current quantity;
				// getInsuranceInfo.onPostExecute then recomputes the totals. insuranceActive is
				// set right away and does not wait for the request.
				if (isChecked) {
					new getInsuranceInfo().execute(deal.getProductId(),new Integer(cantidadseleccionada).toString());
					insuranceActive=true;
				} else {
					// Unchecking needs no request: it hides the insurance summary row, and
					// calcularTotales stops adding the insurance price because the box is now
					// unchecked.
					insuranceActive=false;
					garantiadeserviciolayoutresumen.setVisibility(View.GONE);
					calcularTotales();
				}
				
			}
		});
		
		back=(ImageButton) findViewById(R.id.back_navbarcompra);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppsFlyerLib.sendTrackingWithEvent(CompraActivity.this, "Back from checkout", "");
				finish();
				// Empties the multi-option selection held on the deal as the screen closes, the
				// same cleanup onBackPressed does.
				deal.setSelectedDefinitions(new ArrayList<DefinitionMultiOption>());
				overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
			}
		});

		title=(RobotoTextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.navbar_comprar));
		priceTextView = (RobotoTextView) findViewById(R.id.pricetextview);
		cantidad=(Spinner) findViewById(R.id.spinnerquantitat);
		cantidadTextView = (RobotoTextView) findViewById(R.id.cantidadtextview);

		preciooriginaltitle=(RobotoTextView) findViewById(R.id.preciooriginaltitle); 
		preciooriginalvalue=(RobotoTextView) findViewById(R.id.preciooriginalvalue); 
		teahorrastitle=(RobotoTextView) findViewById(R.id.teahorrastitle); 
		teahorrasvalue=(RobotoTextView) findViewById(R.id.teahorrasvalue); 
		preciogroupaliatitle=(RobotoTextView) findViewById(R.id.preciogroupaliatitle); 
		preciogroupaliavalue=(RobotoTextView) findViewById(R.id.preciogroupaliavalue); 
		chequestitle=(RobotoTextView) findViewById(R.id.chequestitle); 
		chequesvalue=(RobotoTextView) findViewById(R.id.chequesvalue); 
		garantiatitle=(RobotoTextView) findViewById(R.id.garantiatitle); 
		garantiavalue=(RobotoTextView) findViewById(R.id.garantiavalue); 
		
		opcionslayout=(RelativeLayout) findViewById(R.id.opcionslayout);
		multioptionslayout=(LinearLayout) findViewById(R.id.multioptionslayout);

		teahorraslayout=(RelativeLayout) findViewById(R.id.teahorraslayout);
		

		// initSpinnerQuant has to run before calcularTotales, which casts the spinner's selected
		// item to Integer and would find no item without the adapter.
		initSpinnerQuant();
		configuraVista();
		// The options summary rows are built only for multi-option deals; they list the option
		// titles chosen before this screen.
		if (deal.isMultiOptions()) {
			configuraOptions();
		}

		// For a logged-in user, the first tap only swaps in the listener from
		// configuraabrecheques, which opens ChequesActivity, and checkCheques loads the user's
		// vouchers. A guest's tap opens login with request code 1, which onActivityResult answers.
		if (JalvetixConfig.getInstance().getUser()!=null) {
			chequesregalolayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					configuraabrecheques();
				}
			});
			checkCheques();
		} else {
			chequesregalolayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intento=new Intent(CompraActivity.this, IdentificateActivity.class);
					intento.putExtra("compra", true);
					startActivityForResult(intento, 1);
					overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				}
			});
			configuraRestrictions();
		}
		// The hide-price flag is accepted as either "1" or "true" and removes the savings and
		// original-price rows.
		if (deal.getHidePrice().equalsIgnoreCase("1") || deal.getHidePrice().equalsIgnoreCase("true")) {
			teahorraslayout.setVisibility(View.GONE);
			preciooriginallayout.setVisibility(View.GONE);
		}
		checkPromoCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (promoCode.getText().toString().trim().equals("")) {
					JalvetixConfig.getInstance().showError(CompraActivity.this, getResources().getString(R.string.checkout_checkpromocodeempty));
				} else {
					new checkPromoCodeAsync().execute(promoCode.getText().toString());
				}
			}
		});
		// First total with the default quantity and no discount, so the price views are filled
		// before any network reply arrives.
		calcularTotales();
		JalvetixConfig.getInstance().shoppingActivitys.add(this);
		// A pending promo code held by the application is used once: it is copied into the field,
		// blanked, and the check button is clicked from code so checkPromoCodeAsync validates it
		// as if the user had tapped it.
		if (JalvetixApplication.promocode!=null && !JalvetixApplication.promocode.equalsIgnoreCase("")) {
			promoCode.setText(JalvetixApplication.promocode);
			JalvetixApplication.promocode="";
			checkPromoCode.performClick();
		}
		// Stored email and password trigger a background auto-login only when the config has no
		// user yet; getLogin then sets up the voucher row itself.
		SharedPreferences sp = getSharedPreferences ("JalvetixPreferences", Context.MODE_PRIVATE);
		String mail=sp.getString("email", "");
		String pass=sp.getString("password", "");
		if (!mail.equals("") && !pass.equals("")) {
			if (JalvetixConfig.getInstance().getUser()==null) {
				new getLogin().execute(mail,pass);
			}
		}
		configuragarantiavistas();
		if (deal.getInsuranceId()==null || deal.getInsuranceId().equals("")) {} else {
			// Passing the deal itself to onPostExecute copies the deal's own insurance conditions
			// and price onto itself and reruns the view and total updates with no network call.
			// The try around dialog.amaga covers the dialog never having been made, since
			// onPreExecute does not run this way.
			new getInsuranceInfo().onPostExecute(deal);
		}
	}
	


	
	/**
	 * Restriction "all" (any case) hides the voucher row, the promo code box and the restriction
	 * notice, and clears the quantity row's background. Any other value, or null, leaves them as
	 * they are.
	 */
	private void configuraRestrictions() {
		if (deal.getRestrictionVouchers()!=null && deal.getRestrictionVouchers().equalsIgnoreCase("all")) {
			chequesregalolayout.setVisibility(View.GONE);
			findViewById(R.id.promocodesBoxlayout).setVisibility(View.GONE);
			findViewById(R.id.restrictionLayout).setVisibility(View.GONE);  
			findViewById(R.id.quantitatlayout).setBackgroundColor(Color.TRANSPARENT);
		}
	}


	/**
	 * Set only when onStop starts CheckService because another app's task is on top; onResume
	 * stops the service through this same intent.
	 */
	Intent intentService;
	// True when the task on top belongs to another package.
	public static boolean isApplicationSentToBackground(final Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
	    // Only the single topmost task is requested; an empty list counts as not in the
	    // background.
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        if (!topActivity.getPackageName().equals(context.getPackageName())) {
	            return true;
	        }
	    }
	    return false;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		eMMa.onStart(this);
	}
 
	@Override
	protected void onStop() {
	 super.onStop();
	 eMMa.onStop(this);
     // The service is started only when the top task is another app's, not when this app moves to
     // one of its own screens.
     if (isApplicationSentToBackground(this)) {
    	 intentService = new Intent(this, CheckService.class).putExtra("type", 1);
    	 startService(intentService);
     }
	}

	/**
	 * An insurance id that is null, empty or the text "null" hides the insurance header, form and
	 * summary row. Otherwise they are shown, and a checked box turns insuranceActive on; this
	 * method never turns it off.
	 */
	private void configuragarantiavistas() {
		if (deal.getInsuranceId()==null || deal.getInsuranceId().equals("")|| deal.getInsuranceId().equalsIgnoreCase("null")) {
			insuranceformheader.setVisibility(View.GONE);
			garantiadeserviciolayout.setVisibility(View.GONE);
			garantiadeserviciolayoutresumen.setVisibility(View.GONE);
		} else {
			insuranceformheader.setVisibility(View.VISIBLE);
			garantiadeserviciolayout.setVisibility(View.VISIBLE);
			garantiadeserviciolayoutresumen.setVisibility(View.VISIBLE);
			if (checkInsurance.isChecked()) {
				insuranceActive=true;
			}
		}
	}

	/**
	 * Cost of one option: "unique" adds its price once, "incremental" multiplies it by
	 * cantidadseleccionada, and any other type costs 0. Example: incremental price "3" at quantity
	 * 4 gives 12.0. A price string that is not numeric throws NumberFormatException.
	 */
	public double calcularTotal1Multioptions(DefinitionMultiOption type) {
		double valor=0;
		if (type.getType().equalsIgnoreCase("unique")) {
			valor=valor + Double.parseDouble(type.getPrice());
		}
		if (type.getType().equalsIgnoreCase("incremental")) {
			valor=valor + (Double.parseDouble(type.getPrice())*cantidadseleccionada);
		}
		return valor;
	}
	/**
	 * Sums the same per-option rule as calcularTotal1Multioptions over every selected definition,
	 * in two passes, unique prices first and then incremental ones. Example: unique "5" plus
	 * incremental "3" at quantity 2 gives 5 + 6 = 11.0.
	 */
	public double calcularTotalMultioptions() {
		double valor=0;
		Iterator<DefinitionMultiOption> iterator=deal.getSelectedDefinitions().iterator();
		while (iterator.hasNext()) {
			DefinitionMultiOption type=iterator.next();
			if (type.getType().equalsIgnoreCase("unique")) {
				valor=valor + Double.parseDouble(type.getPrice());  
			}
		}
		iterator=deal.getSelectedDefinitions().iterator();
		while (iterator.hasNext()) {
			DefinitionMultiOption type=iterator.next();
			if (type.getType().equalsIgnoreCase("incremental")) {
				valor=valor + (Double.parseDouble(type.getPrice())*cantidadseleccionada);
			}
		}

		return valor;
	}
	public void checkCheques() {
		new getChequesAsynk().execute();
	}



	/**
	 * Replaces the voucher row's listener so a tap opens ChequesActivity in checkout mode, with
	 * the current total passed under "total".
	 */
	public void configuraabrecheques() {
		chequesregalolayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intento=new Intent(CompraActivity.this, ChequesActivity.class);
				intento.putExtra("compra", true);
				intento.putExtra("total", total);
				startActivity(intento);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			}
		});

	}
	@SuppressWarnings("unchecked")
	public ArrayList<PromoCode> loadValesFile() throws ClassNotFoundException {
		FileInputStream fStream;
		try {
			fStream = openFileInput("promocodes.bin");
			ObjectInputStream iStream = new ObjectInputStream(fStream);
			return (ArrayList<PromoCode>) iStream.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ArrayList<PromoCode> cheques=new ArrayList<PromoCode>();
			saveValesFile(cheques);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ArrayList<PromoCode>();
	}

	/**
	 * Overwrites promocodes.bin with the whole list and returns true only when the write, flush
	 * and close all finished without an IOException.
	 */
	public boolean saveValesFile(ArrayList<PromoCode> cheques) {
		boolean ok=false;
		FileOutputStream fStream;
		try {
			fStream = openFileOutput("promocodes.bin", Context.MODE_PRIVATE);
			ObjectOutputStream oStream = new ObjectOutputStream(fStream);
			oStream.writeObject(cheques);
			oStream.flush();
			oStream.close();
			ok=true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	/**
	 * Keeps the voucher row visible but not clickable, with the empty-vouchers label;
	 * mostraCheques below is the clickable variant.
	 */
	public void amagaCheques() {
		chequesregalolayout.setVisibility(View.VISIBLE);
		chequesregalolayout.setClickable(false);
		chequesregalo.setText(getResources().getString(R.string.menu_labelChecksEmpty));
	}
	public void mostraCheques() {
		chequesregalolayout.setVisibility(View.VISIBLE);
		chequesregalolayout.setClickable(true);
		chequesregalo.setText(getResources().getString(R.string.checkout_chequeregalo));
	}
	/**
	 * One summary row per selected definition. The row title prefers getTitleToCompra and falls
	 * back to getTitle if that call throws, while the value always shows getTitle.
	 */
	private void configuraOptions() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		opcionslayout.setVisibility(View.VISIBLE);
		multioptionslayout.removeAllViews();
		if (deal.getSelectedDefinitions()!=null) {
			for (int i=0; i< deal.getSelectedDefinitions().size(); i++) {
				View vistachild=inflater.inflate(R.layout.layoutresumeoption, null);
				RobotoTextView title=(RobotoTextView) vistachild.findViewById(R.id.optiontitle);
				RobotoTextView value=(RobotoTextView) vistachild.findViewById(R.id.optionvalue);
				try {
					title.setText(deal.getSelectedDefinitions().get(i).getTitleToCompra());
				} catch (Exception e) {
					title.setText(deal.getSelectedDefinitions().get(i).getTitle());
				}	
				value.setText(deal.getSelectedDefinitions().get(i).getTitle());
				multioptionslayout.addView(vistachild);
			}
		}
	}

	private void configuraVista() {
		ImageView imatgeCompra=(ImageView) findViewById(R.id.imatgeCompra);
		RobotoTextView textcompra1=(RobotoTextView) findViewById(R.id.textcompra1);
		RobotoTextView textcompra2=(RobotoTextView) findViewById(R.id.textcompra2);
		GrpImageLoader.loadUrlOnImageView(imatgeCompra, deal.getImage(),R.drawable.placeholdergroupaliagris, this);
		// A parent whose title differs from the deal's gives two lines, parent title first;
		// otherwise the second line is hidden and the deal title stands alone.
		if (deal.getParent() != null && !deal.getParent().getTitle().equals(deal.getTitle())) {
			textcompra1.setText(deal.getParent().getTitle());
			textcompra2.setText(deal.getTitle());
		} else {
			textcompra2.setVisibility(View.GONE);
			textcompra1.setText(deal.getTitle());
		}  
		// total is still its initial value here; calcularTotales rewrites this text with the
		// formatted amount.
		priceTextView.setText(Double.toString(total)+" "+getResources().getString(R.string.euro));
	}
	/**
	 * Builds the quantity choices from the deal's cart limits, defaulting a min of 0 to 1, a
	 * multiple of 0 to 1 and a max of 0 to 10, and keeping only the values between min and max
	 * that are multiples.
	 */
	public void initSpinnerQuant() {
		int max=deal.getMaxCartSell();
		int min=deal.getMinimCartSell();
		if (min==0) min=1;
		int valor=min;
		int z=0;
		int multiple=deal.getMultipleCartSell();
		if (multiple==0) multiple=1;
		if (max==0) max=10;  
		// Number of multiples of multiple in [min, max], so the array is filled exactly. Example:
		// min 4, max 10, multiple 3 gives 10/3 - 3/3 = 3 - 1 = 2 items, namely 6 and 9; with the
		// defaults it gives 10 items, 1 to 10.
		int sizeQuant = max / multiple - (min - 1) / multiple;
		Integer[] items = new Integer[sizeQuant];
		itemsCantidad=new ArrayList<Integer>();
		// i only counts the passes from min to max, while valor carries the candidate quantity;
		// both advance together.
		for (int i = min; i <= max; i++) {
			if (valor % multiple == 0) {
				items[z]=valor;
				itemsCantidad.add(valor);
				z++;
			}
			valor++;
		}  
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_dropdown_item, items);
		cantidad.setAdapter(adapter);
		cantidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long arg3) {
				// A new quantity refreshes the label and asks again for the insurance price at
				// that quantity; totals are recomputed only when that task finishes, in
				// getInsuranceInfo.onPostExecute.
				cantidadTextView.setText(Integer.toString(itemsCantidad.get(position)));
				new getInsuranceInfo().execute(deal.getProductId(),itemsCantidad.get(position).toString());
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		cantidad.setSelection(0);
	}

	/**
	 * Recomputes the whole price breakdown from the deal, the spinner, the insurance checkbox and
	 * the shared discounts. Example: special price 20 at quantity 2 with options worth 11 gives
	 * 51; insurance 4 checked gives 55; a voucher of 10 gives 45. A total below zero is shown as
	 * 0.
	 */
	public void calcularTotales() {
		if(deal.getInsuranceConditions()==null || deal.getInsuranceConditions().equals("")) {
		} else {
			// The insurance line, including its price, is rebuilt on every call so it follows the
			// price last fetched by getInsuranceInfo; tapping it opens the conditions screen.
			insuranceConditions.setText(Html.fromHtml(getResources().getString(R.string.checkout_quierocontratar)+" ("+ deal.getInsurancePrice() +" "+getResources().getString(R.string.euro)+")"));
			insuranceConditions.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent=new Intent(CompraActivity.this, CondicionesActivity.class);
					intent.putExtra("text", "insurance"+deal.getInsuranceConditions());
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
				}
			});    
		}
		// Reads the quantity and position back from the spinner each time, which keeps them in
		// step with the current selection and gives cantidadPosition its saved value.
		cantidadseleccionada=(Integer) cantidad.getSelectedItem();
		cantidadPosition=cantidad.getSelectedItemPosition();
		// Base total: unit special price times quantity plus every selected option's cost from
		// calcularTotalMultioptions.
		total=Double.parseDouble(deal.getSpecialPrice())*cantidadseleccionada+calcularTotalMultioptions();
		priceTextView.setText(JalvetixConfig.getInstance().decimalFunction(Double.toString(total))+" "+getResources().getString(R.string.euro));
		preciooriginaltitle.setText(getResources().getString(R.string.checkout_preciooriginal)+" " + cantidadseleccionada + " x " + deal.getPrice()+ " "+getResources().getString(R.string.euro));
		preciooriginalvalue.setText(JalvetixConfig.getInstance().decimalFunction(Double.toString(Double.parseDouble(deal.getPrice())*cantidadseleccionada))+" "+getResources().getString(R.string.euro));
		teahorrastitle.setText(getResources().getString(R.string.checkout_teahorras));
		preciogroupaliatitle.setText(getResources().getString(R.string.checkout_preciogroupalia)); 
		// The price row shows the unit special price, not multiplied by quantity, unlike the
		// original-price row above it.
		preciogroupaliavalue.setText(JalvetixConfig.getInstance().decimalFunction(Double.toString(Double.parseDouble(deal.getSpecialPrice())))+" "+getResources().getString(R.string.euro));
		garantiatitle.setText(getResources().getString(R.string.checkout_warranty));  
		// A price that is null, empty or the text "null" counts as no insurance and shows 0;
		// otherwise the price is added once, not per unit, but only while the box is checked.
		if (!(deal.getInsurancePrice() == null || deal.getInsurancePrice().equals("") || deal.getInsurancePrice().equals("null"))) {
			if (checkInsurance.isChecked()) {
				garantiavalue.setText(deal.getInsurancePrice()+" "+getResources().getString(R.string.euro));
				total=total+Double.parseDouble(deal.getInsurancePrice());
				priceTextView.setText(JalvetixConfig.getInstance().decimalFunction(Double.toString(total))+" "+getResources().getString(R.string.euro));
			} else {
				garantiavalue.setText("0"+" "+getResources().getString(R.string.euro));
			}
		}else {
			garantiavalue.setText("0"+" "+getResources().getString(R.string.euro));
		}

		// Savings are (original price - special price) x quantity. Example: 30 and 20 at quantity
		// 2 give 20. Options and insurance play no part.
		teahorrasvalue.setText(JalvetixConfig.getInstance().decimalFunction(Double.toString(Double.parseDouble(deal.getPrice())*cantidadseleccionada-(Double.parseDouble(deal.getSpecialPrice())*cantidadseleccionada)))+" "+getResources().getString(R.string.euro));
		// A selected voucher and a promo code are each subtracted when present.
		if (JalvetixConfig.getInstance().getSelectedVoucher() != null) {
			total=total-JalvetixConfig.getInstance().getSelectedVoucher().getAmount();
			priceTextView.setText(JalvetixConfig.getInstance().decimalFunction(Double.toString(total))+" "+getResources().getString(R.string.euro));
		}
		if (JalvetixConfig.getInstance().getPromoCode() != null) {
			total=total-JalvetixConfig.getInstance().getPromoCode().getDiscount();
			priceTextView.setText(JalvetixConfig.getInstance().decimalFunction(Double.toString(total))+" "+getResources().getString(R.string.euro));
		}
		// Clamps the total so a discount larger than the purchase shows 0 instead of a negative
		// amount.
		if (total < 0) {
			total = 0.0;
			priceTextView.setText(JalvetixConfig.getInstance().decimalFunction(Double.toString(0.0))+" "+getResources().getString(R.string.euro));
		}
	}

	/**
	 * Opens the quantity dropdown by clicking the spinner from code.
	 */
	public void quantitat(View v) {
		cantidad.performClick();
	}

	/**
	 * Rebuilds the option price rows in the totals area, one per selected definition, each showing
	 * that option's own cost from calcularTotal1Multioptions.
	 */
	public void afegeixoptions() {
		multioptionspriceslayout.removeAllViews();
		multioptionspriceslayout.setVisibility(View.VISIBLE);
		for (int i=0; i< deal.getSelectedDefinitions().size(); i++) {
			RelativeLayout vista=(RelativeLayout) inflater.inflate(R.layout.optionslayout, null);
			RobotoTextView multioptionspricestitle=(RobotoTextView) vista.findViewById(R.id.multioptionspricestitle);
			RobotoTextView multioptionspricesvalue=(RobotoTextView) vista.findViewById(R.id.multioptionspricesvalue);
			try {
				multioptionspricestitle.setText(deal.getSelectedDefinitions().get(i).getTitleToCompra());	
			} catch (Exception e) {
				multioptionspricestitle.setText(deal.getSelectedDefinitions().get(i).getTitle());	
			}
			multioptionspricesvalue.setText(JalvetixConfig.getInstance().decimalFunction(calcularTotal1Multioptions(deal.getSelectedDefinitions().get(i))) + " " + getResources().getString(R.string.euro));
			multioptionspriceslayout.addView(vista);
		}
		// Copies the current total as it is and shows it again.
		totalmultioptions=total;
		priceTextView.setText(JalvetixConfig.getInstance().decimalFunction(Double.toString(total))+" "+getResources().getString(R.string.euro));
	}
	@Override 
	public void onBackPressed() {
		super.onBackPressed();
		// Same cleanup as the back button: the multi-option selection is emptied and the event is
		// reported before finishing.
		deal.setSelectedDefinitions(new ArrayList<DefinitionMultiOption>());
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
		AppsFlyerLib.sendTrackingWithEvent(CompraActivity.this, "Back from checkout", "");
		finish();
	}


	@Override
	public void onResume() {
		// A selected voucher takes priority over a promo code when the screen comes back;
		// actualizacheque redraws the discount rows and recomputes the totals.
		if (JalvetixConfig.getInstance().getSelectedVoucher() != null) {
			actualizacheque(JalvetixConfig.getInstance().getSelectedVoucher().getAmount().toString());
		} else if (JalvetixConfig.getInstance().getPromoCode() != null) {
			actualizacheque(JalvetixConfig.getInstance().getPromoCode().getDiscount().toString());
		}
		// Stops the background service that onStop started, if one was started.
		if (intentService != null) stopService(intentService);

		super.onResume();
	}
  
	/**
	 * Shows a discount amount, given as text, negated in both the voucher row and the summary row,
	 * recomputes the totals, and shows the cross icon that removes the discount through
	 * borrarcheque.
	 */
	public void actualizacheque(String voucher) {
		chequesregalo.setText(getResources().getString(R.string.checkout_dtcheque));
		chequeregalotextview.setVisibility(View.VISIBLE);
		chequeregalotextview.setText("-"+JalvetixConfig.getInstance().decimalFunction(voucher)+" " + getResources().getString(R.string.euro));
		chequeslayoutlayout.setVisibility(View.VISIBLE);
		chequesvalue.setText("-"+JalvetixConfig.getInstance().decimalFunction(voucher)+" " + getResources().getString(R.string.euro));
		calcularTotales();

		icocruz.setVisibility(View.VISIBLE);
		icocruz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				borrarcheque();
			}
		});
	}

	/**
	 * Removes both kinds of discount from the shared config, so the recomputed total no longer
	 * subtracts either, and resets the discount rows.
	 */
	public void borrarcheque() {
		icocruz.setVisibility(View.GONE);
		JalvetixConfig.getInstance().setSelectedVoucher(null);
		JalvetixConfig.getInstance().setPromoCode(null);
		calcularTotales();
		chequesregalo.setText(getResources().getString(R.string.checkout_dtcheque));
		chequeregalotextview.setText(getResources().getString(R.string.menu_labelChecks));
		chequeslayoutlayout.setVisibility(View.GONE);
		chequeregalotextview.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		// Only the voucher is cleared here; a promo code stays in the config until the next
		// onCreate or borrarcheque.
		JalvetixConfig.getInstance().setSelectedVoucher(null);
		super.onDestroy();
	}

	/**
	 * A logged-in user whose deal needs shipping or a billing form goes straight to the pay-method
	 * request. Other deals pass a server pre-check first, and PreCheckOutAsync moves on to
	 * getPayMethods when it succeeds. Guests are sent to login.
	 */
	public void comprar(View v) {
		if (JalvetixConfig.getInstance().getUser()!=null) {
			if (deal.getUsesShipping().equalsIgnoreCase("1") || deal.getUsesShipping().equalsIgnoreCase("true") || deal.getBillingForm().equalsIgnoreCase("1") || deal.getBillingForm().equalsIgnoreCase("true")) {
				getPayMethods();
			} else  {
				new PreCheckOutAsync().execute();
			}
		} else {
			Intent intento=new Intent(this, IdentificateActivity.class);
			intento.putExtra("compra", true);
			startActivityForResult(intento, 1);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 888 is handled, whatever the request code; it repeats the logged-in
		// voucher setup from onCreate.
		if (resultCode==888) {
			chequesregalolayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					configuraabrecheques();
				}
			});
			checkCheques();
		}
	}
	/**
	 * Fetches the payment methods for the current store and product, then builds the Carro from
	 * the current screen state and hands it to evaluarOpcionCompra. On error the dialog is hidden
	 * and the error only logged.
	 */
	private void getPayMethods() {
		final com.jalvetix.v4.utils.MyProgressDialog myProgressDialog=new com.jalvetix.v4.utils.MyProgressDialog(this);
		myProgressDialog.mostra();
		WebServiceResponseListener listener=new WebServiceResponseListener() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void getResponseObjects(ArrayList<?> objects) {
				myProgressDialog.amaga();
				// The pay-method list is stored on the deal, which goes into the Carro below.
				deal.setPayMethodsArray((ArrayList) objects);
				carro=new Carro();
				carro.setQuantity(cantidadseleccionada);
				carro.setDeal(deal);
                carro.setTotal(Double.toString(total));
                // Only one discount reaches the Carro: the promo code when there is one, otherwise
                // the selected voucher, which may be null.
                if (JalvetixConfig.getInstance().getPromoCode()==null) {
                	carro.setCheque(JalvetixConfig.getInstance().getSelectedVoucher());
                } else {
                	carro.setPromocode(JalvetixConfig.getInstance().getPromoCode());
                }
                if (insuranceActive) {
                	carro.setInsuranceId(deal.getInsuranceId());
                    carro.setInsuranceprice(deal.getInsurancePrice());
                }
                // Assumes a logged-in user; comprar reaches this method only after checking
                // getUser.
                JalvetixConfig.getInstance().getUser().setMiCarro(carro);
				JalvetixConfig.getInstance().evaluarOpcionCompra(carro,CompraActivity.this);
			}
			@Override
			public void errorReceived(JalvetixAppException exception) {
				myProgressDialog.amaga();
				LogGrp.printStackTrace(exception);
			}
			@Override
			public void taskCancelled() {
				
			}
		}; 
		new JalvetixObjectsAsyncTask(listener, JalvetixObjectsAsyncTask.PAYMETHODS, this).execute(JalvetixConfig.getInstance().getCurrentStore(this).getStoreId(), deal.getProductId());
	}

	/**
	 * Validates the order with the server before payment methods are fetched. A null result means
	 * no message came back; error marks an exception whose message is shown as it is.
	 */
	public class PreCheckOutAsync extends AsyncTask<String, Void, String> {
		com.jalvetix.v4.utils.MyProgressDialog dialog;
		boolean error=false;

		@Override
		public void onPreExecute() {
			dialog = new com.jalvetix.v4.utils.MyProgressDialog(CompraActivity.this);
			dialog.mostra();
		}

		@Override
		protected String doInBackground(String... params) {
			String s=null;
			try {
				// The Carro is built with the same rules as in getPayMethods so the validation
				// call can read the voucher and promo id from the user's cart.
				carro=new Carro();
				carro.setQuantity(cantidadseleccionada);
				carro.setDeal(deal);
                carro.setTotal(Double.toString(total));
                if (JalvetixConfig.getInstance().getPromoCode()==null) {
                	carro.setCheque(JalvetixConfig.getInstance().getSelectedVoucher());
                } else {
                	carro.setPromocode(JalvetixConfig.getInstance().getPromoCode());
                }
                if (insuranceActive) {
                	carro.setInsuranceId(deal.getInsuranceId());
                    carro.setInsuranceprice(deal.getInsurancePrice());
                }
                JalvetixConfig.getInstance().getUser().setMiCarro(carro);
                String idname=null;
                // Without a promo code getPromocode returns null, the call throws, and idname
                // stays null.
                try { idname=JalvetixConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname(); } catch (Exception e) {}
                // Website id "3" selects the second payment string; every other site sends the
                // first.
                String payment="dummy|2";
                if (JalvetixConfig.getInstance().getWebSiteId(CompraActivity.this).equalsIgnoreCase("3")) payment="dummy|3";
				s = WSManager.getInstance().preCheckOutValidation(deal, payment, JalvetixConfig.getInstance().getUser().getMiCarro().getCheque() ,null, CompraActivity.this,idname);
			} catch (ClientProtocolException e) {
				error=true;
				s=e.getMessage();
			} catch (IOException e) {
				error=true;
				s=e.getMessage();
			} catch (JSONException e) {
				error=true;
				s=e.getMessage();
			} catch (NetworkException e) {
				error=true;
				s=e.getMessage();
			} catch (GrpApiException e) {
				error=true;
				s=e.er.getMessage();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String res) {
			dialog.amaga();
			// An exception with a null message also ends here, so it shows the generic network
			// error even though error is set.
			if (res==null) {
				//Error de conexión.
				JalvetixConfig.getInstance().showError(CompraActivity.this, JalvetixConfig.getInstance().getContext().getResources().getString(R.string.error_networkerror));
			} else  {
				if (error) {
					JalvetixConfig.getInstance().showError(CompraActivity.this, res);
				} else {
					getPayMethods();
				}
			}
		}
	}

	/**
	 * Fetches the insurance terms and price for a product id and a quantity, both given as
	 * strings. On failure it returns null and leaves a tag in error: "network_error",
	 * "json_error", or the server exception's message.
	 */
	private class getInsuranceInfo extends AsyncTask<String, Void, Deal> {
		com.jalvetix.v4.utils.MyProgressDialog dialog;
		String error="";
		String id="";
		String amount="";

		@Override
		protected void onPreExecute() {
			dialog = new com.jalvetix.v4.utils.MyProgressDialog(CompraActivity.this);
			dialog.show(CompraActivity.this, "", "");
		}

		@Override
		protected Deal doInBackground(String... params) {
			// Kept in fields so the retry dialogs can resend the same request.
			id=params[0];
			amount=params[1];
			try {
				LogGrp.e("faig insurance de "+id);
				return WSManager.getInstance().getInsurancePrice(id, amount, CompraActivity.this);
			} catch (NetworkException e) {
				error="network_error";
			} catch (GrpApiException e) {
				error=e.getMessage();
			} catch (JSONException e) {
				error="json_error";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Deal res) {
			// The try lets this run when onPreExecute never made a dialog, as in the direct call
			// from onCreate.
			try { dialog.amaga(); } catch (Exception e) {}
			if (res != null) {
				deal.setInsuranceConditions(res.getInsuranceConditions());
				deal.setInsurancePrice(res.getInsurancePrice());
				configuragarantiavistas();
				// An active discount is checked again at the new quantity with newPromo false, so
				// a minimum purchase that is no longer met asks whether to remove it; only with no
				// discount are the totals recomputed directly.
				if (JalvetixConfig.getInstance().getSelectedVoucher() != null) {
					try { configNewVoucher(JalvetixConfig.getInstance().getSelectedVoucher(), false); } catch (Exception e) {}
				} else {
					if (JalvetixConfig.getInstance().getPromoCode() != null) {
						configNewPromoCode(JalvetixConfig.getInstance().getPromoCode(), false);
					} else {
						calcularTotales();
					}
				}
			} else {
				// error is null only when the server exception had no message; it gets the same
				// retry dialog as a network error.
				if (this.error==null) {
					JalvetixConfig.getInstance().showNetworkError(CompraActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new getInsuranceInfo().execute(id,amount);
						}
					});
				} else {
					if (this.error.equals("network_error")) {
						JalvetixConfig.getInstance().showNetworkError(CompraActivity.this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new getInsuranceInfo().execute(id,amount);
							}
						});
					} else if (this.error.equals("")) {
						JalvetixConfig.getInstance().showError(CompraActivity.this, getResources().getString(R.string.checkout_alertapromostart));
					} else {
						JalvetixConfig.getInstance().showError(CompraActivity.this, this.error);
					}
				}
			}
			// Runs whether or not the fetch succeeded, redrawing the option price rows whenever
			// the deal has multi-options.
			if (deal.getMultiOptions().size()>0) {
				afegeixoptions();
			}
		}
	}
	/**
	 * Validates a typed promo code with the server and, on success, runs it through
	 * configNewPromoCode as a new code. Error tags follow getInsuranceInfo's, with the server key
	 * "error.errorgenerico" swapped for a local message.
	 */
	private class checkPromoCodeAsync extends AsyncTask<String, Void, PromoCode> {
		com.jalvetix.v4.utils.MyProgressDialog dialog;
		String error="";
		String promo="";

		@Override
		protected void onPreExecute() {
			dialog = new com.jalvetix.v4.utils.MyProgressDialog(CompraActivity.this);
			dialog.show(CompraActivity.this, "", "");
		}

		@Override
		protected PromoCode doInBackground(String... params) {
			promo=params[0];
			try {
				return WSManager.getInstance().checkPromoCode(params[0], CompraActivity.this);
			} catch (NetworkException e) {
				error="network_error";
			} catch (GrpApiException e) {
				error=e.getMessage();
			} catch (JSONException e) {
				error="json_error";
			}
			return null;
		}

		@Override
		protected void onPostExecute(PromoCode res) {
			dialog.amaga();
			if (res != null && res instanceof PromoCode) {
				configNewPromoCode(res, true);
			} else {
				if (error.equals("network_error")) {
					JalvetixConfig.getInstance().showNetworkError(CompraActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new checkPromoCodeAsync().execute(promo);
						}
					});
				} else if (error.equals("error.errorgenerico")) {
					JalvetixConfig.getInstance().showError(CompraActivity.this, getResources().getString(R.string.checkout_alertapromostart));
				} else {
					// Any other tag, including "json_error", is shown as given.
					JalvetixConfig.getInstance().showError(CompraActivity.this, error);
				}
			}
		}
	}
	/**
	 * Decides whether a voucher can be applied at the current quantity and applies it through
	 * newVoucher. totalCompra is the pre-discount purchase: special price x quantity plus options
	 * plus insurance if checked; a parse failure leaves it at 0 or partly summed.
	 */
	public void configNewVoucher(Voucher voucher, boolean newPromo) {
		Double totalCompra = 0.0;
		try {
			cantidadseleccionada=(Integer) cantidad.getSelectedItem();
			totalCompra = Double.parseDouble(deal.getSpecialPrice())*cantidadseleccionada+calcularTotalMultioptions();
			if (checkInsurance.isChecked()) totalCompra += Double.parseDouble(deal.getInsurancePrice());
		} catch (Exception e) {
			LogGrp.printStackTrace(e);
		}

		Date today = new Date();
		// A voucher not yet started or already ended is rejected with one message.
		if(voucher.getStartDate().after(today) || voucher.getEndDate().before(today)) {
			JalvetixConfig.getInstance().showError(this, getResources().getString(R.string.checkout_alertapromostart));
		} else {
			if (voucher.getEndDate().before(today)) {
				JalvetixConfig.getInstance().showError(this, getResources().getString(R.string.detallecupon_cuponregalado));
			} else {
				// Example: minimum 50 against 20 x 2 plus insurance 4 = 44 fails. With a voucher
				// already selected the user is asked to choose between a lower quantity and the
				// voucher; otherwise a plain minimum-purchase error is shown.
				if (voucher.getMinPurchase() > totalCompra) {
					LogGrp.e("PROMO MIN COMPRA - " + voucher.getMinPurchase() + " - " + totalCompra);
					if (JalvetixConfig.getInstance().getSelectedVoucher() != null) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setMessage(getResources().getString(R.string.checkout_alertapromocantidadreducida));
						dialog.setCancelable(false);
						dialog.setPositiveButton(getResources().getString(R.string.alerta_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Restores the spinner to the position saved by the last
								// calcularTotales, which still holds the quantity chosen before
								// this change.
								cantidad.setSelection(cantidadPosition);
							}
						});
						dialog.setNegativeButton(getResources().getString(R.string.alerta_si), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								borrarcheque();
							}
						});

						AlertDialog alert = dialog.create();
						alert.show();
					} else {
						JalvetixConfig.getInstance().showError(this, getResources().getString(R.string.checkout_alertapromomincompra));
					}
				} else {
					// A new discount while another is active asks before replacing it; declining
					// leaves the current discount in place.
					if (newPromo && (JalvetixConfig.getInstance().getSelectedVoucher() != null || JalvetixConfig.getInstance().getPromoCode() != null)) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setMessage(getResources().getString(R.string.checkout_alertpromoyaaplicado));
						dialog.setCancelable(false);
						dialog.setPositiveButton(getResources().getString(R.string.alerta_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.setNegativeButton(getResources().getString(R.string.alerta_si), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								newVoucher(voucher);
							}
						});
						AlertDialog alert = dialog.create();
						alert.show();
					} else {
						newVoucher(voucher);
					}
				}
			}
		}
	}
	/**
	 * Same checks as configNewVoucher for a promo code, using its from/to dates and discount. Here
	 * the reduced-quantity dialog depends on newPromo being false, meaning a code already applied
	 * was rechecked, rather than on a voucher being selected.
	 */
	public void configNewPromoCode(PromoCode promo, boolean newPromo) {
		Double totalCompra = 0.0;
		try {
			cantidadseleccionada=(Integer) cantidad.getSelectedItem();
			totalCompra = Double.parseDouble(deal.getSpecialPrice())*cantidadseleccionada+calcularTotalMultioptions();
			if (checkInsurance.isChecked()) totalCompra += Double.parseDouble(deal.getInsurancePrice());
		} catch (Exception e) {
			LogGrp.printStackTrace(e);
		}

		Date today = new Date();
		if(promo.getFromDate().after(today) || promo.getToDate().before(today)) {
			JalvetixConfig.getInstance().showError(this, getResources().getString(R.string.checkout_alertapromostart));
		} else {
			if (promo.getToDate().before(today)) {
				JalvetixConfig.getInstance().showError(this, getResources().getString(R.string.detallecupon_cuponregalado));
			} else {
				if (promo.getMinPurchase() > totalCompra) {
					if (!newPromo) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setMessage(getResources().getString(R.string.checkout_alertapromocantidadreducida));
						dialog.setCancelable(false);
						dialog.setPositiveButton(getResources().getString(R.string.alerta_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								cantidad.setSelection(cantidadPosition);
							}
						});
						dialog.setNegativeButton(getResources().getString(R.string.alerta_si), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								borrarcheque();
							}
						});

						AlertDialog alert = dialog.create();
						alert.show();
					} else {
						JalvetixConfig.getInstance().showError(this, getResources().getString(R.string.checkout_alertapromomincompra));
					}
				} else {
					if (newPromo && (JalvetixConfig.getInstance().getSelectedVoucher() != null || JalvetixConfig.getInstance().getPromoCode() != null)) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setMessage(getResources().getString(R.string.checkout_alertpromoyaaplicado));
						dialog.setCancelable(false);
						dialog.setPositiveButton(getResources().getString(R.string.alerta_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.setNegativeButton(getResources().getString(R.string.alerta_si), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								newPromoCode(promo);
							}
						});
						AlertDialog alert = dialog.create();
						alert.show();
					} else {
						newPromoCode(promo);
					}
				}
			}					
		}
	}

	/**
	 * Stores the voucher in the shared config and shows it. A promo code already set stays, and
	 * calcularTotales subtracts both.
	 */
	public void newVoucher(Voucher voucher) {
		JalvetixConfig.getInstance().setSelectedVoucher(voucher);
		actualizacheque(voucher.getAmount().toString());
	}
	/**
	 * Stores the promo code and shows its discount; a selected voucher is left in the config as it
	 * is.
	 */
	public void newPromoCode(PromoCode promo) {
		JalvetixConfig.getInstance().setPromoCode(promo);
		actualizacheque(promo.getDiscount().toString());
	}

	/**
	 * Loads the user's vouchers from the server; any exception is logged and yields null, which
	 * hides the voucher option.
	 */
	private class getChequesAsynk extends AsyncTask<String, Void, ArrayList<Voucher>> {
		com.jalvetix.v4.utils.MyProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new com.jalvetix.v4.utils.MyProgressDialog(CompraActivity.this);
			dialog.show(CompraActivity.this, "", "");
		}

		@Override
		protected ArrayList<Voucher> doInBackground(String... params) {
			try {
				return WSManager.getInstance().getCheques(CompraActivity.this);
			} catch (ClientProtocolException e) {
				LogGrp.printStackTrace(e);
			} catch (IOException e) {
				LogGrp.printStackTrace(e);
			} catch (JSONException e) {
				LogGrp.printStackTrace(e);
			} catch (NetworkException e) {
				LogGrp.printStackTrace(e);
			} catch (GrpApiException e) {
				LogGrp.printStackTrace(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Voucher> result) {
			super.onPostExecute(result);
			dialog.amaga();
			if (result == null) {
				//Error de conexión.
				amagaCheques();
			} else {
				Integer sizeValesFile;
				try {
					// Codes saved in the local promocodes file also count, so the voucher row is
					// offered when either the server list or the file has entries; a file that
					// cannot be deserialized counts as 0.
					sizeValesFile = loadValesFile().size();
				} catch (ClassNotFoundException e) {
					sizeValesFile = 0;
				}
				if (sizeValesFile ==null) sizeValesFile=0;

				// The fetched list is kept in the shared config.
				JalvetixConfig.getInstance().setCheques(result);

				if (result.size() > 0 || sizeValesFile > 0) {
					mostraCheques();
				} else {
					amagaCheques();
				}
			}
			// These run after either outcome: the row gets its ChequesActivity listener and the
			// deal's voucher restriction is applied last, so a restriction of "all" still hides
			// the row.
			configuraabrecheques();
			configuraRestrictions();

		}
	}

	/**
	 * Background login with the stored email and password, passed in that order. Failures are only
	 * logged, leaving the screen in guest mode.
	 */
	public class getLogin extends AsyncTask<String, Void, User> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected User doInBackground(String... params) {
			LogGrp.d("hago autologin");
			try {
				return WSManager.getInstance().loginUser(params[0], params[1], CompraActivity.this);
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (GrpApiException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(User res) {

			// On success the user is stored and tracked, then the voucher row gets the same setup
			// onCreate gives a logged-in user; exceptions from that setup are logged and ignored.
			if (res != null) {
				try {
					JalvetixConfig.getInstance().setUser(res);
					JalvetixConfig.getInstance().trackUser(CompraActivity.this);
					if (JalvetixConfig.getInstance().getUser()!=null) {
						chequesregalolayout.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								configuraabrecheques();
							}
						});
						checkCheques();
					}

				} catch (Exception e) {
					LogGrp.printStackTrace(e);
				}
			}
		}
	}

}
