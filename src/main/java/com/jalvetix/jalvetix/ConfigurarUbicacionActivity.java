/*
 * Lets the user pick the store list order (alphabetical or by distance), the country (Spain or
 * Italy) and whether automatic location is used, then reports what changed through the activity
 * result. onCreate reads the saved order, and configurarVista wires the order buttons, the back
 * button and the country rows and takes a snapshot of the current website id. Order taps only
 * change the in-memory currentOrder. Country changes are confirmed in a dialog, written to
 * JalvetixConfig at once, and close the screen. Every exit goes through tiraEnrera, which saves
 * the order and the checkbox, picks the result code from countryChanged and orderChanged, and
 * finishes.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.emma.android.eMMa;
import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.fragment.CiudadesFragment;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoCheckBox;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

public class ConfigurarUbicacionActivity extends Activity{

	RobotoButton distancia;
	RobotoButton alfabetico;
	ImageButton back;
	
	RelativeLayout layoutpaisspain;
	RelativeLayout layoutpaisitalia;
	RobotoTextView paisit;
	RobotoTextView paissp;
	private RobotoCheckBox utilizar;
	
	RadioButton rbsp;
	RadioButton rbit;
	String websiteSaved;
	
	/**
	 * Set only when the user confirms a country in showCountryAlert. Restoring the saved country
	 * on start leaves it false.
	 */
	private boolean countryChanged = false;
	private boolean orderChanged = false;
	/**
	 * Order chosen on screen, either "name" or "distance". It is written to preferences only in
	 * tiraEnrera, and only when it differs from the stored value.
	 */
	private String currentOrder;
	private SharedPreferences sp;

	private SharedPreferences.Editor edit;
	private CiudadesFragment ciudadesFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_ubicacion_layout);
		
		// The order defaults to "name", which is alphabetical.
		sp = getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		currentOrder = sp.getString("storesOrder", "name");
		// One editor is kept for the activity's life and committed in tiraEnrera.
		edit = sp.edit();
		
		// Must run after currentOrder is read, since configuraOrdre highlights the button that
		// matches it.
		configurarVista();
		
		
	}
	

	public void configurarVista(){
		utilizar = (RobotoCheckBox)findViewById(R.id.utilizarcheckbox);
		try {
			// Any failure reading the flag leaves the checkbox in its layout state.
			utilizar.setChecked(JalvetixConfig.getInstance().getUtilizarLocalizacionAutomatica());
		} catch (JalvetixAppException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			
		}
		
		configuraOrdre();
		configuraBack();
		
		// Snapshot taken before the country rows are wired, so tiraEnrera can tell whether this
		// screen switched the website id.
		websiteSaved = JalvetixConfig.getInstance().getWebSiteId(this);
			
		configuraPais();
		
		setTitle();
		
		
		
	}
	
	
	/**
	 * Swaps the radio state, text colours and row colours to show Italy, then stores the Italy
	 * website id and the "it" country. It then calls trackUser; any exception from it is only
	 * logged, so the stored selection stands.
	 */
	public void marcarItalia(){
		rbsp.setChecked(false);
		paissp.setTextColor(Color.parseColor("#000000"));
		paisit.setTextColor(Color.parseColor("#FFFFFF"));
		layoutpaisspain.setBackgroundColor(Color.parseColor("#d2d2d2"));
		layoutpaisitalia.setBackgroundColor(Color.parseColor("#0099cc"));
		rbit.setChecked(true);
		rbit.setBackgroundResource(R.drawable.radiobuttonact);
		rbsp.setBackgroundResource(R.drawable.radibuttondes);
		
		JalvetixConfig.getInstance().setWebSiteId(WSManager.ITALY_CODE, this);
		JalvetixConfig.getInstance().saveCountry("it", this);
		
		try {			
			JalvetixConfig.getInstance().trackUser(this);
		} catch (Exception eio) {
			LogGrp.printStackTrace(eio);
		}

		
		configuraBack();
		
	}
	
	/**
	 * Mirror of marcarItalia for Spain: the same UI swap, then the Spain website id and the "es"
	 * country.
	 */
	public void marcarEspana(){
		rbsp.setChecked(true);
		rbsp.setBackgroundResource(R.drawable.radiobuttonact);
		paisit.setTextColor(Color.parseColor("#000000"));
		paissp.setTextColor(Color.parseColor("#FFFFFF"));
		layoutpaisspain.setBackgroundColor(Color.parseColor("#0099cc"));
		layoutpaisitalia.setBackgroundColor(Color.parseColor("#d2d2d2"));
		
		
		rbit.setChecked(false);
		rbit.setBackgroundResource(R.drawable.radibuttondes);
		
		JalvetixConfig.getInstance().setWebSiteId(WSManager.SPAIN_CODE, this);
		JalvetixConfig.getInstance().saveCountry("es", this);
		
		
		try {			
			JalvetixConfig.getInstance().trackUser(this);
		} catch (Exception eio) {
			LogGrp.printStackTrace(eio);
		}
		
		configuraBack();

	}
	
	public void configuraPais(){
		rbsp = (RadioButton)findViewById(R.id.radiobuttonsp);
		rbit = (RadioButton)findViewById(R.id.radiobuttonit);
		
		layoutpaisspain = (RelativeLayout)findViewById(R.id.paispain);
		layoutpaisitalia = (RelativeLayout)findViewById(R.id.paisit);
		
		paissp = (RobotoTextView)findViewById(R.id.textespain);
		paisit = (RobotoTextView)findViewById(R.id.texteit);
		
		paissp.setText(getResources().getString(R.string.city_labelspain));
		paisit.setText(getResources().getString(R.string.city_labelitaly));
		
			
			// Restores the highlight from the stored id: "2" shows Spain, "3" shows Italy, and any
			// other value leaves both rows unmarked. These calls also write the id back and call
			// trackUser, but they do not set countryChanged.
			if (JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2")){

				marcarEspana();

			}else if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3")){

				marcarItalia();
			}
		
		
		
		// Taps only open a confirmation dialog. The id passed ("2" for Spain, "3" for Italy) is
		// applied only if the user accepts.
		layoutpaisspain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showCountryAlert(ConfigurarUbicacionActivity.this,getResources().getString(R.string.selectcountry_changealert), "2");	
			}
		});
		
		layoutpaisitalia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showCountryAlert(ConfigurarUbicacionActivity.this,getResources().getString(R.string.selectcountry_changealert), "3");	
			}
		});
		
		
		configuraBack();
		
	}
	
	/**
	 * Each call finds the back button again and replaces its listener. Calling it repeatedly from
	 * the other setup methods therefore ends in the same state.
	 */
	public void configuraBack(){
		back = (ImageButton)findViewById(R.id.navbarLeftButton);
		back.setImageResource(R.drawable.backbutton);
				
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				tiraEnrera();
				
				
			}
		});
		
		findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
		findViewById(R.id.navbarRightButton).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Single exit path for the back button, the system back key and a confirmed country change. If
	 * the website id differs from the snapshot, it flags the change on JalvetixConfig. It then
	 * saves the checkbox, saves the order if it changed, sets the result, notifies JalvetixConfig
	 * and finishes.
	 */
	public void tiraEnrera(){
		if (!websiteSaved.equalsIgnoreCase(JalvetixConfig.getInstance().getWebSiteId(this))) {
			JalvetixConfig.getInstance().countrychanged = true;
		}
		
		JalvetixConfig.getInstance().saveUtilizarLocalizacionAutomatica(utilizar.isChecked(), this);
		// Example: the stored order is "name" and the user taps distance, so currentOrder is
		// "distance". It differs, so it is committed and orderChanged becomes true. Tapping
		// distance and then alphabetical returns to "name", and nothing is written.
		if (!currentOrder.equalsIgnoreCase(sp.getString("storesOrder", "name"))) {
			edit.putString("storesOrder", currentOrder);
			edit.commit();
			orderChanged = true;
		}
		
		// Note that the country-only and nothing-changed codes coincide with
		// Activity.RESULT_CANCELED and RESULT_OK.
		if (countryChanged && orderChanged) {
			setResult(JalvetixConfig.STORE_SETTINGS_COUNTRY_ORDER_CHANGED);
		} else if (countryChanged) {
			setResult(JalvetixConfig.STORE_SETTINGS_COUNTRY_CHANGED);
		} else if (orderChanged) {
			
			setResult(JalvetixConfig.STORE_SETTINGS_ORDER_CHANGED);
		} else {
			setResult(JalvetixConfig.STORE_SETTINGS_NOTHING_CHANGED);
		}
		
		// Called on every exit, even when nothing changed.
		JalvetixConfig.getInstance().onCiudadesConfigurationChanged();
		this.finish();
		this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	
	/**
	 * Asks for confirmation before switching country. The dialog cannot be dismissed with back or
	 * an outside tap, so the user must press a button, and "No" leaves everything untouched. On
	 * OK, id "2" selects Spain and any other id selects Italy. The stored user is then cleared,
	 * countryChanged is set, and tiraEnrera closes the screen.
	 */
	public void showCountryAlert(Context ctx, String msg, final String id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (id.equalsIgnoreCase("2")){
					rbsp.setChecked(true);
					rbsp.setBackgroundResource(R.drawable.radiobuttonact);
					rbit.setChecked(false);
					rbit.setBackgroundResource(R.drawable.radibuttondes);
					JalvetixConfig.getInstance().setWebSiteId(WSManager.SPAIN_CODE, ConfigurarUbicacionActivity.this);
					JalvetixConfig.getInstance().saveCountry("es", ConfigurarUbicacionActivity.this);
					JalvetixConfig.getInstance().setUser(null);
					configuraBack();
				}else{
					rbsp.setChecked(false);
					rbit.setChecked(true);
					rbit.setBackgroundResource(R.drawable.radiobuttonact);
					rbsp.setBackgroundResource(R.drawable.radibuttondes);
					JalvetixConfig.getInstance().setWebSiteId(WSManager.ITALY_CODE, ConfigurarUbicacionActivity.this);
					JalvetixConfig.getInstance().saveCountry("it", ConfigurarUbicacionActivity.this);	
					JalvetixConfig.getInstance().setUser(null);
				}
				
				countryChanged = true;
				
				tiraEnrera();
			}
		});
		dialog.setNegativeButton(ctx.getResources().getString(R.string.groupaliamainandroid_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
	}
	
	public void setTitle(){
		RobotoTextView menuTitle = (RobotoTextView)findViewById(R.id.home_navbar_title);
		menuTitle.setText(getResources().getString(R.string.storeSettings_title));
	}
	
	public void configuraOrdre(){
		distancia = (RobotoButton)findViewById(R.id.distancebuttoncity);
		alfabetico = (RobotoButton)findViewById(R.id.alfabeticobutton);
		
		if (currentOrder.equalsIgnoreCase("name")) {
			configuraButton(alfabetico);
		} else {
			configuraButton(distancia);
		}
		
		distancia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Distance order can only be chosen when a location is known. Otherwise the tap is
				// ignored and the button stays unhighlighted.
				if (JalvetixConfig.getInstance().getLocation()!=null) {
					// Tapping the order that is already active does nothing.
					if (!currentOrder.equalsIgnoreCase("distance")) {
						configuraButton(v);
						currentOrder = "distance";
					} 
				}
			}
		});
		
		alfabetico.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!currentOrder.equalsIgnoreCase("name")) {
					configuraButton(v);
					currentOrder = "name";
				} 
			}
		});
		
		configuraBack();
	}
	
	/**
	 * Highlights the given button and dims the other by comparing it with the two field
	 * references; a view that is neither changes nothing. The location icon image is swapped along
	 * with the highlight.
	 */
	public void configuraButton(View v){
		ImageView icoubicacion = (ImageView)findViewById(R.id.icoubicacion);
		
		RelativeLayout alfabetolayout = (RelativeLayout)findViewById(R.id.alfabetolayout);
		RelativeLayout distancialayout = (RelativeLayout)findViewById(R.id.distancialayout);
		
		if (v==distancia) {
			distancialayout.setBackgroundResource(R.drawable.blueborderline);
			distancia.setTextColor(Color.parseColor("#FFFFFF"));
			alfabetolayout.setBackgroundResource(R.drawable.borderlinegraybackground);
			alfabetico.setTextColor(Color.parseColor("#000000"));
			icoubicacion.setImageResource(R.drawable.icofiltroubicacionblanco);
		} else  if (v==alfabetico){
			distancialayout.setBackgroundResource(R.drawable.borderlinegraybackground);
			distancia.setTextColor(Color.parseColor("#000000"));
			alfabetolayout.setBackgroundResource(R.drawable.blueborderline);
			alfabetico.setTextColor(Color.parseColor("#FFFFFF"));
			icoubicacion.setImageResource(R.drawable.icoubicacionnegro);
		}
		
		configuraBack();
	}
	
	@Override
	public void onBackPressed() {
		tiraEnrera();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Forwards the start and stop lifecycle events to eMMa.
		eMMa.onStart(this); 
	}

	@Override
	public void onStop() {
		super.onStop();
		eMMa.onStop(this);
	}
	
	
	
	
}
