/*
 * Contact form: the user picks a reason, writes a message and, if not logged in, an email, then
 * sends it to the backend in the background. The reasons and the phone number come from the Tag
 * Manager container read in iniciar. The email must match a pattern and the message must be
 * non-empty before enviaContacto runs. On success a confirmation dialog closes the screen; on
 * failure an error is shown and the form stays open.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.emma.android.eMMa;
import com.google.android.gms.tagmanager.Container;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactoActivity extends Activity {
	

	RelativeLayout iniciar;
	RobotoEditText mail;
	RobotoEditText missatge;
	RobotoTextView motivo;
	RobotoTextView telefono;
	RobotoTextView condiciones;
	ImageButton back;

	private String numTelefono;
	private String textCondiciones;
	private ArrayList<String> motivos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contacto);
		
		RobotoTextView menuTitle = (RobotoTextView)findViewById(R.id.navbar_title);
        
		iniciar = (RelativeLayout)findViewById(R.id.iniciar);
		mail = (RobotoEditText)findViewById(R.id.mail);
		// For a logged-in user the field is filled with the account email and hidden, so
		// validation and sending use that address.
		if (JalvetixConfig.getInstance().getUser()!=null) {
			mail.setText(JalvetixConfig.getInstance().getUser().getMail());
			mail.setVisibility(View.GONE);
		}
		missatge = (RobotoEditText)findViewById(R.id.missatge);
		motivo = (RobotoTextView)findViewById(R.id.contactoMotivoSelector);
		menuTitle.setText(getResources().getString(R.string.contacto_title));
		
		
		motivo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showMotivoDialog();
				
			}
		});
		
		telefono = (RobotoTextView)findViewById(R.id.contactoTelefonoText);
		// Al pulsar el número de teléfono se abre el marcador del terminal
		telefono.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// numTelefono is set by iniciar later in onCreate, before any tap can reach this
				// listener.
				intent.setData(Uri.parse("tel:"+numTelefono));
				startActivity(intent);
			}
		});
		
		JalvetixConfig.getInstance().fullScreen(this);
		configuraBack();
		
		
		iniciar();
		
	}
	
	
	/**
	 * Reads "contact.options" as a JSON array of reason strings and "contact.tel.numero" as the
	 * phone number. If the array cannot be parsed, motivos stays empty or keeps the entries read
	 * before the failure, and the error is only printed.
	 */
	private void iniciar() {
		Container container = ContainerHolderSingleton.getContainerHolder((JalvetixApplication)getApplicationContext()).getContainer();
		String options = container.getString("contact.options");
		numTelefono = container.getString("contact.tel.numero");
		
		try {
			motivos = new ArrayList<String>();
			JSONArray array = new JSONArray(options);
			for (int i = 0; i<array.length(); i++) {
				motivos.add(array.get(i).toString());
			}
			
			// The first reason is shown as the default selection; with none, the layout text stays.
			if (!motivos.isEmpty()) motivo.setText(motivos.get(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		iniciar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The checks run in order (email first, then message), and only the first failure
				// is shown.
				if (!checkMail(mail.getText().toString())) {
					JalvetixConfig.getInstance().showError(ContactoActivity.this, getString(R.string.login_emailerror));
				}
				else if (missatge.getText().length()==0) {
					JalvetixConfig.getInstance().showError(ContactoActivity.this, getString(R.string.contacto_messageerror));
				}
				else{
					new enviaContacto().execute();
				}
			}
		});
		
	}
	
	
	/**
	 * Lists the reasons in a single-choice dialog with the first one preselected, whatever is
	 * currently shown. Picking one updates the label and closes the dialog. With no reasons the
	 * dialog has no items.
	 */
	private void showMotivoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (motivos!=null) {
			final String[] motivosString = new String[motivos.size()];
			
			for (int i = 0; i<motivos.size(); i++) {
				
				motivosString[i] = motivos.get(i);	
			}
			
			
		
			builder.setSingleChoiceItems(motivosString, 0, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					motivo.setText(motivosString[i]);
					dialogInterface.dismiss();
				}
			});
			
			
		}
		
		builder.show();
		
	}


	/**
	 * Sends the form off the UI thread behind a progress dialog. doInBackground returns the
	 * backend's response, or null when a NetworkException or GrpApiException is caught.
	 * onPostExecute treats null as a network error and any other value as success.
	 */
	private class enviaContacto extends AsyncTask<String, Float, String> {

		MyProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new MyProgressDialog(ContactoActivity.this);
			progressDialog.show(ContactoActivity.this,"","");
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// The message body is the reason line, a newline, then the user's text.
				return WSManager.getInstance().contacto(mail.getText().toString(), getMotivoMessage()+"\n"+missatge.getText().toString(),ContactoActivity.this);
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (GrpApiException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.amaga();

			if (result == null){
				JalvetixConfig.getInstance().showError(ContactoActivity.this, getResources().getString(R.string.error_networkerror));
			}else{		
				
				JalvetixConfig.getInstance().trackEvent(ContactoActivity.this, "Contact Jalvetix", null);

				showExit(getResources().getString(R.string.contact_exit));
			}
		}
	}
	
	
	public void showExit(String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ContactoActivity.this);
		
		dialog.setMessage(message);

		dialog.setCancelable(false);
		dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				ContactoActivity.this.finish();
				ContactoActivity.this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
				
				
			}
		});
		
		
		AlertDialog alert = dialog.create();
		alert.show();
	}
	
	private boolean checkMail(String mail) {
		
		Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher matcher = pattern.matcher(mail);
		return matcher.matches();
	}
	
	
	
	public void envia(View v) {
		
	}
	
	private void configuraBack() {
		back = (ImageButton)findViewById(R.id.back_navbar);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ContactoActivity.this.finish();
				
				ContactoActivity.this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
				
			}
		});
		
	}
	
	// Texto con el motivo elegido
	private String getMotivoMessage() {
		// Turns the label into a prefix by replacing " *" with ":". A label such as "Motivo *"
		// gives "Motivo: " followed by the chosen reason.
		return getString(R.string.contacto_motivo).replace(" *", ":")+" "+motivo.getText().toString();
	}
	
	@Override
	public void onBackPressed() {
		// Finishes with the same slide-out animation as the back button.
		super.onBackPressed();
		
		ContactoActivity.this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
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
