/*
 * Shows the details of one purchased coupon passed in the launching intent and lets the user
 * redeem, share, print or mail it. onCreate binds every view, joins the coupon's location
 * addresses, wires the share panel and then calls setValues, which fills all views from the coupon
 * field c. A background task then fetches the coupon's deal, copies a few deal fields into c and
 * calls setValues again, as does a successful redemption result. The two AsyncTask subclasses
 * share the activity's coupon and the rootPdf folder, and their results reach the UI only through
 * onPostExecute.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.emma.android.eMMa;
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
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Coupon;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.Loc;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;

/**
 * Activity for one coupon; it also implements the old Facebook dialog listener, whose four
 * callbacks are left empty.
 */
public class DetalleCupon extends Activity implements Facebook.DialogListener{
	/**
	 * The coupon being shown; set once in onCreate and changed in place by parseCuponAdress, the
	 * deal task and onActivityResult, so every later setValues call sees those edits.
	 */
	Coupon c;
	ImageView imatgecupon;
	RobotoTextView nomvale;
	RobotoTextView estadovalue;
	RobotoTextView validezvalue;
	RobotoTextView tipoofertavalue;
	RobotoTextView direccionvalue;
	RobotoTextView numeroordenvalue;
	RobotoTextView numerovalevalue;
	RobotoTextView titleparentcupon;
	RobotoTextView titlechildcupon;
	RobotoTextView vailideztitle;
	RelativeLayout direccionLayout;
	RobotoButton validarButton;
	ImageButton back;
	RelativeLayout cupondetallebottom;	
	ImageButton share;
	DateFormat df;
	RobotoButton condiciones;
	RobotoButton informacion;	
	LinearLayout correoLayout;
	LinearLayout facebookLayout;
	LinearLayout twitterLayout;
	LinearLayout imprimirLayout;
	LinearLayout enviarCorreoLayout;
	LinearLayout shareLayout;
	LinearLayout verMapaLayout;
	Animation animin;
	Animation animout;
	LinearLayout idpoolayout;
	RobotoTextView idpooltitle;
	RobotoTextView idpoolvalue;
	LinearLayout linklayout;
	RobotoTextView linktitle;
	RobotoTextView linkvalue;
	LinearLayout layoutvalidez;
	/**
	 * Folder chosen by externalStorage during a download; onPostExecute reads it again to rebuild
	 * the PDF path.
	 */
	File rootPdf;
	String PATH = "";
	/**
	 * Mode strings passed as the second DownloadFile parameter to pick between mailing and
	 * printing the PDF.
	 */
	private static final String SEND_PDF = "send_pdf";
	private static final String PRINT_PDF = "print_pdf";
	
	
	/**
	 * The coupon extra is required: getExtras() and the cast run before any check, so a launch
	 * without it fails here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detallecupon);
		JalvetixConfig.getInstance().fullScreen(this);
		
		back=(ImageButton) findViewById(R.id.back_navbar_cupon);
		c = (Coupon) getIntent().getExtras().get("cupon");
		df = new SimpleDateFormat("dd/MM/yyyy");
    	
		nomvale = (RobotoTextView) findViewById(R.id.nombrevalue);
    	imatgecupon = (ImageView) findViewById(R.id.imatgecupon);
    	estadovalue = (RobotoTextView) findViewById(R.id.estadovalue);
    	validezvalue = (RobotoTextView) findViewById(R.id.validezvalue);
    	numerovalevalue = (RobotoTextView) findViewById(R.id.numerovalevalue);
    	cupondetallebottom = (RelativeLayout) findViewById(R.id.cupondetallebottom);
    	idpoolayout = (LinearLayout) findViewById(R.id.idpoollayout);
    	linklayout = (LinearLayout) findViewById(R.id.linklayout);
    	idpooltitle = (RobotoTextView) findViewById(R.id.idpooltitle);
    	layoutvalidez = (LinearLayout) findViewById(R.id.layoutvalidez);
    	idpoolvalue = (RobotoTextView) findViewById(R.id.idpoolvalue);
    	linktitle = (RobotoTextView) findViewById(R.id.linktitle);
    	linkvalue = (RobotoTextView) findViewById(R.id.linkvalue);
    	vailideztitle = (RobotoTextView) findViewById(R.id.vailideztitle);
    	numeroordenvalue = (RobotoTextView) findViewById(R.id.numeroordenvalue);
    	titleparentcupon = (RobotoTextView) findViewById(R.id.titleparentcupon);
    	titlechildcupon = (RobotoTextView) findViewById(R.id.titlechildcupon); 
    	share = (ImageButton) findViewById(R.id.buttoncompartirdeal); 
    	tipoofertavalue = (RobotoTextView) findViewById(R.id.tipoofertavalue);
    	direccionvalue = (RobotoTextView) findViewById(R.id.direccionvalue);
    	direccionLayout = (RelativeLayout) findViewById(R.id.direccionlayout);
    	
    	condiciones = (RobotoButton) findViewById(R.id.condiciones);
    	informacion = (RobotoButton) findViewById(R.id.informacion);    	
    	validarButton = (RobotoButton) findViewById(R.id.validarbutton);
    	animin=AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
    	animout=AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
    	
    	correoLayout = (LinearLayout) findViewById(R.id.correolayout);
    	facebookLayout = (LinearLayout) findViewById(R.id.facebooklayout);
    	// The Facebook share entry appears only when the app config enables Facebook.
    	if (JalvetixConfig.getInstance().isTincfacebook()) facebookLayout.setVisibility(View.VISIBLE);
    	else facebookLayout.setVisibility(View.GONE);	
    	twitterLayout = (LinearLayout) findViewById(R.id.twitterlayout);	
    	enviarCorreoLayout = (LinearLayout) findViewById(R.id.enviarmaillayout);	
    	imprimirLayout = (LinearLayout) findViewById(R.id.imprimirlayout);	
    	shareLayout = (LinearLayout) findViewById(R.id.shareLayout);	

    	// Must run before setValues, which shows c.getAddress() as the address text.
    	parseCuponAdress();
    	      	
    	// Alpha 204 of 255 leaves the bottom bar about 80% opaque.
    	cupondetallebottom.getBackground().setAlpha(204);

    	back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				tiraenrere();
			}
		});
    	
    	configuraCompartir();
    	
    	configuraIdPool();
    	
    	// ---- Facebook
		Session.StatusCallback callback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {}
		};
		uiHelper = new UiLifecycleHelper(this, callback);
		// The helper has to be created here so onActivityResult can hand Facebook share-dialog
		// results to it.
		uiHelper.onCreate(savedInstanceState);
		
		// Fills the views at once from the intent's coupon; the task below refreshes them when the
		// deal data arrives.
		setValues();
		new getCouponDealInfo().execute(c);
		
	}
	
	/**
	 * Shows the pool code row and the instructions row together, only when the pool id is
	 * non-null, not the text "null" (any case) and not empty; otherwise both rows are hidden.
	 */
	private void configuraIdPool(){
		if(c.getIdPool()!=null && c.getIdPool()!="" && !c.getIdPool().equalsIgnoreCase("null") && c.getIdPool().length()>0){
			idpoolayout.setVisibility(View.VISIBLE);
			idpooltitle.setText(this.getResources().getString(R.string.detallecupon_codigo));
			idpoolvalue.setText(c.getIdPool());
			
			
			linklayout.setVisibility(View.VISIBLE);
			linktitle.setText(this.getResources().getString(R.string.detallecupon_web));
			// The instructions are rendered as HTML and underlined so they read as a link.
			linkvalue.setText(Html.fromHtml(c.getInstructionsIdPool()));
			linkvalue.setPaintFlags(linkvalue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			linkvalue.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (c.getInstructionsIdPool().startsWith("http://")||c.getInstructionsIdPool().startsWith("https://")){
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getInstructionsIdPool()));
						startActivity(browserIntent);
					}
				}
			});
		}
		else {
			idpoolayout.setVisibility(View.GONE);
			linklayout.setVisibility(View.GONE);
		}
	}
	
	
	
	/**
	 * The share button toggles the share panel: a visible panel slides up and hides, a hidden one
	 * slides down and shows, and the button icon swaps to match.
	 */
	public void configuraCompartir(){
		final ImageButton compartir = (ImageButton) findViewById(R.id.buttoncompartirdeal);	
    	compartir.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LinearLayout layoutparacompartir= (LinearLayout) findViewById(R.id.shareLayout);
				if(layoutparacompartir.getVisibility()==View.VISIBLE){
					layoutparacompartir.setAnimation(animout);
					animout.start();
					compartir.setImageResource(R.drawable.icocompartirazul);
					layoutparacompartir.setVisibility(View.GONE);
				}
				else{
					layoutparacompartir.setAnimation(animin);
					animin.start();
					compartir.setImageResource(R.drawable.icocompartirblanco);
		        	layoutparacompartir.setVisibility(View.VISIBLE);
				}
			}
		});
    	
    	
    	
    	correoLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				comparteMail();
			}
		});
    	
    	facebookLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goToFacebook();
			}
		});
    	
    	twitterLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				comparteTwitter();
			}
		});
    	
    	
    	
    	imprimirLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				imprimirPdf(PRINT_PDF);
			}
		});
    	
    	enviarCorreoLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				imprimirPdf(SEND_PDF);
			}
		});   	
    	
    	
	} 
	
	/**
	 * With no PDF URL an alert explains there is none; otherwise DownloadFile fetches the PDF and
	 * then prints or mails it according to send_print.
	 */
	public void imprimirPdf(String send_print){
		if (c.getUrlPdf() == null){
			
			 final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			 alertDialog.setTitle("Ofertix");
			 alertDialog.setMessage(getResources().getString(R.string.detallecupon_nopdf));
			 alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    alertDialog.cancel();
			    }
			 });
			 alertDialog.show();
			
		}
		else {
			DownloadFile downloadFile = new DownloadFile();
			downloadFile.execute(c.getUrlPdf(), send_print);
		}
	}
	
	
	private boolean isAppInstalled(String packageName) {
	    PackageManager pm = getPackageManager();
	    boolean installed = false;
	    try {
	       // getPackageInfo throws NameNotFoundException when the package is absent, which is how
	       // the false case is detected.
	       pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
	
	/**
	 * Shares "title - product URL" as plain text through the app whose package is checked; if it
	 * is absent, the store page for it opens instead.
	 */
	public void comparteTwitter(){
		
		if (isAppInstalled("com.twitter.android")){
		
		
			String tweet = c.getTitle()+" - "+c.getProductUrl() ;
		
			try { 
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
				
				shareIntent.setType("text/plain");
	         
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, tweet);
				
				List<ResolveInfo> matches = getPackageManager().queryIntentActivities(shareIntent, 0);
				ResolveInfo best = null;
				for (final ResolveInfo info : matches){
					if (info.activityInfo.packageName.contains("whatsapp")){
						LogGrp.e("package - " + info.activityInfo.packageName + " - " + info.activityInfo.name);
					}
					// The loop never breaks, so the last matching activity wins; with no match the
					// intent stays implicit and the system decides which app handles it.
					if (info.activityInfo.packageName.endsWith("twitter") || info.activityInfo.name.toLowerCase().contains("twitter")) best = info;
				}
				if (best != null) shareIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
				this.startActivity(shareIntent);
				JalvetixConfig.getInstance().trackEvent(this, "Compartir oferta", null);
			} catch(Exception e) {
			}
		} else { 
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse("market://details?id=com.twitter.android"));
	        startActivity(intent);
	    }
	}
	
	
	// Facebook
	public UiLifecycleHelper uiHelper;
	/**
	 * Opens or restores a Facebook session, allowing the login UI; once it is open it requests the
	 * current user and, when one comes back, presents a share dialog with the coupon image and
	 * product link.
	 */
	public void goToFacebook(){
		
		
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			
			// callback when session changes state
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {

					// make request to the /me API
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

						// callback after Graph API response with user object
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								
								
				    	    	FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(DetalleCupon.this)
				 	    	    .setPicture(c.getImageUrl()) 
				 	    	    .setLink(c.getProductUrl())
				 	    	    .build();
				 	    	   
				 	    	   // The pending call is tracked by uiHelper so the dialog's result
				 	    	   // can be delivered through onActivityResult.
				 	    	   try { uiHelper.trackPendingDialogCall(shareDialog.present()); }
				 	    	   catch (Exception eio) {
				 	    		LogGrp.printStackTrace(eio);
				 	    	   }
						        
							}
						}					
					});
				}
			}
		});
	}
	@Override
	public void onComplete(Bundle values) {}
	@Override
	public void onFacebookError(FacebookError e) {}
	@Override
	public void onError(DialogError e) {}
	@Override
	public void onCancel() {}
	
	/**
	 * The message/rfc822 type limits the chooser to mail apps; the body is HTML turned into styled
	 * text with a link titled by the coupon title.
	 */
	public void comparteMail(){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_mailsubject)); // Asunto	
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<html><body><p>"+getResources().getString(R.string.share_mailbody)+"</p><p><a href='" +c.getProductUrl() + "'>" +c.getTitle() + "</a></p></body></html>")); 
		startActivity(Intent.createChooser(emailIntent,getResources().getString(R.string.thanks_share)));

	}
	
	/**
	 * Rebuilds every view from c and runs each time the coupon changes; click listeners are
	 * attached again on each call, and rows hidden by an earlier call stay hidden because no
	 * branch makes them visible again.
	 */
	public void setValues(){

		GrpImageLoader.loadUrlOnImageView(imatgecupon, c.getImageUrl(), R.drawable.placeholdergroupaliagris,this);
		
        if (JalvetixConfig.getInstance().getUser()!=null) nomvale.setText(JalvetixConfig.getInstance().getUser().getName() + " " + JalvetixConfig.getInstance().getUser().getLastName());
        else finish();
        // A failure formatting either date (for example a null date) skips both validity texts,
        // leaving what was there.
        try{
        	String startDate = df.format(c.getStartDate());
        	String endDate = df.format(c.getEndDate());

        	// A coupon with a shipping price is shown as a delivery deadline using only the end
        	// date; others show a from/to range in dd/MM/yyyy.
        	if (c.getShippingPrice()!=null){
        		vailideztitle.setText("Entrega:");
        		validezvalue.setText("Antes del "+endDate);
        	}
    		else {
    			vailideztitle.setText("Validez:");
    			validezvalue.setText(this.getResources().getString(R.string.detallecupon_desde)+" "+startDate+" "+ this.getResources().getString(R.string.detallecupon_hasta)+" " + endDate);
    		}
        
        	
        } catch (Exception e1) {}
        numeroordenvalue.setText(c.getOrderId());
        numerovalevalue.setText(c.getCouponCode());
        try{        	        	
        	// Capitalises the first letter of the buy type, e.g. "online" becomes "Online"; a null
        	// or empty type throws and the old text is kept.
        	tipoofertavalue.setText(c.getBuyType().substring(0, 1).toUpperCase() + c.getBuyType().substring(1));        	
        }
        catch(Exception e1){}
        titleparentcupon.setText(c.getParentShortTitle());
        titlechildcupon.setText(c.getTitle());
        // The child title is shown only for multi-product coupons; the parent title always is.
        if (!c.isIsmultiproduct()) titlechildcupon.setVisibility(View.GONE);
        
		direccionvalue.setText(c.getAddress());
		// The map icon and the tap to open the large map need at least one location and a
		// localizable flag of "true" or "1", in any case; otherwise the address row is hidden.
		if (c.getCuponLocations()!=null && c.getCuponLocations().size() > 0 &&
			c.getLocalizable() != null && (c.getLocalizable().equalsIgnoreCase("true") || c.getLocalizable().equalsIgnoreCase("1"))) {
			ImageView map=(ImageView)findViewById(R.id.coupon_direccionicon);
			map.setVisibility(View.VISIBLE);
			direccionLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetalleCupon.this, BigMapaActivity.class);
					intent.putExtra("cupon", c);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
				}
			});
		} else {
			direccionLayout.setVisibility(View.GONE);
		}
		
        // Gift coupons always show the gift status and recipient email; states "1" and "4" grey
        // out and disable the redeem button, any other state keeps it active.
        if( c.isGift() ){
				if(c.getCouponState().equalsIgnoreCase("1")||c.getCouponState().equalsIgnoreCase("4")){
					validarButton.setBackgroundColor(getResources().getColor(R.color.jalvetix_gray));
					validarButton.setText(getResources().getString(R.string.detallecupon_validarbuttonutilizado));
					// TODO mirar si el boton se puede des habilitar más fácilmente
					validarButton.setClickable(false);
					estadovalue.setText(getResources().getString(R.string.detallecupon_cuponregalado));
					nomvale.setText(c.getCouponForEmail());
					estadovalue.setTextColor(Color.BLACK);
				} else {
					validarButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(DetalleCupon.this, CouponRedemptionActivity.class);
							intent.putExtra("cupon", c);
							// Request code 0; onActivityResult reacts to any RESULT_OK by marking
							// the coupon used.
							startActivityForResult(intent, 0);
							overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
						}
					});
					estadovalue.setText(getResources().getString(R.string.detallecupon_cuponregalado));
					nomvale.setText(c.getCouponForEmail());
					estadovalue.setTextColor(Color.BLACK);
				}
		}
		else if(c.getCouponState().equalsIgnoreCase("1")||c.getCouponState().equalsIgnoreCase("4")){
			validarButton.setBackgroundColor(getResources().getColor(R.color.jalvetix_gray));
			validarButton.setText(getResources().getString(R.string.detallecupon_validarbuttonutilizado));
			// TODO mirar si el boton se puede des habilitar más fácilmente
			validarButton.setClickable(false);
			estadovalue.setText(getResources().getString(R.string.detallecupon_utilizado));
			estadovalue.setTextColor(getResources().getColor(R.color.couponredemption_red));
		} else if (c.getCouponState().equalsIgnoreCase("0") && JalvetixConfig.getInstance().isCaducated(c.getEndDate())){
			validarButton.setBackgroundColor(getResources().getColor(R.color.jalvetix_gray));
			validarButton.setText(getResources().getString(R.string.detallecupon_validarbuttoncaducado));
			// TODO mirar si el boton se puede des habilitar más fácilmente
			validarButton.setClickable(false);
			estadovalue.setText(getResources().getString(R.string.detallecupon_caducado));
			estadovalue.setTextColor(getResources().getColor(R.color.couponredemption_red));
		} else {
			validarButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetalleCupon.this, CouponRedemptionActivity.class);
					intent.putExtra("cupon", c);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				}
			});
			estadovalue.setText(getResources().getString(R.string.detallecupon_disponible));
			estadovalue.setTextColor(getResources().getColor(R.color.jalvetix_green));
		}
        
        condiciones.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetalleCupon.this, CondicionesActivity.class);
				intent.putExtra("text", c.getCondiciones());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
			}
		});     
        
        informacion.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetalleCupon.this, CondicionesActivity.class);
				// Opens the same screen as the conditions button but sends the featured text with
				// the literal "info999" prefix under the same "text" key.
				intent.putExtra("text", "info999" + c.getFeatured());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
			}
		});     
        
        LogGrp.d("muestro boton validar? " + c.getAllowRedemption());
        // An allowRedemption of "false" (any case) hides the whole bottom bar holding the redeem
        // button; null keeps it.
        if (c.getAllowRedemption() != null && c.getAllowRedemption().equalsIgnoreCase("false")){
        	cupondetallebottom.setVisibility(View.GONE);
        }
        LogGrp.d("muestro fechas? " + c.getShowCuponDates());
        // A showCuponDates of "false" hides the validity row; null keeps it.
        if (c.getShowCuponDates() != null && c.getShowCuponDates().equalsIgnoreCase("false")){
        	layoutvalidez.setVisibility(View.GONE);
        }
	}	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			c.setCouponState("1");
			try {
				setValues();
			} catch (Exception eio) {
	    		LogGrp.printStackTrace(eio);
	    	}
		}
		
		//Facebook
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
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
    
    /**
     * Both the toolbar back button and the system back key close the screen through this method,
     * so they share the slide-out animation.
     */
    public void tiraenrere(){
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	
	@Override
	public void onBackPressed() {
		tiraenrere();
	}   	
	
	/**
	 * Replaces c's address with all location addresses joined by "; ", e.g. locations "A" and "B"
	 * give "A; B"; with no locations the address is left untouched.
	 */
	private void parseCuponAdress() {
		if(c.getCuponLocations()!=null && c.getCuponLocations().size()>0){
			c.setAddress("");
			for(int i =0; i < c.getCuponLocations().size();i++){
				Loc l = c.getCuponLocations().get(i);
				if(i < c.getCuponLocations().size()-1) c.setAddress(c.getAddress()+l.getAddress() + "; ");
				else c.setAddress(c.getAddress()+l.getAddress());	
				
			}
		}		
	}
	
	
	/**
	 * Falls back to the app's internal files folder when the external storage root does not exist.
	 */
	public File externalStorage() {
		File rta = Environment.getExternalStorageDirectory();    		
		if(!rta.exists()) rta = getFilesDir();
		return rta;
	}
	/**
	 * Downloads the PDF at params[0] into rootPdf with a horizontal progress dialog, then prints
	 * or shares it according to params[1]; the result is the file path, or null when any step
	 * fails.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String>{

		ProgressDialog mProgressDialog;
		String send_print = "";
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(DetalleCupon.this);
			mProgressDialog.setMessage(DetalleCupon.this.getString(R.string.detallecupon_descargandopdf));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Stored in a field because onPostExecute needs the mode and only receives the path.
			send_print = params[1];
			
			try{
				
				rootPdf = externalStorage();
				
				URL u = new URL(params[0]);
				
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();

				int lenghtOfFile = conn.getContentLength();

				// The file name depends only on the coupon code, so a second download of the same
				// coupon reuses the same file.
				File outputFile = new File(rootPdf, "vale_" + c.getCouponCode()+".pdf");
				outputFile.createNewFile();
				FileOutputStream f = new FileOutputStream(outputFile);

				InputStream in = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int len1 = 0;
				long total = 0;

				while ((len1 = in.read(buffer)) != -1) {
				    total += len1; //total = total + len1
				    // Percent done from bytes read: with a 2048-byte length, the first 1024-byte
				    // read reports 1024 * 100 / 2048 = 50.
				    publishProgress(new Integer((int) (total * 100 / lenghtOfFile)));
				    
				    f.write(buffer, 0, len1);
				}
				f.close();
				return outputFile.getAbsolutePath();
				
			}catch (Exception e){
				LogGrp.printStackTrace(e);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mProgressDialog.setProgress(values[0]);
		}
		@Override
		protected void onPostExecute(String result) {
		
			super.onPostExecute(result);
			// The dialog is dismissed before the result check so it also closes after a failed
			// download.
			mProgressDialog.dismiss();
			mProgressDialog = null;
			// A null result is a failed download: nothing is printed or sent.
			if (result == null) {
				JalvetixConfig.getInstance().showError(DetalleCupon.this, getString(R.string.error_networkerror));
				return;
			}
			
			Uri uri = null;
			try{
				// Rebuilds the same path that doDInBackground wrote, from rootPdf and the coupon
				// code, and turns it into a file URI for the intents below.
				PATH = rootPdf.getAbsolutePath() + "/vale_"+ c.getCouponCode()+".pdf";
				LogGrp.w("FILE PATH - "+ PATH);
				File f = new File(PATH);
				LogGrp.w("FILE PATH - "+ f.getAbsolutePath() + " - EXISTS - " + f.exists());
				if(!f.exists()) f.mkdirs();
				uri = Uri.fromFile(f);
			
			} catch (Exception eio){
				LogGrp.printStackTrace(eio);
			}
						
			// Print mode hands the PDF URI to the print activity with the coupon title; send mode
			// opens a chooser with a subject, the product URL as text and the PDF attached.
			if (send_print.equalsIgnoreCase(PRINT_PDF)){
				Intent printIntent = new Intent(DetalleCupon.this, PrintDialogActivity.class);
				printIntent.setDataAndType(uri, "application/pdf");
				printIntent.putExtra("title", c.getTitle());
				startActivity(printIntent);
				 	
			} else if (send_print.equalsIgnoreCase(SEND_PDF)){
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.detallecupon_pdfsubject)); 
				i.putExtra(android.content.Intent.EXTRA_TEXT, c.getProductUrl());
				i.putExtra(Intent.EXTRA_STREAM, uri);
				
				i.setType("text/plain");
				startActivity(Intent.createChooser(i, "Send mail"));
			}
			
		}
	}
	
	/**
	 * eMMa start and stop calls follow the activity's own onStart and onStop so each visible
	 * period is reported.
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
	
	/**
	 * Fetches the coupon's deal in the background; each failure type sets a short error text and
	 * yields null.
	 */
	private class getCouponDealInfo extends AsyncTask<Coupon, Void, Object> {
		MyProgressDialog dialog;	
		String error="";
		
		protected void onPreExecute() {
			dialog = new MyProgressDialog(DetalleCupon.this);
			dialog.show(DetalleCupon.this, "", "");
		}
		@Override
		protected Object doInBackground(Coupon... params) {
			try {				
				return WSManager.getInstance().getDealInfo(params[0], DetalleCupon.this);				
			} catch (NetworkException e) {
				error="network_error";
			}catch (GrpApiException e) {
				error=e.getMessage();
			} catch (JSONException e) {
				error="json_error";
			}
			return null;
		}	
		protected void onPostExecute(Object res) {
			dialog.amaga();
			// On success the buy type, parent title and main category are copied from the deal
			// into c before the views are refilled.
			if(res!=null){
				Deal d = (Deal) res;
				c.setBuyType(d.getTipo());
				if(d.getParent()!=null){
					c.setParentShortTitle(d.getParent().getTitle());
				}
				c.setMainCategory(d.getMainCategory());
				try{
					setValues();
				}catch (Exception e){
					LogGrp.printStackTrace(e);
				}
			} else {
				// Without a deal the views are still refilled from the unchanged coupon.
				try{
					setValues();
				}catch (Exception e){
					e.printStackTrace();
				}
				//TODO notificar
			}
		}
	}
	
}
