/*
 * Collects shipping details before payment. onCreate shows the cart total and prefills the form
 * from the user's saved shipping and billing addresses, and the province is picked from a spinner.
 * comprar runs checkFields; on success it builds a new Address, stores it as the cart's travel
 * address and opens the pay-method alert for the deal read at creation. The site id from
 * JalvetixConfig changes the form: "2" hides the number field and validates the DNI with
 * DniValidator, while "3" copies the number into the address door and only requires a non-empty
 * DNI. The activity also adds itself to JalvetixConfig.shoppingActivitys.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.emma.android.eMMa;
import com.jalvetix.v4.model.Address;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.DniValidator;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class ExtraFormActivity extends Activity {
	RobotoEditText name;
	RobotoEditText lastname;
	RobotoEditText additional;
	RobotoEditText phone;
	RobotoEditText dni;
	RobotoEditText direccion;
	RobotoEditText number;
	RobotoEditText cp;
	RobotoEditText city;
	RobotoTextView provincia;
	RelativeLayout provinciaLayout;
	RobotoTextView pricetextviewextra;
	RobotoTextView robototitle;
	Spinner provinciaSpinner;
	RelativeLayout layoutbottomextraform;
	ImageButton back;
	Address address;
	Deal deal;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extraform);
		robototitle=(RobotoTextView)findViewById(R.id.navbar_title);
		robototitle.setText(getResources().getString(R.string.shippinform_donde));
		layoutbottomextraform=(RelativeLayout)findViewById(R.id.layoutbottomextraform);	
		// setAlpha takes 0 to 255, so 204 leaves the bottom bar's background about 80% opaque.
		layoutbottomextraform.getBackground().setAlpha(204);
		name = (RobotoEditText)findViewById(R.id.nameextra);
		lastname = (RobotoEditText)findViewById(R.id.lastnameextra);
		pricetextviewextra=(RobotoTextView)findViewById(R.id.pricetextviewextra);
		// The total is read once here, so the label does not follow later changes to the cart.
		pricetextviewextra.setText(JalvetixConfig.getInstance().getUser().getMiCarro().getTotal()+getResources().getString(R.string.euro));
		additional = (RobotoEditText)findViewById(R.id.observacionesextra);
		phone = (RobotoEditText)findViewById(R.id.phoneextra);
		dni = (RobotoEditText)findViewById(R.id.dniextra);
		direccion = (RobotoEditText)findViewById(R.id.addressextra);
		number = (RobotoEditText)findViewById(R.id.numeroextra);
		if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2")){
			number.setVisibility(View.GONE);
		}else{
			number.setVisibility(View.VISIBLE);
		}
		provincia = (RobotoTextView)findViewById(R.id.provinciaextra);
		city = (RobotoEditText)findViewById(R.id.cityextra);
		cp = (RobotoEditText)findViewById(R.id.cpextra);
		
		provinciaLayout = (RelativeLayout)findViewById(R.id.provincia_layout);
		provinciaSpinner = (Spinner)findViewById(R.id.provincia_spinner);
		
		JalvetixConfig.getInstance().getUser().getMiCarro().getDeal();
		// The deal is captured now and passed unchanged to the pay-method alert when the form is
		// submitted.
		deal=JalvetixConfig.getInstance().getUser().getMiCarro().getDeal();
		
		back = (ImageButton) findViewById(R.id.back_navbar);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
			}
		});	
		// Tapping the whole province row opens the spinner's dropdown; the chosen name is shown in
		// the separate provincia text view.
		provinciaLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				provinciaSpinner.performClick();
			}
		});
		configProvincias();
		JalvetixConfig.getInstance().shoppingActivitys.add(this);
	}
	public void configProvincias() {
		// The provinces come from one comma-separated string resource, and array indexes match
		// spinner positions; with "A,B,C", position 1 is "B". The listener and the prefill loop
		// both rely on that match.
		final String [] provinces= getResources().getString(R.string.Provincias).split(",");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ExtraFormActivity.this, 
				android.R.layout.simple_spinner_item, provinces);
			
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
		provinciaSpinner.setAdapter(adapter);
		provinciaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// The spinner calls this for the initial and programmatic selections too, so provincia
			// gets a value even if the user never opens the list.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				//Aqui tenemos que pillar el text del item seleccionado
				provincia.setText(provinces[position]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});	

		// A literal "null" string is treated the same as a missing value. Any exception, such as
		// having no saved shipping address, jumps to the catch and selects position 0; fields
		// already filled before the exception keep their text.
		try{
			/*Control para que si los datos existen y no son vacíos los metamos por defecto.*/
			Address add = JalvetixConfig.getInstance().getUser().getShippingAddress();
			if(add.getCity()!=null && !add.getCity().equalsIgnoreCase("null"))
				city.setText(add.getCity());
			if(add.getName()!=null && !add.getName().equalsIgnoreCase("null"))
				name.setText(add.getName());
			if(add.getLastName()!=null && !add.getLastName().equalsIgnoreCase("null"))
				lastname.setText(add.getLastName());
			if(add.getAddress()!=null && !add.getAddress().equalsIgnoreCase("null"))
				direccion.setText(add.getAddress());
			if(add.getNumber()!=null && !add.getNumber().equalsIgnoreCase("null"))
				number.setText(add.getNumber());
			if(add.getPostCode()!=null && !add.getPostCode().equalsIgnoreCase("null"))
				cp.setText(add.getPostCode());
			if(add.getPhone()!=null && !add.getPhone().equalsIgnoreCase("null"))
				phone.setText(add.getPhone());
			// The saved province is matched case-insensitively. If nothing matches, the spinner
			// stays on its first entry.
			for(int i=0; i<provinces.length; i++){
				if(provinces[i].equalsIgnoreCase(add.getProvince())){
					provinciaSpinner.setSelection(i);
					break;
				}			
			}
		}catch(Exception e){
			provinciaSpinner.setSelection(0);
		}
		
		try{
			// The billing address only supplies the DNI here; any failure leaves the field empty
			// and is ignored.
			Address bill = JalvetixConfig.getInstance().getUser().getBillingAddress();
			if(bill.getPersonalId()!=null && !bill.getPersonalId().equalsIgnoreCase("null"))
				dni.setText(bill.getPersonalId());
		}catch(Exception e){
			
		}
		//Termina el control de que no tengamos datos ya introducidos en el usuario.

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
		finish();
	}
	public void comprar(View v){
		if(checkFields()){
			// A new Address is built on each valid submit from the raw field text, without
			// trimming.
			address = new Address();
			address.setName(name.getText().toString());
			address.setLastName(lastname.getText().toString());
			address.setPersonalId(dni.getText().toString());
			address.setAddress(direccion.getText().toString());
			// The number is kept as the door only for site "3"; for other sites it is left out of
			// the address.
			if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3")){
				address.setDoor(number.getText().toString());
			}
			
			address.setPostCode(cp.getText().toString());
			address.setProvince(provincia.getText().toString());
			address.setCity(city.getText().toString());
			address.setPhone(phone.getText().toString());
			address.setAdditional(additional.getText().toString());
			
			// Each successful submit replaces the cart's travel address before the payment choice
			// is shown.
			JalvetixConfig.getInstance().getUser().getMiCarro().setTravelAddress(address);
			
			JalvetixConfig.getInstance().showCustomAlertPayMethods(ExtraFormActivity.this,deal);	
		}
	}
	/**
	 * Runs the checks in a fixed order and shows only the message for the first one that fails;
	 * the result is true only when every check passes. For example, with both name and city empty,
	 * only the name error appears. The postcode must be non-empty and pass isNumericString.
	 */
	public boolean checkFields() {
		boolean exito = false;
		if(name.getText().toString().length()==0){
			JalvetixConfig.getInstance().showError(ExtraFormActivity.this, getResources().getString(R.string.extraform_errorname));
		}else if(lastname.getText().toString().length()==0){
			JalvetixConfig.getInstance().showError(ExtraFormActivity.this, getResources().getString(R.string.extraform_errorlastname));
		}else if(direccion.getText().toString().length()==0){
			JalvetixConfig.getInstance().showError(ExtraFormActivity.this, getResources().getString(R.string.shippingform_erroraddress));
		}else if(cp.getText().toString().length()==0 || !JalvetixConfig.getInstance().isNumericString(cp.getText().toString())){
			JalvetixConfig.getInstance().showError(ExtraFormActivity.this, getResources().getString(R.string.shippingform_errorcp));
		}else if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3") && number.getText().toString().length()==0 && !JalvetixConfig.getInstance().isNumericString(number.getText().toString())){
			JalvetixConfig.getInstance().showError(ExtraFormActivity.this, getResources().getString(R.string.extraform_errornumber));
		}else if(city.getText().toString().length()==0){
			JalvetixConfig.getInstance().showError(ExtraFormActivity.this, getResources().getString(R.string.shippingform_errorcity));
		}else if(phone.getText().toString().length()==0 && !JalvetixConfig.getInstance().isNumericString(phone.getText().toString())){
			JalvetixConfig.getInstance().showError(ExtraFormActivity.this, getResources().getString(R.string.extraform_errorphone));
		}else if(!DniValidator.isNifNie(dni.getText().toString()) && JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2")){
			// Site "2" requires a NIF/NIE that isNifNie accepts, site "3" only requires a
			// non-empty value, and any other site skips the DNI checks.
			JalvetixConfig.getInstance().showError(ExtraFormActivity.this, getResources().getString(R.string.billingform_errordni));
		}else if(dni.getText().toString().length()==0 && JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3")){
			JalvetixConfig.getInstance().showError(ExtraFormActivity.this, getResources().getString(R.string.billingform_errordni));
		}else{
			exito = true;
		}
		return exito;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// eMMa is told about start here and about stop in onStop, so each visible period is
		// bracketed by one pair of calls.
		eMMa.onStart(this);
	}
	
	@Override
    public void onStop() {
    	super.onStop();
    	eMMa.onStop(this);
    }
	
	
}
