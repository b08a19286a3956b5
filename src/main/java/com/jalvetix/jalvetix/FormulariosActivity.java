/*
 * Runs a checkout step that collects a shipping address and, for deals that need one, a billing
 * address, then asks the server to validate the order before payment. onCreate finds the views and
 * uses the cart's deal to show or hide each form. It fills the forms from the user's saved
 * addresses and loads the province spinners. Picking a shipping province starts a PreCheckOutAsync
 * in the province phase, whose reply fills the price summary. The continue button validates the
 * fields, stores them on the cart through guardaAddress and starts PreCheckOutAsync in the
 * continue phase, which opens the payment chooser. Site ids "2" and "3" change which fields are
 * shown and checked.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.emma.android.eMMa;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Address;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.DniValidator;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoCheckBox;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references are found in onCreate, configuramismosdatos, configuraformularios and
 * configuraresumen; deal, shipping and billing are the state shared by the validators,
 * guardaAddress and PreCheckOutAsync.
 */
public class FormulariosActivity extends Activity {

    RelativeLayout chequeslayoutlayout;
    RelativeLayout gastoslayout;
    RelativeLayout chequesregalolayout;
    RobotoTextView chequestitle;
    RobotoTextView chequesvalue;
    RobotoTextView chequesregalo;
    RelativeLayout formularioslayout;
    RelativeLayout provincialayoutshipping;
    RelativeLayout layoutprovinciabilling;
    RobotoTextView robototitle;
    RobotoTextView teahorrastitle;
    RobotoTextView teahorrasvalue;
    RobotoCheckBox mismosdatoscheckbox;
    RobotoCheckBox remembershipping;
    RobotoCheckBox rememberbilling;
    RobotoTextView preciogroupaliatitle;
    RobotoTextView preciogroupaliavalue;
    RobotoTextView preciooriginaltitle;
    RobotoTextView preciooriginalvalue;
    RobotoTextView gastostitle;
    RobotoTextView gastosvalue;
    RobotoTextView garantiatitle;
    RobotoTextView garantiavalue;
    Spinner shippingprov;
    Spinner billingprov;
	RobotoButton seguirCompra;
	ImageButton back;
    RelativeLayout billingformlayout;
    RelativeLayout elshipping;
    RobotoEditText namebilling;
    RobotoEditText dnibilling;
    RobotoEditText addressbilling;
    RobotoEditText cpbilling;
    RobotoEditText citybilling;
	RobotoEditText name;
	RobotoEditText lastname;
	RelativeLayout losresumenes;
	RobotoEditText address;
	RobotoEditText cp;
	RobotoTextView province;
	RobotoTextView provincebilling;
	RobotoEditText city;
	RobotoEditText phone;
	RobotoEditText additional;
	RobotoEditText numero;
	RobotoEditText interno;
	RobotoEditText porta;
    RelativeLayout garantialayout;
    RobotoEditText numerobilling;
    RobotoEditText internobilling;
    RobotoEditText portabilling;

    RobotoTextView priceTextView;
    /**
     * Taken from the user's cart in onCreate. Its billing form flag, uses shipping flag and
     * features decide which forms are shown, validated and saved.
     */
    Deal deal;
    /**
     * Both stay null until guardaAddress runs. shipping is only rebuilt when the deal has the
     * "logis" feature or uses shipping "1", so otherwise it keeps its earlier value.
     */
    Address shipping;
	Address billing;

    /**
     * Province names read by position in the billing spinner listener. On site "2", when any
     * province matched, its first entries hold the same names as st00; otherwise it is the full
     * province list.
     */
    String[] st0;
    /**
     * Compacted list of the provinces the deal ships to, built only on site "2", where it backs
     * both spinners and is searched by loadProvince; on other sites it stays null.
     */
    String[] st00 = null;
	/**
	 * Phase tags passed as the second PreCheckOutAsync argument: "0" marks a province change that
	 * refreshes the summary, "1" marks the continue button that goes on to payment.
	 */
	private String PROVINCE_PRECHECKOUT = "0";
    private String SEGUIR_PRECHECKOUT = "1";
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.formularios);
        
        namebilling=(RobotoEditText)findViewById(R.id.namebilling);
        dnibilling=(RobotoEditText)findViewById(R.id.dnibilling);
        addressbilling=(RobotoEditText)findViewById(R.id.addressbilling);
        cpbilling=(RobotoEditText)findViewById(R.id.codicopostaltextbilling);
        citybilling=(RobotoEditText)findViewById(R.id.ciudadbilling);
        layoutprovinciabilling=(RelativeLayout)findViewById(R.id.layoutprovinciabilling);
        mismosdatoscheckbox=(RobotoCheckBox)findViewById(R.id.mismodatoscheckbox);
        elshipping =(RelativeLayout)findViewById(R.id.elshipping);

        // The "same data" box starts checked and the billing address fields hidden. This needs the
        // billing views found above, because configuramismosdatos toggles them.
        mismosdatoscheckbox.setChecked(true);
        configuramismosdatos(true);

        JalvetixConfig.getInstance().trackEvent(this, null, "checkout_step_forms");
        // Each toggle shows or hides the billing address rows; the validators and guardaAddress
        // read the box's checked state and visibility later, when the button is pressed.
        mismosdatoscheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                configuramismosdatos(isChecked);            
            }
        });
        
        seguirCompra=(RobotoButton)findViewById(R.id.buttoncomprar);
        billingformlayout=(RelativeLayout)findViewById(R.id.elbilling);
        provincebilling=(RobotoTextView)findViewById(R.id.provinciatextbilling);
        formularioslayout=(RelativeLayout)findViewById(R.id.formularioslayout);
        provincialayoutshipping =(RelativeLayout)findViewById(R.id.layoutprovincia);
        // Alpha 204 of 255 leaves the form background about 80% opaque.
        formularioslayout.getBackground().setAlpha(204);
        robototitle=(RobotoTextView)findViewById(R.id.navbar_title);
        remembershipping=(RobotoCheckBox)findViewById(R.id.recordarshipping);
        rememberbilling=(RobotoCheckBox)findViewById(R.id.recordarbilling);
        robototitle.setText(getString(R.string.shippinform_donde));
        
        JalvetixConfig.getInstance().getUser().getMiCarro().getDeal();
        
    	province=(RobotoTextView)findViewById(R.id.provinciatext);
        name=(RobotoEditText)findViewById(R.id.nameedittext);
        lastname=(RobotoEditText)findViewById(R.id.lastnameedittext);
        losresumenes=(RelativeLayout)findViewById(R.id.losresumenes);
        address=(RobotoEditText)findViewById(R.id.direcciontext);
        cp=(RobotoEditText)findViewById(R.id.codicopostaltext);
        phone=(RobotoEditText)findViewById(R.id.telefonotext);
        additional=(RobotoEditText)findViewById(R.id.observacionestext);
        city=(RobotoEditText)findViewById(R.id.citytext);
        
        // deal must be set before configuraformularios and configuraProvincias run, since both
        // read its flags.
        deal=JalvetixConfig.getInstance().getUser().getMiCarro().getDeal();
        
        shippingprov=(Spinner)findViewById(R.id.spinnerprovincia);
        billingprov=(Spinner)findViewById(R.id.spinnerprovinciabilling);
        garantialayout=(RelativeLayout)findViewById(R.id.garantiaserviciolayoutresumen);
        
        // configuraformularios runs first: on site "3" it finds numero, interno and porta, which
        // loadAddress and guardaAddress need. configuraProvincias then sets the spinner data and
        // listeners and preselects the saved province.
        configuraformularios();
        configuraProvincias();
        
        back=(ImageButton)findViewById(R.id.back_navbar);
        
        // Closes this step with the same slide-out animation that onBackPressed uses.
        back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FormulariosActivity.this.finish();
				FormulariosActivity.this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
			}
		});

        // Tapping anywhere on the province row opens the shipping spinner's dropdown through
        // performClick; the billing row below does the same for its spinner.
        provincialayoutshipping.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			
				shippingprov.performClick();
			}
        	
        });

        layoutprovinciabilling.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			
				billingprov.performClick();
			}
        	
        });

        // Adds this activity to the shoppingActivitys list kept on the shared config object.
        JalvetixConfig.getInstance().shoppingActivitys.add(this);
        seguirCompra.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Deals with a billing form. A shown shipping form is validated first. While the
                // "same data" checkbox is checked and visible, billing is validated against the
                // shipping fields and the shipping province is sent to the server.
                if (deal.getBillingForm().equalsIgnoreCase("1")) {

                    // Example: the shipping form is shown and the box is checked and visible, so
                    // checkFields runs first and checkFieldsBilling(true, true) then reads
                    // address, postcode and city from the shipping fields. The && short-circuits,
                    // so only the first failing check shows its error.
                    if ((elshipping.getVisibility() != View.VISIBLE || checkFields()) && checkFieldsBilling(mismosdatoscheckbox.isChecked() && mismosdatoscheckbox.getVisibility() == View.VISIBLE, true)) {

                        // guardaAddress must run before the request, because the province sent
                        // below is read from the shipping or billing object it builds.
                        guardaAddress(true);

                        if (mismosdatoscheckbox.isChecked() && mismosdatoscheckbox.getVisibility() == View.VISIBLE) {
                            new PreCheckOutAsync().execute(shipping.getProvince(), SEGUIR_PRECHECKOUT);
                        } else {
                            new PreCheckOutAsync().execute(billing.getProvince(), SEGUIR_PRECHECKOUT);
                        }
                    }
                } else {
                    // Deals without a billing form: when uses shipping is "1", only the shipping
                    // form is checked.
                    if (deal.getUsesShipping().equalsIgnoreCase("1") ) {
                        boolean shippingcheck = checkFields();
                        // guardaAddress runs even when checkFields fails, so the cart holds the
                        // typed values either way; the request only starts when the check passed.
                        guardaAddress(false);
                        // guardaAddress also stores a billing address, so the cart's billing
                        // address is cleared afterwards for this kind of deal.
                        JalvetixConfig.getInstance().getUser().getMiCarro().setBillingAddress(null);
                        if (shippingcheck) {
                            // If reading the shipping province throws, the request falls back to
                            // the province in billing.
                            try {
                                new PreCheckOutAsync().execute(shipping.getProvince(), SEGUIR_PRECHECKOUT);
                            } catch (Exception e) {
                                new PreCheckOutAsync().execute(billing.getProvince(), SEGUIR_PRECHECKOUT);
                            }
                        }
                    }
                }
            }

        });

    }
    
	/**
	 * Copies the user's saved shipping address into the shipping fields. An exception at any step
	 * is logged and ends the copy there, so later fields keep what they had. A number of "0" is
	 * treated as empty and left out; on site "3" a floor or door of "false" is handled the same
	 * way.
	 */
	public void loadAddress(){  
		try {

            name.setText(JalvetixConfig.getInstance().getUser().getShippingAddress().getName());
            lastname.setText(JalvetixConfig.getInstance().getUser().getShippingAddress().getLastName());
            address.setText(JalvetixConfig.getInstance().getUser().getShippingAddress().getAddress());
            cp.setText(JalvetixConfig.getInstance().getUser().getShippingAddress().getPostCode());
            city.setText(JalvetixConfig.getInstance().getUser().getShippingAddress().getCity());
            phone.setText(JalvetixConfig.getInstance().getUser().getShippingAddress().getPhone());
            if(!JalvetixConfig.getInstance().getUser().getShippingAddress().getNumber().equalsIgnoreCase("0"))
                numero.setText(JalvetixConfig.getInstance().getUser().getShippingAddress().getNumber());
            if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3")){
                if(!JalvetixConfig.getInstance().getUser().getShippingAddress().getFloor().equalsIgnoreCase("false"))
                    interno.setText(JalvetixConfig.getInstance().getUser().getShippingAddress().getFloor());
                if(!JalvetixConfig.getInstance().getUser().getShippingAddress().getDoor().equalsIgnoreCase("false"))
                    porta.setText(JalvetixConfig.getInstance().getUser().getShippingAddress().getDoor());
            }
		}catch(Exception eio){LogGrp.printStackTrace(eio);}
	}

    /**
     * Looks up prov in st00 ignoring case. The first match is selected in both spinners and copied
     * into both province labels. With no match nothing changes, and any exception is ignored.
     * Changing the shipping spinner's selection can fire its listener, which starts a
     * province-phase PreCheckOutAsync.
     */
    private void loadProvince(String prov){
        try {
            for(int i=0; i<st00.length; i++)
                if(st00[i].equalsIgnoreCase(prov)){
                    shippingprov.setSelection(i);
                    province.setText(st00[i]);
                    billingprov.setSelection(i);
                    provincebilling.setText(province.getText());
                    break;
                }

        }catch(Exception eio){}
    }

    /**
     * Copies the saved billing address into the billing fields, leaving the number out when it is
     * "0"; on site "3" floor and door are copied as they are. numerobilling, internobilling and
     * portabilling were already found by configuramismosdatos, which onCreate calls first. An
     * exception ends the copy at that field and is logged.
     */
    public void loadAddressBilling(){ 
		try {
            namebilling.setText(JalvetixConfig.getInstance().getUser().getBillingAddress().getName());
            dnibilling.setText(JalvetixConfig.getInstance().getUser().getBillingAddress().getPersonalId());
            addressbilling.setText(JalvetixConfig.getInstance().getUser().getBillingAddress().getAddress());
            cpbilling.setText(JalvetixConfig.getInstance().getUser().getBillingAddress().getPostCode());
            citybilling.setText(JalvetixConfig.getInstance().getUser().getBillingAddress().getCity());
            if(!JalvetixConfig.getInstance().getUser().getBillingAddress().getNumber().equalsIgnoreCase("0"))
                numerobilling.setText(JalvetixConfig.getInstance().getUser().getBillingAddress().getNumber());
            if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3")){
                internobilling.setText(JalvetixConfig.getInstance().getUser().getBillingAddress().getFloor());
                portabilling.setText(JalvetixConfig.getInstance().getUser().getBillingAddress().getDoor());
            }
		}catch(Exception eio){LogGrp.printStackTrace(eio);}
	}
	
	/**
	 * With status true, the billing address, postcode, province and city rows are hidden, and
	 * guardaAddress then copies those values from the shipping form; false shows them again. The
	 * number, floor and door fields only change visibility on site "3". Those three views are
	 * looked up on every call, so the first call also initialises them.
	 */
	public void configuramismosdatos(boolean status){
		numerobilling=(RobotoEditText)findViewById(R.id.numerotextbilling);
		internobilling=(RobotoEditText)findViewById(R.id.internotextbilling);
		portabilling=(RobotoEditText)findViewById(R.id.portatextbilling);
    	if(status){
    		addressbilling.setVisibility(View.GONE);
    		cpbilling.setVisibility(View.GONE);
    		layoutprovinciabilling.setVisibility(View.GONE);
    		citybilling.setVisibility(View.GONE);
            if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3")){
        		numerobilling.setVisibility(View.GONE);
        		internobilling.setVisibility(View.GONE);
        		portabilling.setVisibility(View.GONE);
            }
    	}
    	else{
    		addressbilling.setVisibility(View.VISIBLE);
    		cpbilling.setVisibility(View.VISIBLE);
    		layoutprovinciabilling.setVisibility(View.VISIBLE);
    		citybilling.setVisibility(View.VISIBLE);
            if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3")){
            	numerobilling.setVisibility(View.VISIBLE);
            	internobilling.setVisibility(View.VISIBLE);
            	portabilling.setVisibility(View.VISIBLE);
            }
    	}
    }
	
	/**
	 * Builds both spinners' data from the comma-separated R.string.Provincias and attaches their
	 * listeners. On site "2" only provinces whose code in the config's province code map appears
	 * in the deal's shipping info are kept; other sites get the full list. Example with three map
	 * codes and the list A,B,C where only B's code is in the shipping info: o ends at 1, st0 is
	 * {B, null, null} and st00 is {B}.
	 */
	public void configuraProvincias(){
        String arrayProv = getResources().getString(R.string.Provincias);
        String [] sti = arrayProv.split(",");

        String [] st = arrayProv.split(",");
        JalvetixConfig.getInstance().fillHashMap();
        st0 = new String[JalvetixConfig.getInstance().getProvCodesHashMap().size()];

        if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2")){
            boolean entro=false;
            int o=0;
            st0 = new String[JalvetixConfig.getInstance().getProvCodesHashMap().size()];
            // The loop runs to the map's size and indexes st by that position, so it reads as many
            // list entries as the map has codes.
            for (int i=0; i<JalvetixConfig.getInstance().getProvCodesHashMap().size(); i++) {
                try {
                    // An exception here, for example from a null shipping info, replaces st0 with
                    // the full province list.
                    if (deal.getShipingInfo().contains(JalvetixConfig.getInstance().getProvCodesHashMap().get(st[i]))) {
                        entro=true;
                        st0[o]=st[i];
                        o++;
                    }
                } catch (Exception e) {
                    st0 = st;
                    e.printStackTrace();
                    st0 = getResources().getString(R.string.Provincias).split(",");
                }
            }
            // st00 is sized to the match count and filled with the non-null entries of st0 in
            // order, dropping the empty tail slots.
            st00=new String[o];
           int contador=0;
            for(int i=0;i<st0.length;i++){
                if (st0[i] != null && st00!=null && st0.length>0 && st00.length>0) {
                    st00[contador] = st0[i];
                    contador++;
                }
            }
            // With no match, st0 falls back to the full list, while st00 stays an empty array for
            // the adapter.
            if(!entro) st0 = getResources().getString(R.string.Provincias).split(",");
        }
        else
            st0 = getResources().getString(R.string.Provincias).split(",");

        // Both spinners share one adapter, so a given position names the same province in each;
        // site "2" uses st00, other sites the full list sti.
        if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2")){
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, st00);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            shippingprov.setAdapter(adapter);
            billingprov.setAdapter(adapter);
        }
        else{
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, sti);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            shippingprov.setAdapter(adapter);
            billingprov.setAdapter(adapter);
        }

		
		// Each shipping selection updates the label and requests the shipping price for that
		// province in the province phase, whose reply redraws the summary.
		shippingprov.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,long arg3) {
				try {
					province.setText(shippingprov.getAdapter().getItem(position).toString());
                    new PreCheckOutAsync().execute(shippingprov.getAdapter().getItem(position).toString(), PROVINCE_PRECHECKOUT);
				}catch(Exception eio){LogGrp.printStackTrace(eio);}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// The billing label is set from st0 by position rather than from the adapter, which on
		// site "2" relies on st0 and st00 holding the same leading names.
		billingprov.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,long arg3) {
				try {
					provincebilling.setText(st0[position].toString());
				}catch(Exception eio){LogGrp.printStackTrace(eio);}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

        // Preselects the user's saved shipping province; any error, such as no saved address, is
        // ignored and the spinners keep their default.
        try {
            loadProvince(JalvetixConfig.getInstance().getUser().getShippingAddress().getProvince());
        } catch (Exception e) {
        }
    }
	
	/**
	 * Shows the billing form and loads saved billing data when the billing form flag is "1",
	 * otherwise hides it along with the same data box. The shipping form is shown when features
	 * contain "logis" or uses shipping is "1". On site "3" the number, floor and door fields are
	 * found and shown before loadAddress fills them.
	 */
	public void configuraformularios(){
        if(deal.getBillingForm().equalsIgnoreCase("1")){
        	billingformlayout.setVisibility(View.VISIBLE);
        	loadAddressBilling();
        }
        else{
        	billingformlayout.setVisibility(View.GONE);
        	mismosdatoscheckbox.setVisibility(View.GONE);
        }
        
        if(deal.getFeatures().contains("logis") || deal.getUsesShipping().equalsIgnoreCase("1")){
        	elshipping.setVisibility(View.VISIBLE);
            if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3")){
            	numero=(RobotoEditText)findViewById(R.id.numerotext);
        		interno=(RobotoEditText)findViewById(R.id.internotext);
        		porta=(RobotoEditText)findViewById(R.id.portatext);
                try{
                    numero.setVisibility(View.VISIBLE);
                    interno.setVisibility(View.VISIBLE);
                    porta.setVisibility(View.VISIBLE);
                }catch (Exception e){}
            }
            loadAddress();
        }
        else {
			elshipping.setVisibility(View.GONE);
        }
        
        // Example: uses shipping "0" with billing form "1" is a billing-only checkout. The summary
        // is hidden, the box is unticked so every billing row shows, and the price comes straight
        // from the cart total.
        if(!deal.getUsesShipping().equals("1") && deal.getBillingForm().equalsIgnoreCase("1"))	{
        	losresumenes.setVisibility(View.GONE);
        	configuramismosdatos(false);
        	mismosdatoscheckbox.setChecked(false);
        	priceTextView = (RobotoTextView) findViewById(R.id.pricetextviewform);
            priceTextView.setText(JalvetixConfig.getInstance().decimalFunction(JalvetixConfig.getInstance().getUser().getMiCarro().getTotal()) +" "+ getResources().getString(R.string.euro));
        }
	}

	/**
	 * Opens the payment method chooser for the deal; PreCheckOutAsync calls it after a successful
	 * continue-phase reply.
	 */
	public void comprar(){
        JalvetixConfig.getInstance().showCustomAlertPayMethods(this, deal);
	}
	
	/**
	 * Builds Address objects from the forms and stores them on the cart with the remember flags.
	 * When the box is checked and visible, billing copies address, postcode, province, city,
	 * number, floor and door from shipping, so shipping must already hold an object.
	 */
	public void guardaAddress(boolean onlybilling){
		if(deal.getFeatures().contains("logis") || (deal.getUsesShipping()!=null && deal.getUsesShipping().equalsIgnoreCase("1"))){
			shipping=new Address();
	        shipping.setName(name.getText().toString());
	        shipping.setLastName(lastname.getText().toString());
	        shipping.setAddress(address.getText().toString());
	        shipping.setPostCode(cp.getText().toString());
	        // The shipping province comes from the spinner's selected item rather than from the
	        // province label.
	        shipping.setProvince(shippingprov.getSelectedItem().toString());
	        shipping.setCity(city.getText().toString());
	        shipping.setPhone(phone.getText().toString());
	        shipping.setAdditional(additional.getText().toString());
            // numero, interno and porta are only found on site "3"; on other sites the exception
            // leaves number, floor and door unset.
            try{
            	shipping.setNumber(numero.getText().toString());
            	shipping.setFloor(interno.getText().toString());
            	shipping.setDoor(porta.getText().toString());
            }catch (Exception e){}
            JalvetixConfig.getInstance().getUser().getMiCarro().setShippingAdress(shipping);
            JalvetixConfig.getInstance().getUser().getMiCarro().setRememberShipping(remembershipping.isChecked());
		}
		
		billing=new Address();
		billing.setName(namebilling.getText().toString());
		billing.setPersonalId(dnibilling.getText().toString());
		if (mismosdatoscheckbox.isChecked() && mismosdatoscheckbox.getVisibility() == View.VISIBLE) {
			billing.setAddress(shipping.getAddress());
			billing.setPostCode(shipping.getPostCode());
			billing.setProvince(shipping.getProvince());
			billing.setCity(shipping.getCity());
            try{
    			billing.setNumber(shipping.getNumber());
    			billing.setFloor(shipping.getFloor());
    			billing.setDoor(shipping.getDoor());
            }catch (Exception e){}
		}
		else{
			billing.setAddress(addressbilling.getText().toString());
			billing.setPostCode(cpbilling.getText().toString());
			// Here the province is taken from the billing label, which the billing spinner
			// listener and loadProvince keep up to date.
			billing.setProvince(provincebilling.getText().toString());
			billing.setCity(citybilling.getText().toString());
            try{
				billing.setNumber(numerobilling.getText().toString());
				billing.setFloor(internobilling.getText().toString());
				billing.setDoor(portabilling.getText().toString());
            }catch (Exception e){}
		}
		JalvetixConfig.getInstance().getUser().getMiCarro().setBillingAddress(billing);
		JalvetixConfig.getInstance().getUser().getMiCarro().setRememberBilling(rememberbilling.isChecked());
        // shipping is stored again after billing, so the cart ends up with the same object, or
        // null, in both calls.
        JalvetixConfig.getInstance().getUser().getMiCarro().setShippingAdress(shipping);
	}
	
	/**
	 * Checks the billing fields in a fixed order and shows only the first error, returning false;
	 * it returns true only when every check passes. When usar is true, address, postcode and city
	 * are read from the shipping fields instead of the billing ones. Site "3" requires the DNI
	 * and, when usar is false, the number, and skips postcode, city, phone and DNI format. Other
	 * sites check postcode, city and phone.
	 */
	public boolean checkFieldsBilling(Boolean usar, boolean onlybilling){
        boolean valid=false;
 
        if(namebilling.getText().toString().length()==0){
        	JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.billingform_errorname));

        }
        else if(dnibilling.getText().toString().length()==0 && JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2")){
        	JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.billingform_errordni));

        }
        else if(addressbilling.getText().toString().length()==0 && !usar){
        	JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.billingform_erroraddress));

        }
        else if(address.getText().toString().length()==0 && usar){
        	JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.billingform_erroraddress));

        }
        else{
            if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3")){
                if(numerobilling.getText().toString().length()==0 && !usar){
                	JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.extraform_errornumber));
                	return valid;
                }
                if(dnibilling.getText().toString().length()==0){
                	JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.billingform_errordni));
                	return valid;
                }
            }
            else{
				if(cpbilling.getText().toString().length()==0 && !usar){
					JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.billingform_errorcp));
					return valid;
				}
				if(cp.getText().toString().length()==0 && usar){
					JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.billingform_errorcp));
					return valid;
				}
				if(citybilling.getText().toString().length()==0 && !usar){
					JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.billingform_errorciudad));
					return valid;
				}
				if(city.getText().toString().length()==0 && usar){
					JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.billingform_errorciudad));
					return valid;
				}
				// The phone field is shared with the shipping form and is only required when the
				// deal ships, through "logis" or uses shipping "1".
				if(phone.getText().toString().length()==0 && (deal.getFeatures().contains("logis") || deal.getUsesShipping().equalsIgnoreCase("1"))){
					JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.shippingform_errorphone));
					return valid;
				}
				
				// On site "2" a DNI rejected by DniValidator.isNifNie does not simply block:
				// showErrorResidente lets the user answer the residence question and, on No,
				// continue.
				if(!DniValidator.isNifNie(dnibilling.getText().toString()) && JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("2")){
					this.showErrorResidente(this, this.getResources().getString(R.string.billingform_eresresidente), onlybilling);
					return valid;
				}
	        }

            valid=true;
        }
        return valid;
    }

    /**
     * Fills the order summary from the server's shipping cost and total, the deal prices and the
     * cart quantity. Example: price "20", special price "15" and quantity 2 give an original value
     * of 40, a saving of (20 - 15) x 2 = 10 and a deal price of 15, each formatted by
     * decimalFunction.
     */
    public void configuraresumen(Double shipping, Double price){
    	preciooriginaltitle=(RobotoTextView)findViewById(R.id.preciooriginaltitle);
    	preciooriginalvalue=(RobotoTextView)findViewById(R.id.preciooriginalvalue);
    	teahorrastitle=(RobotoTextView)findViewById(R.id.teahorrastitle);
    	teahorrasvalue=(RobotoTextView)findViewById(R.id.teahorrasvalue);
    	preciogroupaliatitle=(RobotoTextView)findViewById(R.id.preciogroupaliatitle);
    	preciogroupaliavalue=(RobotoTextView)findViewById(R.id.preciogroupaliavalue);
    	chequestitle=(RobotoTextView)findViewById(R.id.chequestitle);
    	chequesvalue=(RobotoTextView)findViewById(R.id.chequesvalue);
    	garantiatitle=(RobotoTextView)findViewById(R.id.garantiatitle);
    	garantiavalue=(RobotoTextView)findViewById(R.id.garantiavalue);

        priceTextView = (RobotoTextView) findViewById(R.id.pricetextviewform);
        priceTextView.setText(JalvetixConfig.getInstance().decimalFunction(Double.toString(price)) +" "+ getResources().getString(R.string.euro));

        preciooriginaltitle.setText(this.getResources().getString(R.string.checkout_preciooriginal)+" " + Integer.toString(JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity()) + " x " + deal.getPrice() + " " +getResources().getString(R.string.euro));
    	preciooriginalvalue.setText(JalvetixConfig.getInstance().decimalFunction(Double.parseDouble(deal.getPrice())*JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity().intValue()) +" "+ getResources().getString(R.string.euro));
    	teahorrastitle.setText(this.getResources().getString(R.string.checkout_teahorras));
    	teahorrasvalue.setText(JalvetixConfig.getInstance().decimalFunction((Double.parseDouble(deal.getPrice()) - Double.parseDouble(deal.getSpecialPrice()))*JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity().intValue()) +" "+ getResources().getString(R.string.euro));
    	preciogroupaliatitle.setText(this.getResources().getString(R.string.checkout_preciogroupalia));
    	preciogroupaliavalue.setText(JalvetixConfig.getInstance().decimalFunction(Double.parseDouble(deal.getSpecialPrice())) +" "+ getResources().getString(R.string.euro));
    	garantiatitle.setText(getResources().getString(R.string.checkout_garantiadeservicio));

    	// Si hay cheque se muestra el cargo en el resumen
    	if(JalvetixConfig.getInstance().getUser().getMiCarro().getCheque()!=null) {
    		chequesregalolayout=(RelativeLayout)findViewById(R.id.chequesregalolayout);
    	    chequesregalo=(RobotoTextView)findViewById(R.id.chequestitle);
    	    chequeslayoutlayout=(RelativeLayout)findViewById(R.id.chequeslayoutlayout);
    	    chequesregalo.setText(this.getResources().getString(R.string.checkout_chequeregalo));
		    chequeslayoutlayout.setVisibility(View.VISIBLE);
		    // The cheque amount is shown with a leading minus sign next to the cheque title.
		    chequesvalue.setText("-" + JalvetixConfig.getInstance().getUser().getMiCarro().getCheque().getAmount()+" "+getResources().getString(R.string.euro));
    	}
    	
		gastoslayout=(RelativeLayout)findViewById(R.id.gastoslayout);
		gastoslayout.setVisibility(View.VISIBLE);
    	gastostitle=(RobotoTextView)findViewById(R.id.gastostitle);
    	gastosvalue=(RobotoTextView)findViewById(R.id.gastosvalue);
		gastostitle.setText(getResources().getString(R.string.checkout_gastosenvio));
		// The shipping cost uses Double.toString rather than decimalFunction, so 3.5 prints as
		// "3.5".
		gastosvalue.setText(Double.toString(shipping)+" "+getResources().getString(R.string.euro));

        // Si el usuário ha cogido un segudo de garantía de servicios se muestra el precio en el resumen
        if (JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceprice() == null) {
            garantialayout.setVisibility(View.GONE);
        } else {
            garantiavalue.setText(JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceprice() + " " + getString(R.string.euro));
        }

    	// Storing price as the cart total matters: a later failed PreCheckOutAsync rebuilds the
    	// summary from this stored value.
    	JalvetixConfig.getInstance().getUser().getMiCarro().setTotal(Double.toString(price));
    }

	/**
	 * Checks the shipping form in order: name, last name, address, then site-specific fields,
	 * showing only the first error. Site "3" needs the number; other sites need city, postcode and
	 * phone. Returns true only when every check passes.
	 */
	public boolean checkFields(){
        boolean valid=false;
         if(name.getText().toString().length()==0){
        	JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.shippingform_errorname));
        }
        else if(lastname.getText().toString().length()==0){
        	JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.shippingform_errorlastname));
        }
        else if(address.getText().toString().length()==0){
        	JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.shippingform_erroraddress));
        }
        else{
            if(JalvetixConfig.getInstance().getWebSiteId(this).equalsIgnoreCase("3")){
                if(numero.getText().toString().length()==0){
                    JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.extraform_errornumber));
                    return valid;
                }
            }
            else{
            	if(city.getText().toString().length()==0){
            		JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.shippingform_errorcity));
            		return valid;
            	}
            	if(cp.getText().toString().length()==0){
            		JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.shippingform_errorcp));
            		return valid;
            	}
            	if(phone.getText().toString().length()==0){
            		JalvetixConfig.getInstance().showError(this, this.getResources().getString(R.string.shippingform_errorphone));
            		return valid;
            	}
            }
            valid=true;
        }
        return valid;
    }
	
	/**
	 * Uses the same slide-out animation as the navbar back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
		this.finish();
	}
	
	/**
	 * Shows a dialog that cannot be cancelled. Yes only closes it and leaves the form as it is. No
	 * marks the cart as not resident, saves the addresses and starts a continue-phase
	 * PreCheckOutAsync, so the order goes on despite the failed DNI check.
	 */
	public void showErrorResidente(Context ctx, String message, final boolean onlybilling) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setMessage(message);
        dialog.setCancelable(false);

        dialog.setPositiveButton(ctx.getResources().getString(R.string.billingform_esresidentesi), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
            }
        });
        dialog.setNegativeButton(ctx.getResources().getString(R.string.billingform_esresidenteno), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                JalvetixConfig.getInstance().getUser().getMiCarro().setResidente(false);
                    guardaAddress(onlybilling);
              try{
                    // Falls back to the billing province if reading the shipping province throws.
                    new PreCheckOutAsync().execute(shipping.getProvince(),SEGUIR_PRECHECKOUT);
                }catch (Exception e){
                    new PreCheckOutAsync().execute(billing.getProvince(),SEGUIR_PRECHECKOUT);
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Calls the server's shipping pre-checkout validation while a progress dialog is shown.
     * params[0] is the province name and params[1] the phase tag. Exceptions from the call become
     * their message with the error flag set. onPostExecute then redraws the summary in the
     * province phase or opens payment in the continue phase.
     */
    public class PreCheckOutAsync extends AsyncTask<String, Void, String> {
        com.jalvetix.v4.utils.MyProgressDialog dialog;
        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes background
         * writes visible to onPostExecute.
         */
        boolean error= false;
        String fase="";

        @Override
        public void onPreExecute() {
            dialog= new com.jalvetix.v4.utils.MyProgressDialog(FormulariosActivity.this);
            dialog.mostra();
        }
        @Override
        protected String doInBackground(String... params) {
            // The phase is saved before the call so onPostExecute can branch on it even when the
            // call fails.
            fase =params[1];
            String s;
            try {
                s= WSManager.getInstance().preCheckOutValidationEnvios(deal, JalvetixConfig.getInstance().getUser().getMiCarro().getCheque(), FormulariosActivity.this, params[0]);
            } catch (ClientProtocolException e) {
                error =true;
                s = e.getMessage();
            } catch (IOException e) {
                error =true;
                s = e.getMessage();
            } catch (JSONException e) {
                error =true;
                s = e.getMessage();
            } catch (NetworkException e) {
                error =true;
                s = e.getMessage();
            } catch (GrpApiException e) {
                error =true;
                // GrpApiException's text is taken from its er field rather than from the exception
                // itself.
                s = e.er.getMessage();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String res) {
            dialog.amaga();
            // A null result, from the call itself or from an exception with no message, is
            // reported as a network error. The summary is then rebuilt with zero shipping and the
            // cart's stored total.
            if(res==null){
                JalvetixConfig.getInstance().showError(FormulariosActivity.this, FormulariosActivity.this.getResources().getString(R.string.error_networkerror));
                configuraresumen(0.00, Double.parseDouble(JalvetixConfig.getInstance().getUser().getMiCarro().getTotal()));
            }else if(error){
                JalvetixConfig.getInstance().showError(FormulariosActivity.this,res);
                configuraresumen(0.00, Double.parseDouble(JalvetixConfig.getInstance().getUser().getMiCarro().getTotal()));
            }else if(res != null){
                if(fase.equalsIgnoreCase(PROVINCE_PRECHECKOUT)){
                    Double shippingprice = 0.00;
                    Double total = 0.00;
                    // Example: {"response":{"shippingPrice":4.95,"price":24.95}} gives shipping
                    // 4.95 and total 24.95. If a key is missing the parse error is logged, and any
                    // value not yet read stays 0.
                    try {
                        shippingprice = new JSONObject(res).getJSONObject("response").getDouble("shippingPrice");
                        total = new JSONObject(res).getJSONObject("response").getDouble("price");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    configuraresumen(shippingprice, total);
                    // The shipping price is stored on the cart after the summary has been drawn.
                    JalvetixConfig.getInstance().getUser().getMiCarro().setShippingPrice(shippingprice);
                }else if(fase.equalsIgnoreCase(SEGUIR_PRECHECKOUT)){
                    comprar();
                }
            }
        }
    }

    /**
     * eMMa.onStart here pairs with eMMa.onStop in onStop, following the activity's visible
     * lifetime.
     */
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
