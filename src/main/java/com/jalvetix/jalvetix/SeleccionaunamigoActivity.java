/*
 * Lets the user pick friends to invite, either from the device's phone contacts or from their
 * Facebook friend list, chosen by the "index" extra (0 for the address book, 1 for Facebook). When
 * the screen is created, Mitarea fetches an invitation link from WSManager into the link field,
 * which both sharing paths read later. The address-book path runs CargafotosyContactos to read
 * contacts, emails and photos off the main thread, then lets each tap choose an email and collects
 * the picks in the shared JalvetixConfig instance until the siguiente button opens an email
 * chooser. The Facebook path opens a session, GetFriendListTask downloads the friend list as JSON,
 * parseFriends fills contactosFB, and tapping a friend opens a feed dialog. Pressing enter in the
 * search box filters whichever list the tipo field selects.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dina.ui.widget.UITableView;

import com.emma.android.eMMa;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.jalvetix.v4.adapters.ContactosAdapter;
import com.jalvetix.v4.adapters.CorreoAdapter;
import com.jalvetix.v4.adapters.LetrasAdapter;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.model.Amigo;
import com.jalvetix.v4.model.Contact;
import com.jalvetix.v4.model.Correo;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeleccionaunamigoActivity extends Activity implements Facebook.DialogListener{

	ContactosAdapter conAdapter;
	CorreoAdapter cAdapter;
	ImageButton siguiente;
	/**
	 * Static and set only inside getId; readContacts calls getId as the argument of
	 * loadContactPhoto, so cr is assigned before loadContactPhoto reads it.
	 */
	static ContentResolver cr;

	ArrayList<String> arrayL;
	/**
	 * name is overwritten by readContacts, getEmail and the Facebook click handlers, so it holds
	 * whichever of these ran last.
	 */
	String name, nameSeleccionado, correoSeleccionado, id, tipo;
	Amigo amic;
	public ArrayList<Amigo> amigos;
	ArrayList<Contact> Buscador = new ArrayList<Contact>();
	/**
	 * Set to true once the email chooser has been launched.
	 */
	boolean torno = false;
	Contact contactoSeleccionado = new Contact();

	ListView lista;
	/**
	 * 0 selects the phone address book and 1 selects Facebook; any other value loads neither list.
	 */
	int index;
	RobotoEditText buscar;
	LetrasAdapter lAdapter;
	UITableView tableView2;

	ScrollView AmigoScroll;
	Button tickverde;
	Session GobalSession;

	Facebook facebook;
	/**
	 * Stays null until Mitarea finishes, and becomes "" if the link request fails with an
	 * exception.
	 */
	public String link;

	public com.jalvetix.v4.utils.ImageLoaderDeluxe imageLoader;
	/**
	 * Address-book contacts with their email and resized photo, sorted by name; contactos2 is only
	 * reset by runBuscador.
	 */
	ArrayList<Contact> contactos = new ArrayList<Contact>();
	ArrayList<Contact> contactos2;
	/**
	 * Facebook friends parsed by parseFriends; contactosFB2 holds the subset matching the last
	 * search.
	 */
	ArrayList<Contact> contactosFB = new ArrayList<Contact>();
	ArrayList<Contact> contactosFB2;
	/**
	 * Emails of the most recently tapped contact; getEmail appends to it, so callers replace it
	 * with a new list first.
	 */
	ArrayList<Correo> correos;
	/**
	 * Opens the contact's photo stream through the content URI for contactId, falling back to the
	 * bundled person drawable when the contact has no photo.
	 */
	public static Bitmap loadContactPhoto(long contactId, Context context)
	{
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri );
		if (input == null) {
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.person);
		}
		return BitmapFactory.decodeStream(input);
	}
	/**
	 * Blocking HTTP download decoded straight into a bitmap, so it must not run on the main
	 * thread.
	 */
	public static Drawable drawableFromUrl(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.connect();
		InputStream input = connection.getInputStream();
		Bitmap bitmap=BitmapFactory.decodeStream(input);
		return new BitmapDrawable(bitmap);

	}
	/**
	 * Builds a WebDialog for the given action with the active session and sets the fullscreen flag
	 * on its window before show, so the dialog covers the status bar.
	 */
	private void showDialogWithoutNotificationBar(String action, Bundle params) {
		WebDialog dialog = new WebDialog.Builder(this, Session.getActiveSession(), action, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error != null && !(error instanceof FacebookOperationCanceledException)) {
				}
			}   
		})  
		.build();
		Window dialog_window = dialog.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();

	}
	/**
	 * Shows a Facebook requests dialog and reports the outcome in a toast: cancel error gives
	 * "Request cancelled", any other error "Network Error", and a success bundle is checked for a
	 * request id.
	 */
	private void sendRequestDialog(String id) {
		Bundle params = new Bundle();
		params.putString("message", "Learn how to make your Android apps social");

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(SeleccionaunamigoActivity.this,Session.getActiveSession(),params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(SeleccionaunamigoActivity.this, 
										"Request cancelled", 
										Toast.LENGTH_SHORT).show();
							} 
							else {
								Toast.makeText(SeleccionaunamigoActivity.this, 
										"Network Error", 
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// A result bundle with no "request" value means the dialog closed
							// without sending, so it is reported as cancelled.
							final String requestId = values.getString("request");
							if (requestId != null) {
								Toast.makeText(SeleccionaunamigoActivity.this, 
										"Request sent",  
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(SeleccionaunamigoActivity.this, 
										"Request cancelled", 
										Toast.LENGTH_SHORT).show();
							}
						}   
					}   

				})  
				.build();
		requestsDialog.show();
	}

	/**
	 * Opens a Facebook feed dialog that posts the invitation link and the newshare text to the
	 * friend whose Graph id is passed in id.
	 */
	private void shareFacebook(String mail, String name, String id, String link, String tipo){
		Bundle parameters = new Bundle();

		String descripcion = getResources().getString(R.string.mktc);
		String fbDescription = getResources().getString(R.string.shareFB_description);
		descripcion +=" "+fbDescription+getResources().getString(R.string.shareFB_teregalo);
		parameters.putString("picture", "http://www.atuttoturismo.it/wp-content/uploads/2011/11/jalvetix.jpg");
		parameters.putString("link", link);
		parameters.putString("description", getString(R.string.newshare));
		parameters.putString("to", id);
		WebDialog requestsDialog = (
				new WebDialog.FeedDialogBuilder(SeleccionaunamigoActivity.this,
						Session.getActiveSession(),
						parameters)).build();
		requestsDialog.show();

	}
	/**
	 * Scales any BitmapDrawable to exactly 50 by 50 pixels without keeping the aspect ratio; for
	 * example 200 by 100 gives scales 0.25 and 0.5, both landing on 50. A null drawable is
	 * returned unchanged, and a non-bitmap drawable fails the cast.
	 */
	private Drawable resizeDrawable(Drawable drawable) {

		if(drawable != null){
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int newWidth = 50;
			int newHeight = 50;

			// calculate the scale
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// The last argument turns on filtering so the downscaled image is smoothed.
			Bitmap bitmapNewSize = Bitmap.createBitmap( bitmap, 0, 0, width, height, matrix, true);
			drawable = new BitmapDrawable(bitmapNewSize);

		}
		return drawable;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seleccionaunamigo);

		facebook = new Facebook(getResources().getString(R.string.facebookid));

		siguiente = (ImageButton) findViewById(R.id.siguiente);
		tickverde = (Button) findViewById(R.id.tickverde);

		correos = new ArrayList<Correo>();
		amic = new Amigo();
		buscar = (RobotoEditText) findViewById(R.id.buscador);
		// TYPE_NULL stops the soft keyboard from opening when the field gets focus; the touch
		// listener below switches it to text input on the first touch.
		buscar.setInputType(InputType.TYPE_NULL);

		amigos = new ArrayList<Amigo>();
		configuraBack();

		// Starts the link fetch at once, alongside the contact loading, since both sharing paths
		// need link when the user taps.
		new Mitarea().execute();

		arrayL = new ArrayList<String>();
		Bundle extras = getIntent().getExtras(); 
		// getInt returns 0 for a missing key, so an intent without "index" loads the address book;
		// only a null extras bundle throws here and falls back to 9, which loads nothing.
		try{
			index = extras.getInt("index");
		}catch(Exception e){
			index = 9;
		}

		Button bcancelar =    (Button) findViewById(R.id.buttoncancelar);

		bcancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				RelativeLayout menuOculto = (RelativeLayout) findViewById(R.id.menuocultlayout);
				menuOculto.setVisibility(View.GONE);

			}
		});

		buscar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				buscar.setInputType(InputType.TYPE_CLASS_TEXT);
				// Returning false lets the touch continue to the view's own handling, so focus and
				// cursor placement still happen.
				return false;
			}
		});

		buscar.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false; 
				// Acting only on ACTION_DOWN keeps the matching key-up of enter from running the
				// search twice.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

					ListView l = (ListView) findViewById(R.id.listacontactos);
					l.setVisibility(View.VISIBLE);
					
					String text = buscar.getText().toString();
					runBuscador(text); 
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					// With no focused view a null token is passed instead of dereferencing null.
					imm.hideSoftInputFromWindow(SeleccionaunamigoActivity.this.getCurrentFocus() == null ? null : SeleccionaunamigoActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true; 
				} 
				return handled; 
			} 
		});

		if(index==0){//agenda telefónica
			new CargafotosyContactos().execute();
			tipo = "agenda";


		}else if(index==1){//facebook
			tipo = "facebook";

			// The callback can run several times as the session changes state; the friend list is
			// requested only once the session is open and the "me" request returns a user.
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {

						Request.executeMeRequestAsync(session,new Request.GraphUserCallback() {

							public void onCompleted(GraphUser user,
									Response response) {
								if (user != null){

									try {
										GobalSession = Session.getActiveSession();

										getFrienList(Session.getActiveSession().getAccessToken());
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}
						});

					}
				}
			});
		}

		Session.StatusCallback callback = new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
			}
		};
		// The helper must exist before onActivityResult, which forwards dialog results through it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
	}
	public UiLifecycleHelper uiHelper;


	/**
	 * Hands the token to GetFriendListTask so the network call runs off the main thread; results
	 * arrive later in parseFriends.
	 */
	public void getFrienList(String token) throws JSONException
	{

		/* make the API call */


		new GetFriendListTask().execute(token);


	}
	/**
	 * The active session gets the result first so a returning login completes, then uiHelper
	 * handles results of Facebook dialogs.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		session.onActivityResult(this, requestCode, resultCode, data);

		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
	}	

	public void parseFriends(JSONObject friends) throws JSONException
	{
		// A response without "data" throws here and the exception goes back to GetFriendListTask,
		// which logs it and shows no list.
		JSONArray contacts =  new JSONArray(friends.getString("data"));
		for(int i=0;i<contacts.length();i++){

			try {
				Contact contacto = new Contact();
				contacto.setName(contacts.getJSONObject(i).getString("name"));
				contacto.setId(contacts.getJSONObject(i).getString("id"));

				contacto.setUrlFoto("https://graph.facebook.com/"+contacto.getId()+"/picture");


				contactosFB.add(contacto);

			} catch (JSONException e) {
				LogGrp.printStackTrace(e);
			}

		}
		try {
			readContactsFB();
		} catch (Exception eio) {
			LogGrp.printStackTrace(eio);

		}

	}
	/**
	 * Sorts friends by name ignoring case, then starts the task that binds them to the list; a
	 * failure in either step is logged and the list stays as it was.
	 */
	private  void  readContactsFB() {
		try {
			Collections.sort(contactosFB, new Comparator<Contact>() {
				@Override
				public int compare(Contact Contact1, Contact Contact2) {
					return Contact1.getName().compareToIgnoreCase(Contact2.getName());
				}
			});
		} catch (Exception eio) {
			LogGrp.printStackTrace(eio);
		}
		try {	
			new CargarContactosFBconFoto().execute();
		} catch (Exception eio) {
			LogGrp.printStackTrace(eio);

		}
	}
	/**
	 * Shows a progress dialog, then on the main thread binds contactosFB to the contact list and
	 * makes each row open the feed dialog for that friend.
	 */
	public class CargarContactosFBconFoto extends AsyncTask<Void, Void, String>

	{
		ProgressDialog progress = new ProgressDialog(SeleccionaunamigoActivity.this);

		@Override
		protected void onPreExecute() {
			progress.setMessage("");
			try {
				// show can throw when the activity's window is no longer valid; that failure is
				// ignored and loading continues.
				progress.show();
			}catch(Exception e) {

			}

		}

		@Override
		protected String doInBackground(Void... params) {

			Drawable facebook = getResources().getDrawable(R.drawable.invitacionicongray);
			for (Contact contact : contactosFB) { 
				facebook = resizeDrawable(facebook);
			}

			return null;

		}


		@Override
		protected void onPostExecute(String result) {

			// Dismissing while the activity is finishing is skipped, since its window may already
			// be gone.
			if (!isFinishing()) {
				progress.dismiss();
			}

			ListView listaContactos = (ListView) findViewById(R.id.listacontactos);


			// Passing the list to the constructor and also to the contacts field keeps them
			// aligned; runBuscador later swaps that field for the filtered list.
			conAdapter = new ContactosAdapter(SeleccionaunamigoActivity.this, contactosFB);
			conAdapter.contacts = contactosFB;
			listaContactos.setAdapter(conAdapter);
			listaContactos.setVerticalFadingEdgeEnabled(false);
			listaContactos.setFastScrollEnabled(true);
			conAdapter.notifyDataSetChanged();

			listaContactos.setClickable(true);
			listaContactos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) {

					// position indexes contactosFB directly because the adapter shows that same
					// list in the same order; after a search runBuscador installs a listener that
					// indexes contactosFB2 instead.
					id = contactosFB.get(position).getId();
					name = contactosFB.get(position).getName();

					shareFacebook(contactosFB.get(position).getMail(),contactosFB.get(position).getName(),contactosFB.get(position).getId(),link,"fb" );
				}
			});


		}

	}


	/**
	 * Sets the navigation bar title to the invite header text.
	 */
	public void setTitle(){
		RobotoTextView menuTitle = (RobotoTextView) findViewById(R.id.navbar_title);
		menuTitle.setText(getResources().getString(R.string.menu_headerInvite));

	}
	/**
	 * The back button closes the screen; overridePendingTransition after finish picks the
	 * slide-out exit animation.
	 */
	private void configuraBack() {
		ImageButton back = (ImageButton) findViewById(R.id.back_navbar);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.nothing,R.anim.slide_out_to_right);
			}

		});	
	}
	/**
	 * Fetches the invitation link with a spinner shown. JSON or API exceptions leave res as "", so
	 * link becomes "" with no error shown; only a null result from getLinkMGM opens the network
	 * error dialog.
	 */
	private class Mitarea extends AsyncTask<Integer,Integer,String> {
		ProgressDialog progressDialog;
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(SeleccionaunamigoActivity.this, "", "",true);
		}
		protected String doInBackground(Integer... params) {
			String res = "";
			try{
				res = WSManager.getInstance().getLinkMGM(SeleccionaunamigoActivity.this);
			}catch(JSONException e){
				LogGrp.printStackTrace(e);
			}catch(GrpApiException e){
				LogGrp.printStackTrace(e);
			}			
			return res;
		}

		protected void onPostExecute(String result) {
			try{progressDialog.dismiss();} catch(Exception e) {}
			if(result!=null){
				link = result;

			}
			else{
				JalvetixConfig.getInstance().showNetworkError(SeleccionaunamigoActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An AsyncTask runs only once, so the retry button starts a fresh
						// instance.
						new Mitarea().execute();
					}
				});
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Empties the four shared lists in JalvetixConfig so a selection does not carry over into the
	 * next visit, then closes the screen.
	 */
	public void goBack(View v){

		JalvetixConfig.getInstance().getContactosseleccionados().clear();
		JalvetixConfig.getInstance().getBuscador().clear();
		JalvetixConfig.getInstance().getTemporal().clear();
		JalvetixConfig.getInstance().getContactos().clear();
		finish();

	}

	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.nothing,R.anim.slide_out_to_right);
	}

	/**
	 * Filters by case-insensitive substring, so "an" matches both "Ana" and "Juan". In Facebook
	 * mode it builds contactosFB2 and a new adapter; otherwise it filters the full address-book
	 * list saved as temporal.
	 */
	private void runBuscador(String texto){


		contactosFB2 = new ArrayList<Contact>();
		contactos2 = new ArrayList<Contact>();

		if (tipo.equalsIgnoreCase("facebook")) {


			for (Contact type : contactosFB) {

				if (type.getName().toLowerCase().contains(texto.toLowerCase())) {
					contactosFB2.add(type); 
				}
			}

			ListView l = (ListView) findViewById(R.id.listacontactos);
			// With no match the list is hidden and the "no results" text is shown; any match
			// reverses this.
			if (contactosFB2.size() == 0 ) {
				TextView nohayresultados = (TextView) findViewById(R.id.nohayresultados);
				nohayresultados.setVisibility(View.VISIBLE);
				nohayresultados.setText(getResources().getString(R.string.directory_noresults));

				l.setVisibility(View.INVISIBLE);
			} 
			else {
				TextView nohayresultados = (TextView) findViewById(R.id.nohayresultados);
				nohayresultados.setVisibility(View.GONE);


				l.setVisibility(View.VISIBLE);

			}
			l.setVerticalFadingEdgeEnabled(false);

			conAdapter = new ContactosAdapter(this, contactosFB2);
			l.setAdapter(conAdapter);
			conAdapter.contacts =contactosFB2;

			conAdapter.notifyDataSetChanged();

			// A new listener is needed because row positions now refer to contactosFB2, not the
			// full list.
			l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) {

					id = contactosFB2.get(position).getId();
					name = contactosFB2.get(position).getName();

					shareFacebook(contactosFB2.get(position).getMail(),contactosFB2.get(position).getName(),contactosFB2.get(position).getId(),link,"fb" );

				}
			});

		}
		else{

			// An empty query restores the full list and resets contactosseleccionados to it, so
			// tap positions match the rows again.
			if (texto.equalsIgnoreCase("")) {
				conAdapter.contacts = JalvetixConfig.getInstance().getTemporal();

				conAdapter.notifyDataSetChanged();

				JalvetixConfig.getInstance().setContactosseleccionados(JalvetixConfig.getInstance().getTemporal());

			}
			else{
				JalvetixConfig.getInstance().setBuscador(new ArrayList<Contact>());
				if(JalvetixConfig.getInstance().getTemporal()!=null){

					for(Contact type :JalvetixConfig.getInstance().getTemporal()) {//una para cada elemento de la coleccion
						if (type.getName().toLowerCase().contains(texto.toLowerCase())) {
							JalvetixConfig.getInstance().getBuscador().add(type); 
						}
					}
					ListView l = (ListView) findViewById(R.id.listacontactos);
					// The address-book click handler reads contactosseleccionados by position, so
					// it must point at the same filtered list the adapter shows.
					JalvetixConfig.getInstance().setContactosseleccionados(JalvetixConfig.getInstance().getBuscador());

					conAdapter.contacts = JalvetixConfig.getInstance().getBuscador();


					conAdapter.notifyDataSetChanged();
					l.setAdapter(conAdapter);
				}

			}
		}
	}


	/**
	 * Duplicates are judged by Contact's equals through contains.
	 */
	public void addUnique(ArrayList<Contact> lista, Contact elemento) {
		if (!lista.contains(elemento)) {
			lista.add(elemento);
		}
	}
	/**
	 * Toggles a contact in the chosen list: if a contact with the same identificador is already
	 * there, the first match is removed; otherwise the exact same object is found in
	 * contactosseleccionados, marked selected with its mail, and added. siguiente is shown only
	 * while at least one contact is chosen.
	 */
	public void addPositionSeleccionado(Contact elemento) {
		boolean incluido = false;

		for (Contact type : JalvetixConfig.getInstance().getContactos()) {//una para cada elemento de la coleccion
			if (type.getIdentificador()==elemento.getIdentificador()) {
				incluido = true;

			}
		}
		if(incluido){
			int x=0;
			for (Contact type : JalvetixConfig.getInstance().getContactos()) {//una para cada elemento de la coleccion
				if (type.getIdentificador()==elemento.getIdentificador()) {
					JalvetixConfig.getInstance().getContactos().remove(x);
					// Stopping right after the removal keeps the for-each from stepping on over a
					// list it has just changed.
					break;
				}
				x++;
			}

		}else{
			int i=0;
			for (Contact type : JalvetixConfig.getInstance().getContactosseleccionados()) {//una para cada elemento de la coleccion
				// Reference comparison, so only the very instance passed in is marked and added.
				if (type==elemento) {
					JalvetixConfig.getInstance().getContactosseleccionados().get(i).setMailSeleccionado(elemento.getMailSeleccionado());
					JalvetixConfig.getInstance().getContactosseleccionados().get(i).setSeleccionado(true);
					JalvetixConfig.getInstance().getContactos().add(JalvetixConfig.getInstance().getContactosseleccionados().get(i));
				}
				i++;
			}
		}

		if (JalvetixConfig.getInstance().getContactos().size()>0){
			siguiente.setVisibility(View.VISIBLE);
		}else{
			siguiente.setVisibility(View.GONE);
		}
	}
	/**
	 * Matches on identificador rather than object identity, so a copy of a chosen contact still
	 * counts as included.
	 */
	private boolean contains(ArrayList<Contact> lista,Contact contacto) {
		boolean incluido = false;
		for (Contact type : lista) {//una para cada elemento de la coleccion
			if (type.getIdentificador()==contacto.getIdentificador()) {
				incluido = true;
				break;
			}
		}
		return incluido;
	}	

	/**
	 * Adds the email string only when it is not already in the chosen-email list.
	 */
	public void addCorreo(String elemento) {
		if (!JalvetixConfig.getInstance().getCorreosSeleccionados().contains(elemento)) {
			JalvetixConfig.getInstance().getCorreosSeleccionados().add(elemento);
		}

	}

	/**
	 * Runs on the background thread of CargafotosyContactos. It walks the phone-number rows, so a
	 * contact with two numbers is visited twice; x counts rows and becomes the identificador. Each
	 * row gets its email from getEmail, which also appends to correos, and a photo resized to 50
	 * by 50.
	 */
	private void readContacts() {

		int x = 0;
		ContentResolver cr = getContentResolver();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI , null, null, null, null);

		Contact contacto = new Contact();

		while (phones .moveToNext()) 
		{
			contacto = new Contact();
			try {
				name =phones .getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				contacto.setName(name);
				contacto.setIdentificador(x);
				contacto.setMail(getEmail(name));

				Drawable foto = new BitmapDrawable(loadContactPhoto(getId(contacto.getName()),this));
				foto = resizeDrawable(foto);
				contacto.setdFoto(foto);
				if (contacto.getMail()!="")
					addUnique(contactos, contacto);
			} catch (Exception eio) {
				// A failing row is logged and skipped, but x still advances, so identificador
				// stays equal to the row index.
				LogGrp.printStackTrace(eio);
			}

			x++;
		}


		Collections.sort(contactos, new Comparator<Contact>() {
			@Override
			public int compare(Contact Contact1, Contact Contact2) {
				return Contact1.getName().compareToIgnoreCase(Contact2.getName());
			}
		});

		phones.close();
	}
	/**
	 * Finds the first contact with exactly this display name, appends its emails to correos, and
	 * returns the last one read. For rows a@x, A@x and b@x, correos gets a@x and b@x and b@x is
	 * returned. With no matching contact it returns "".
	 */
	private String getEmail(String displayName) {
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] { displayName }, null);
		String email = "";
		if (cursor.moveToFirst()) {

			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

			Cursor cursorEmail = cr.query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = "+ contactId,
					null,
					null);
			name = displayName;
			String anterior = "";
			if (cursorEmail != null) {


				while (cursorEmail.moveToNext()) {
					email = cursorEmail.getString(cursorEmail.getColumnIndex(Email.DATA1));


					// Only the previous row is compared, so repeated addresses are dropped only
					// when they are consecutive.
					if (!anterior.equalsIgnoreCase(cursorEmail.getString(cursorEmail.getColumnIndex(Email.DATA1)))) {

						Correo c = new Correo();
						c.setCorreo(email);

						correos.add(c);
					}

					int tipo = cursorEmail.getInt(cursorEmail.getColumnIndex(Email.TYPE));

					switch(tipo) {
					case Email.TYPE_CUSTOM:
						break;
					}
					anterior = email;

				}
				cursorEmail.close();
			}
		}
		cursor.close();
		return email;
	}
	/**
	 * Returns the _ID of the first contact with this display name, or 0 if none matches; it also
	 * sets the static cr read by loadContactPhoto.
	 */
	private long getId(String displayName) {
		cr = getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] { displayName }, null);
		String contactId = "";
		if (cursor.moveToFirst()) {
			contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		}
		else{
			cursor.close();
			return 0;
		}
		cursor.close();
		return Long.parseLong(contactId);
	}
	/**
	 * Builds a send intent typed message/rfc822 so the chooser offers email apps. The chosen
	 * addresses of every selected contact are joined with commas into one string, e.g. "a@x,b@x,",
	 * and placed as the single BCC entry; the body is the newshare text followed by the link.
	 */
	private void sendMailMultiple(String correoSeleccionado,String link,String tipo, String name){

		Intent i = new Intent(Intent.ACTION_SEND);

		i.setType("message/rfc822");
		String mails = "";
		String mktc = getResources().getString(R.string.mktc);
		int x =0;
		for (Contact type : JalvetixConfig.getInstance().getContactos()) {//una para cada elemento de la coleccion
			if (type.isSeleccionado()) {	
				mails += type.getMailSeleccionado()+",";
			}
			x++;
		}

		String registrate = getResources().getString(R.string.shareMail_registrateen);
		String[] bcc = { mails};
		i.putExtra(Intent.EXTRA_BCC, bcc);
		String emailSubject = getResources().getString(R.string.shareMail_subject);

		i.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		String consigue = getResources().getString(R.string.share_consigue);

		String emailcontent = getString(R.string.newshare)+"\n"+link;
		i.putExtra( android.content.Intent.EXTRA_TEXT,   Html.fromHtml(emailcontent)  );

		// Request code 2 brings the result back through onActivityResult.
		startActivityForResult(Intent.createChooser(i, "Choice App to send email:"), 2);
		torno = true;
	}

	@Override
	public void onComplete(Bundle values) {
		try{

			if(values.getString("post_id").equals("") == false){
				showAlert();
			}

		}catch(Exception eio){
			LogGrp.printStackTrace(eio);
		}
	}

	/**
	 * Confirms a successful share; pressing OK closes the screen.
	 */
	private void showAlert() {
		AlertDialog	alertDialog = new AlertDialog.Builder(SeleccionaunamigoActivity.this).create();

		// Setting Dialog Title
		alertDialog.setTitle("Jalvetix");

		// Setting Dialog Message
		alertDialog.setMessage(getResources().getString(R.string.shareFB_succes));

		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertDialog.show();
	}
	/**
	 * Downloads /me/friends from the Graph API with the token and parses the body as JSON. If the
	 * request fails, is stays null, reading fails and result stays "", parsing "" fails, and null
	 * reaches onPostExecute, which then does nothing.
	 */
	public class GetFriendListTask extends AsyncTask<String, Void, JSONObject> {

		String token = "";
		@Override
		protected void onPreExecute() {

		}


		@Override
		protected JSONObject doInBackground(String... params) {
			token = params[0];

			InputStream is = null;
			String result = "";
			JSONObject json = null;

			//http get
			try{
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet("https://graph.facebook.com/me/friends?access_token="+token);
				LogGrp.e("crida a graph api https://graph.facebook.com/me/friends");
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}catch(Exception e){
				LogGrp.printStackTrace(e);

			}

			//convert response to string

			try{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);

				StringBuilder sb = new StringBuilder();

				String line = null;

				while ((line = reader.readLine()) != null) 

				{

					// readLine strips line endings, so each one is added back as a newline.
					sb.append(line + "\n");

				}

				is.close();

				result=sb.toString();
				LogGrp.e("RESULT"+result);
			}catch(Exception e){
				LogGrp.printStackTrace(e);

			}
			try{
				json = new JSONObject(result);

			}
			catch(JSONException e){
				Log.e("ERROR", "Error parsing data "+e.toString());
			}


			return json;

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				return;
			}

			try {

				// Runs on the main thread, so parseFriends can start the next AsyncTask from here.
				parseFriends(result);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}      

	}
	
	/**
	 * Errors, dialog failures and cancels from the old Facebook dialog listener are ignored.
	 */
	@Override
	public void onFacebookError(FacebookError e) {
		
	}
	@Override
	public void onError(DialogError e) {
		
	}
	@Override
	public void onCancel() {
		
	}

	/**
	 * Reads the address book in the background, then binds it to the list and handles taps: a tap
	 * reloads that contact's emails, selects it directly when there is exactly one, and otherwise
	 * shows the hidden menu listing its emails.
	 */
	public class CargafotosyContactos extends AsyncTask<Void, Void, String>
	{
		ProgressDialog progress = new ProgressDialog(SeleccionaunamigoActivity.this);

		@Override
		protected void onPreExecute() {
			progress.setMessage("");
			progress.show();

		}

		@Override
		protected String doInBackground(Void... params) {
			readContacts();

			return null;

		}


		@Override
		protected void onPostExecute(String result) {

			if (!isFinishing()) {
				progress.dismiss();
			}
			progress = null;
			ListView l = (ListView) findViewById(R.id.listacontactos);
			l.setVerticalFadingEdgeEnabled(false);

			JalvetixConfig.getInstance().setContactosseleccionados(contactos);
			// temporal and contactosseleccionados start as the same list; a search later points
			// contactosseleccionados at the filtered list while temporal keeps the full one.
			JalvetixConfig.getInstance().setTemporal(JalvetixConfig.getInstance().getContactosseleccionados());

			conAdapter = new ContactosAdapter(SeleccionaunamigoActivity.this, contactos);
			conAdapter.tipo = "agenda";
			l.setAdapter(conAdapter);

			l.setFastScrollEnabled(true);
			conAdapter.notifyDataSetChanged();

			l.setClickable(true);
			l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) 
				{
					cAdapter = new CorreoAdapter(SeleccionaunamigoActivity.this);

					ListView lista = (ListView) findViewById(R.id.listacorreos);
					lista.setVerticalFadingEdgeEnabled(false);
					lista.setAdapter(cAdapter);
					// getEmail appends to correos, so a fresh list keeps the previous contact's
					// emails out.
					correos = new ArrayList<Correo>();
					try {
						getEmail(JalvetixConfig.getInstance().getContactosseleccionados().get(position).getName());
					} catch (Exception eio) {
						LogGrp.printStackTrace(eio);

					}

					nameSeleccionado = JalvetixConfig.getInstance().getContactosseleccionados().get(position).getName();
					contactoSeleccionado = JalvetixConfig.getInstance().getContactosseleccionados().get(position); 
					cAdapter.arrayCorreos = correos;
					cAdapter.notifyDataSetChanged();


					final RelativeLayout menuOculto = (RelativeLayout) findViewById(R.id.menuocultlayout);


					// Exactly one email selects the contact without asking.
					if (correos.size()==1) {
						correoSeleccionado = correos.get(0).getCorreo();
						contactoSeleccionado.setMailSeleccionado(correoSeleccionado);

						addPositionSeleccionado(contactoSeleccionado);

						conAdapter.contacts = JalvetixConfig.getInstance().getContactosseleccionados();
						conAdapter.notifyDataSetChanged();
						try{

							// The listener reads correoSeleccionado, link and name when pressed,
							// not when set, so it sends the latest values.
							siguiente.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendMailMultiple(correoSeleccionado, link, "agenda", name);
								}
							});
						}catch(Exception ei){
							LogGrp.printStackTrace(ei);
						}
					}else{
						// Zero or several emails land here: an already chosen contact is removed,
						// and otherwise the menu opens with its email list.
						if (contains(JalvetixConfig.getInstance().getContactos(),contactoSeleccionado)){


							JalvetixConfig.getInstance().getContactos().remove(contactoSeleccionado);
							conAdapter.notifyDataSetChanged();

						}else{
							menuOculto.setVisibility(View.VISIBLE);
						}
					}


					lista.setClickable(true);
					lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long rowId) {
							// position indexes correos, the same list given to cAdapter, so it
							// names the email in the tapped row.
							correoSeleccionado = correos.get(position).getCorreo();
							menuOculto.setVisibility(View.GONE);
							contactoSeleccionado.setMailSeleccionado(correoSeleccionado);

							addPositionSeleccionado(contactoSeleccionado);
							conAdapter.contacts = JalvetixConfig.getInstance().getContactosseleccionados();
							conAdapter.notifyDataSetChanged();
							try{

								siguiente.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										sendMailMultiple(correoSeleccionado, link, "agenda", name);
									}
								});
							}catch(Exception ei){
								LogGrp.printStackTrace(ei);
							}
						}
					});

				}
			});
		}
	}


	/**
	 * eMMa is told of start and stop in step with the activity lifecycle.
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
