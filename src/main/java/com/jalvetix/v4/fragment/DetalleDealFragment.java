/*
 * Shows one deal's detail page inside the deal activity's pager and fetches the deal's full data
 * when it is not yet loaded. onCreateView inflates one of two layouts: a list of child products,
 * or a detail layout with collapsible sections, share buttons, validity dates, rating and option
 * pickers, filled from the current Deal. The getDealInfo task loads the full deal in the
 * background. It copies over the fields the fetched copy lacks from the deal already held, then
 * redraws the page. The fragment reads and writes state on the hosting DetalleDealActivity, such
 * as its current deal, map objects, buy layout and option views, so ctx must be that activity.
 */
package com.jalvetix.v4.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.appsflyer.AppsFlyerLib;
import com.bzutils.LogBZ;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.maps.SupportMapFragment;
import com.jalvetix.jalvetix.DetalleDealActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.adapters.MultiProductoAdapter;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.DefinitionMultiOption;
import com.jalvetix.v4.model.MultiOption;
import com.jalvetix.v4.utils.DealsList;
import com.jalvetix.v4.utils.GalleryImage;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RatingLayout;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.utils.TimeCalculator;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Keeps its deal and pager position both in fields and in the arguments bundle, so a page the
 * system rebuilds with the empty constructor can restore both in onCreateView.
 */
public class DetalleDealFragment extends Fragment {

	/**
	 * selectornaranja is the header that opens and closes the options panel once configuraOptions
	 * has made it visible and set its listener.
	 */
	public RelativeLayout selectornaranja, selectorverde;

	ImageView imageviewdestacados;

	ScrollView scrollview;

	public RelativeLayout destacadosheaderlayout, mapaheaderlayout,
			condicionesheaderlayout;

	WebView destacadoscontent, condicionescontent;

	LinearLayout contentlayout, twitterlayout, dinamiccontentlayout,facebooklayout;

	public RelativeLayout contentlayoutmapa;
	LinearLayout recumeoptionslayout, dinamiccontentlayoutoptions,
			correolayout, whatsapplayout;

	RobotoTextView valueAddress,titledescription;

	ImageView imageveiwmapa;

	RelativeLayout footer;

	/**
	 * Holds the last HTML page built for a WebView; each section overwrites it just before its own
	 * loadData call, so after configurarVista it holds only the most recent one.
	 */
	public String css = "";

	ImageView imageviewcondiciones;

	/**
	 * The Activity this fragment's page belongs to, which getDealActivity() casts.
	 */
	private Activity ctx;

	private WebViewClient client;

	private UiLifecycleHelper uiHelper;

	/**
	 * Root of the inflated layout, either the multiproduct list or the detail page; every view
	 * lookup goes through it, so it must be set before configurarVista or configuraChilds run.
	 */
	View mainView;

	/**
	 * Saved in onCreateView; configuraOptions and actualitzaResum inflate their rows with it, so
	 * they depend on onCreateView having run first.
	 */
	LayoutInflater inflater;

	/**
	 * Option groups drawn by configuraOptions, taken from the activity's testMO; the click
	 * handlers change their selected and visible flags in place and then redraw from them.
	 */
	ArrayList<MultiOption> options;

	RobotoTextView valido1;
	RobotoTextView valido2;
	RobotoTextView valido3;
	RobotoTextView valido4;
	/**
	 * When not null, its day and month replace the end date in every variant of the validity line.
	 */
	Date currentParentDate;
	
	// PRENDE DECIMALS BIEN
	DecimalFormat decimalFormat = new DecimalFormat("###.##");

	/**
	 * At construction time the fragment is not attached, so getActivity() yields no Activity here.
	 * A fragment the system rebuilds this way takes its activity, deal and page in onCreateView.
	 */
	public DetalleDealFragment() {
		try {
	
				if (ctx == null) {
					ctx = getActivity();
				}
		
		} catch (Exception e) {
		
			LogGrp.e("error recuperando context en constructor vacio");
		}
	}

	LinearLayout masinfoheaderlayout;
	/**
	 * selectorarrow2 points up while the options panel is open and down while it is closed.
	 */
	ImageView selectorarrow, selectorarrow2;

	ViewGroup container;

	/**
	 * Turns every character from 160 up into a numeric character reference so the markup survives
	 * loadData with its declared ISO-8859-15 charset. For example "café" becomes "caf&#233;" and
	 * "ñ" becomes "&#241;". Characters below 160, including 128-159, are copied unchanged.
	 */
	public static String stringToHTMLString(String string) {
		StringBuffer sb = new StringBuffer(string.length());
		int len = string.length();
		for (int i = 0; i < len; i++) {
			char c = string.charAt(i);
			// Masks the char to an unsigned value from 0 to 65535; a character outside the basic
			// plane is written as two references, one for each half of its surrogate pair.
			int ci = 0xffff & c;
			if (ci < 160)
				// characters below 160 are kept as they are
				sb.append(c);
			else {
				// the rest become numeric character references
				sb.append("&#");
				sb.append(new Integer(ci).toString());
				sb.append(';');
			}
		}
		return sb.toString();
	}

	/**
	 * List of child products, looked up only in onCreateView for multiproduct deals;
	 * configuraChilds sets its adapter and item click handler.
	 */
	ListView llista;

	/**
	 * Stores the activity, deal and pager position directly and also in the arguments bundle under
	 * "deal" and "position", which onCreateView reads back when the fields are empty after a
	 * rebuild.
	 */
	public DetalleDealFragment(Activity context, Deal deal, int position) {

		this.position = position;

		ctx = context;

		currentDeal = deal;
		tm = new TimeCalculator();
		Bundle args = new Bundle();
		args.putSerializable("deal", deal);
		args.putInt("position", position);
		setArguments(args);
	}

	/**
	 * At STATUSFULL a multiproduct deal is redrawn at once from the child products already held,
	 * and a single-product deal is left as drawn. At any other level getDealInfo fetches the deal
	 * and redraws the page in its onPostExecute.
	 */
	public void recuperaInfo() {

		LogGrp.d("faig recuperainfo " + getCurrentDeal().getNivellDetall()
				+ " " + getCurrentDeal().getTitle());

		// Any detail level other than STATUSFULL triggers a fetch. At STATUSFULL only multiproduct
		// deals are drawn at once, and they are fetched again unless already fully detailed.
		if (getCurrentDeal().getNivellDetall().intValue() != DealsList.STATUSFULL) {

			new getDealInfo().execute();

		} else {

			if (getCurrentDeal().isMultiproducto()) {
				try {
					LogGrp.d("loggggg" + getDealActivity());
					// Inflates the multiproduct layout if no view exists yet, so configuraChilds
					// has a root to search; any exception while redrawing is printed and the
					// method goes on.
					if (this.mainView == null) {
						this.mainView = getDealActivity().getLayoutInflater()
								.inflate(R.layout.multiproductolayout, null);
					}
					configuraChilds();
				} catch (Exception eio) {
					eio.printStackTrace();
				}

				if (getCurrentDeal().getNivellDetall() != DealsList.STATUSFULL) {
					new getDealInfo().execute();
				}
			} else {
				LogGrp.d("no faig getdealinfo perque no es multiproducto!");
			}

			LogGrp.d("no faig getdealinfo");
		}
	}

	/**
	 * Every call casts ctx, so ctx must be a DetalleDealActivity; the cast throws
	 * ClassCastException for any other Activity.
	 */
	public DetalleDealActivity getDealActivity() {

		return ((DetalleDealActivity) ctx);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// A page rebuilt by the system has no deal yet; it restores deal and position from the
		// arguments and takes its activity from getActivity, which is attached by the time
		// onCreateView runs.
		if (currentDeal == null && getArguments() != null) {
			ctx = getActivity();
			currentDeal = (Deal) getArguments().getSerializable("deal");
			position = getArguments().getInt("position");
		}

		// Finds the first category whose id matches the deal's main category, ignoring case, and
		// sends one tracking event named "offer_" plus that category's name. An error on one
		// category is logged and the loop moves on to the next; a match stops the loop even if
		// tracking failed.
		for (int i = 0 ; i < JalvetixConfig.getInstance().getCategorias().size();i++) {
			try {
			
					final Category c =  JalvetixConfig.getInstance().getCategorias().get(i);
				
						if (c != null && getCurrentDeal() != null
								&& c.getId().equalsIgnoreCase(
										getCurrentDeal().getMainCategory())) {
							try {
								JalvetixConfig.getInstance().trackEvent(getActivity(), null, "offer_" + c.getName());
							} catch (Exception e) {
								LogGrp.printStackTrace(e);
							}
							break;
						}
				}catch (Exception eio ) {
					LogGrp.printStackTrace(eio);
				}
		}
		
		this.inflater = inflater;
		// Reads the activity's current deal title only inside try, so a missing deal on the
		// activity is printed and ignored here.
		try {
			getDealActivity().currentDeal.getTitle();
		} catch (Exception eio) {
			eio.printStackTrace();
		}

		try {
			LogGrp.d("ismultiproducto! " + getCurrentDeal().isMultiproducto());
			// Multiproduct deals get the list layout and draw their children; all others get the
			// detail layout. An exception not caught further in finishes the hosting activity.
			if (getCurrentDeal().isMultiproducto()) {
				mainView = inflater.inflate(R.layout.multiproductolayout, null);
				llista = (ListView) mainView.findViewById(R.id.llistamulti);
				esmultiproducto = true;
				LogGrp.d("comparando "
						+ getDealActivity().vPager.getCurrentItem() + " "
						+ position);
				configuraChilds();
			} else {
				mainView = inflater.inflate(R.layout.detalledeal, null);
				// recumeoptionslayout is looked up here, before configurarVista, and later
				// receives the summary rows that actualitzaResum adds.
				recumeoptionslayout = (LinearLayout) mainView
						.findViewById(R.id.recumeoptionslayout);
				try {
					configurarVista();
				} catch (Exception eio) {
					LogGrp.printStackTrace(eio);
				}
				esmultiproducto = false;
			}
		} catch (Exception e) {
			getActivity().finish();
		}
		this.container = container;
		return mainView;
	}

	/**
	 * Binds the detail layout's views to fields, then fills each part from the current deal:
	 * image, description, highlights, terms, gallery, collapsible sections, options, map header,
	 * validity dates and rating. It runs again from getDealInfo after a fetch, so it looks every
	 * view up again and sets most visibilities both ways instead of trusting their earlier state.
	 */
	private void configurarVista() {

		try {
			configuraCompartir();
		} catch (Exception e) {

			e.printStackTrace();
		}

		destacadoscontent = (WebView) mainView
				.findViewById(R.id.destacatoscontent);
		destacadosheaderlayout = (RelativeLayout) mainView
				.findViewById(R.id.destacadosheaderlayout);
		condicionesheaderlayout = (RelativeLayout) mainView
				.findViewById(R.id.condicionesheaderlayout);
		condicionescontent = (WebView) mainView
				.findViewById(R.id.condicionesvalue);
		contentlayout = (LinearLayout) mainView
				.findViewById(R.id.contentlayout);
		whatsapplayout = (LinearLayout) mainView
				.findViewById(R.id.whatsapplayout);
		correolayout = (LinearLayout) mainView.findViewById(R.id.correolayout);

		imageveiwmapa = (ImageView) mainView.findViewById(R.id.imageViewmapa);
		footer = (RelativeLayout) mainView.findViewById(R.id.footer);

		titledescription = (RobotoTextView) mainView.findViewById(R.id.titledescription);
		
		facebooklayout = (LinearLayout) mainView.findViewById(R.id.facebooklayout);
		
		// The Facebook share row shows only when the config's isTincfacebook flag is set.
		if (JalvetixConfig.getInstance().isTincfacebook()) {
			facebooklayout.setVisibility(View.VISIBLE);
		} else {
			facebooklayout.setVisibility(View.GONE);
		}
		
		imageviewdestacados = (ImageView) mainView
				.findViewById(R.id.imageviewdestacados);
		mapaheaderlayout = (RelativeLayout) mainView
				.findViewById(R.id.mapaheaderlayout);

		imageviewcondiciones = (ImageView) mainView
				.findViewById(R.id.imageViewcondiciones);

		twitterlayout = (LinearLayout) mainView
				.findViewById(R.id.twitterlayout);

		selectorarrow = (ImageView) mainView.findViewById(R.id.selectorarrow);
		selectorarrow2 = (ImageView) mainView.findViewById(R.id.selectorarrow2);

		scrollview = (ScrollView) this.mainView.findViewById(R.id.scrollviewDetall);

		valueAddress = (RobotoTextView) this.mainView
				.findViewById(R.id.valueaddress);

		selectorverde = (RelativeLayout) mainView.findViewById(R.id.selectorverde);
		selectornaranja = (RelativeLayout) mainView.findViewById(R.id.selectornaranja);

		masinfoheaderlayout = (LinearLayout) mainView
				.findViewById(R.id.masinfolayout);

		dinamiccontentlayout = (LinearLayout) mainView
				.findViewById(R.id.dinamiccontentlayout);

		dinamiccontentlayoutoptions = (LinearLayout) mainView
				.findViewById(R.id.dinamiccontentlayoutOptions);

		contentlayoutmapa = (RelativeLayout) mainView.findViewById(R.id.contentlayoutmapa);
		// The description WebView is loaded twice below. The second load replaces the first, so a
		// non-empty description held by the activity is shown in place of the deal's own.
		WebView description = (WebView) mainView.findViewById(R.id.description);
		description.setBackgroundColor(getResources().getColor(R.color.menu_lateral_gray));
		valido1 = (RobotoTextView) mainView.findViewById(R.id.valido1);
		valido2 = (RobotoTextView) mainView.findViewById(R.id.valido2);
		valido3 = (RobotoTextView) mainView.findViewById(R.id.valido3);
		valido4 = (RobotoTextView) mainView.findViewById(R.id.valido4);
		
		ImageView imatge = (ImageView) this.mainView.findViewById(R.id.imatge);
	
		try {
			// Loads the deal image over a placeholder; a failure only logs, so the placeholder
			// stays.
			GrpImageLoader.loadUrlOnImageView(imatge,
					this.getCurrentDeal().getImage(),
					R.drawable.placeholdergroupaliagris, getActivity());
		}catch (Exception e) {
			LogGrp.e("Error cargando imagen");
		}
		
		
		// With childselected set, the title line above the description shows the deal title;
		// otherwise it is hidden.
		if (this.childselected) {
            titledescription.setVisibility(View.VISIBLE);
			titledescription.setText(getCurrentDeal().getTitle());
			
			css = "<head><style>h3{color: #0099cc;}p{color: #666;}ul{color: #666;}li{list-style: disc; color: #666;}strong{color: #666;}em{color: #666;}a{color: #0099cc;}</style></head><body>"+ this.getCurrentDeal().getDescription()+"</body>";
			// loadData reads its data as URL-encoded, so a literal '%' in the text would be taken
			// as an escape; it is replaced by the entity &#37; before the non-ASCII characters are
			// turned into numeric references.
			description.loadData(
					stringToHTMLString(css.replace("%", "&#37;")),
					"text/html", "ISO-8859-15");
			
		} else {
		    titledescription.setVisibility(View.GONE);
			try {
				css = "<head><style>h3{color: #0099cc;}p{color: #666;}ul{color: #666;}li{list-style: disc; color: #666;}strong{color: #666;}em{color: #666;}a{color: #0099cc;}</style></head><body>"+ this.getCurrentDeal().getDescription()+"</body>";
				description.loadData(
						stringToHTMLString(css.replace("%", "&#37;")),
						"text/html", "ISO-8859-15");
			} catch (Exception eio) {
				LogGrp.printStackTrace(eio);
			}
		}

		// The more-info header shows only when getDesc is not null, not empty and not the text
		// "null", compared ignoring case.
		if (this.getCurrentDeal().getDesc() != null
				&& !this.getCurrentDeal().getDesc().equalsIgnoreCase("")
				&& !this.getCurrentDeal().getDesc().equalsIgnoreCase("null")) {

			this.masinfoheaderlayout.setVisibility(View.VISIBLE);
			
		} else {
			this.masinfoheaderlayout.setVisibility(View.GONE);
		}

		if (getDealActivity().description != null
				&& !getDealActivity().description.equalsIgnoreCase("")) {

			css = "<head><style>h3{color: #0099cc;}p{color: #666;}ul{color: #666;}li{list-style: disc; color: #666;}strong{color: #666;}em{color: #666;}a{color: #0099cc;}</style></head><body>"+ getDealActivity().description+"</body>";
			description.loadData(
					stringToHTMLString(css.replace("%", "&#37;")),
					"text/html", "ISO-8859-15");
		} else {

			try {
				css = "<head><style>h3{color: #0099cc;}p{color: #666;}ul{color: #666;}li{list-style: disc; color: #666;}strong{color: #666;}em{color: #666;}a{color: #0099cc;}</style></head><body>"+ this.getCurrentDeal().getDescription()+"</body>";
				description.loadData(
						stringToHTMLString(css.replace("%", "&#37;")),
						"text/html", "ISO-8859-15");
			} catch (Exception eio) {
				eio.printStackTrace();
			}
		}
		
		// Highlights get the same three-way check as more info, and their HTML is loaded now,
		// ahead of any tap on their header.
		if (getCurrentDeal().getFeatured() != null
				&& !getCurrentDeal().getFeatured().equalsIgnoreCase("")
				&& !getCurrentDeal().getFeatured().equalsIgnoreCase("null")) {

			destacadosheaderlayout.setVisibility(View.VISIBLE);
			
			css = "<head><style>h3{color: #0099cc;}p{color: #666;}ul{color: #666;}li{list-style: disc; color: #666;}strong{color: #666;}em{color: #666;}a{color: #0099cc;}</style></head><body>"+ this.getCurrentDeal().getFeatured()+"</body>";
			destacadoscontent.loadData(
					stringToHTMLString(css.replace("%", "&#37;")),
					"text/html", "ISO-8859-15");
		} else {
			destacadosheaderlayout.setVisibility(View.GONE);
		}

		// Terms are loaded only when longer than one character; otherwise condicionescontent keeps
		// whatever it already held.
		if (getCurrentDeal().getTerms() != null
				&& getCurrentDeal().getTerms().length() > 1) {

			css = "<head><style>h3{color: #0099cc;}p{color: #666;}ul{color: #666;}li{list-style: disc; color: #666;}strong{color: #666;}em{color: #666;}a{color: #0099cc;}</style></head><body>"+ this.getCurrentDeal().getTerms()+"</body>";
			condicionescontent.loadData(
					stringToHTMLString(css.replace("%", "&#37;")),
					"text/html", "ISO-8859-15");
		}

		LogGrp.d("condicionescontentseteed"
				+ this.getCurrentDeal().getTerms());
		// Listeners are attached again on each run; setOnClickListener replaces the ones set by
		// the earlier run.
		configuraGaleria();
		configuradesplegables();

		LogGrp.d("mirando options " + getCurrentDeal().isMultiOptions()
				+ " con status " + getCurrentDeal().getNivellDetall());

		// Options are built here only at detail level STATUSFULL, from the activity's option list.
		if (getCurrentDeal().isMultiOptions()&& getCurrentDeal().getNivellDetall().intValue() == DealsList.STATUSFULL) {
			
			options = getDealActivity().testMO();
			LogGrp.d("CONFIGURO OPTIONS!");
			configuraOptions(false, null);
		
		} else {
			LogGrp.d("NO CONFIGURO OPTIONS!");
		}
		configuramapa();

		LogGrp.d("printo " + getCurrentDeal().getStartDate() + " "
				+ getCurrentDeal().getEndDate());

		try {

			// The four labels read as: label, start day and month, label, end day and month. That
			// form needs start and end dates and a main category other than "290". The day comes
			// from Date.getDate, the day of the month, and the month is written out in full in the
			// default locale.
			if (getCurrentDeal().getStartDate() != null
					&& getCurrentDeal().getEndDate() != null
					&& getCurrentDeal().getMainCategory() != null
					&& !getCurrentDeal().getMainCategory().equalsIgnoreCase(
							"290")) {

				valido1.setText(ctx.getResources().getString(
						R.string.detalle_validodel));
				valido2.setText(" "
						+ Integer.toString(getCurrentDeal().getStartDate()
								.getDate())
						+ " "
						+ new SimpleDateFormat("MMMM").format(getCurrentDeal()
								.getStartDate()) + " ");
							
				valido3.setText(ctx.getResources().getString(R.string.detalle_al));

				// The end date comes from getStringEndDate parsed by getDate, which falls back to
				// getEndDate when the string does not parse.
				valido4.setText(" "
						+ Integer.toString(
								getDate(currentDeal.getStringEndDate()).getDate())
						+ " "
						+ new SimpleDateFormat("MMMM").format(getDate(getCurrentDeal().getStringEndDate()))
						+ " ");
				
				if (currentParentDate != null) {
					valido4.setText(" "
							+ Integer.toString(
									currentParentDate.getDate())
							+ " "
							+ new SimpleDateFormat("MMMM").format(currentParentDate)
							+ " ");
				}

				valido1.setVisibility(View.VISIBLE);
				valido2.setVisibility(View.VISIBLE);
				valido3.setVisibility(View.VISIBLE);
				valido4.setVisibility(View.VISIBLE);

				LogGrp.d("printo normal ");

			} else {
				valido1.setVisibility(View.GONE);
				valido2.setVisibility(View.GONE);
				valido3.setVisibility(View.GONE);
				valido4.setVisibility(View.GONE);

				// Also reached when a date or the main category is missing. The mode "BD" shows
				// only the "Entrega antes del" label and the end date. Any other mode shows
				// "Entrega del" with both dates. An exception in either branch is caught below and
				// only logged, after all four labels were already hidden above.
				if (getCurrentDeal().getCouponStartMode() != null
						&& getCurrentDeal().getCouponStartMode().equalsIgnoreCase(
								"BD")) {
					LogGrp.d("printo entrega antes del ");
					valido1.setText("Entrega antes del ");
				
					valido4.setText(" "
							+ Integer.toString(getDate(currentDeal.getStringEndDate()).getDate())
							+ " "
							+ new SimpleDateFormat("MMMM").format(getDate(getCurrentDeal().getStringEndDate()))
							+ " ");
					
					if (currentParentDate != null) {
						valido4.setText(" "
								+ Integer.toString(
										currentParentDate.getDate())
								+ " "
								+ new SimpleDateFormat("MMMM").format(currentParentDate)
								+ " ");
					}
					
					valido1.setVisibility(View.VISIBLE);
					valido2.setVisibility(View.GONE);
					valido3.setVisibility(View.GONE);
					valido4.setVisibility(View.VISIBLE);

				} else {
					valido1.setText("Entrega del");
					LogGrp.d("printo entrega del ");
					valido2.setText(" "
							+ Integer.toString(getCurrentDeal().getStartDate()
									.getDate())
							+ " "
							+ new SimpleDateFormat("MMMM")
									.format(getCurrentDeal().getStartDate())
							+ " ");
					valido3.setText(ctx.getResources().getString(R.string.detalle_al));

					valido4.setText(" "
							+ Integer.toString(
									getDate(currentDeal.getStringEndDate()).getDate())
							+ " "
							+ new SimpleDateFormat("MMMM").format(getDate(getCurrentDeal().getStringEndDate()))
							+ " ");

					if (currentParentDate != null) {
						valido4.setText(" "
								+ Integer.toString(
										currentParentDate.getDate())
								+ " "
								+ new SimpleDateFormat("MMMM").format(currentParentDate)
								+ " ");
					}
					valido1.setVisibility(View.VISIBLE);
					valido2.setVisibility(View.VISIBLE);
					valido3.setVisibility(View.VISIBLE);
					valido4.setVisibility(View.VISIBLE);
				}
			}

		} catch (Exception e) {
			LogGrp.printStackTrace(e);
		}
		
		
		
		LinearLayout ratingLayout = (LinearLayout) mainView.findViewById(R.id.dealRatingLayout);

		// The rating row shows only when a rating with more than zero samples exists; the count
		// appears in brackets, so 12 samples show as "(12)".
		if (currentDeal.getRating() != null && currentDeal.getRating().getSamples() != null && currentDeal.getRating().getSamples() > 0) {
			
			final RobotoTextView ratingText = (RobotoTextView) mainView.findViewById(R.id.dealRatingText);
			ratingText.setText("(" + currentDeal.getRating().getSamples() + ")");
			
			final RatingLayout ratingImg = (RatingLayout) mainView.findViewById(R.id.dealRatingImg);
			ratingImg.setRating(currentDeal.getRating().getScore());
			
			ratingLayout.setVisibility(View.VISIBLE);
		} else {
			ratingLayout.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Parses a yyyy-MM-dd string to midnight of that day in the default time zone.
	 * DateFormat.parse ignores trailing text after a valid leading date, such as a time. A string
	 * that does not parse gives the current deal's getEndDate instead.
	 */
	public Date getDate(String date) {
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date1;
		
			try {
				date1 = df.parse(date);
			} catch (ParseException e) {
				date1 = currentDeal.getEndDate();
			}
		
		
	
		return date1;
	}
	
	/**
	 * Wires the four collapsible sections (more info, highlights, map, terms) as an accordion.
	 * Opening one closes the other three and turns their arrows down; closing one resets only that
	 * section.
	 */
	private void configuradesplegables() {
		final ImageView im = (ImageView) mainView
				.findViewById(R.id.imageviewmasinfo);

		View cabeceramasinfo = this.mainView
				.findViewById(R.id.masinfoheaderlayout);

		cabeceramasinfo.setOnClickListener(new OnClickListener() {

			
			@Override
			public void onClick(View v) {

				// GONE is the closed state; any other visibility, including INVISIBLE, counts as
				// open.
				if (mainView.findViewById(R.id.masinfocontent).getVisibility() == View.GONE) {

					mainView.findViewById(R.id.masinfocontent).setVisibility(View.VISIBLE);
					
					WebView wb = (WebView) mainView.findViewById(R.id.masinfocontent);

					// Loads getDesc on every open, with the asset folder as base URL so the
					// relative css/style.css resolves against the app's assets; nothing is loaded
					// when getDesc is null.
					if (getCurrentDeal().getDesc() != null) {

						wb.loadDataWithBaseURL("file:///android_asset/",
								"<html><head><link rel=stylesheet href='css/style.css'></head><body>"
										+ getCurrentDeal().getDesc()
										+ "</body></html>", "text/html",
								"UTF-8", "");

					}
					// Posting the scroll defers it until after the layout pass that sizes the
					// newly shown content. Each section uses its own fixed pixel offset: 400, 425,
					// 465 or 485.
					scrollview.post(new Runnable() {

						@Override
						public void run() {

							scrollview.scrollBy(0, 400);

						}
					});

					im.setImageResource(R.drawable.icoup);
					destacadoscontent.setVisibility(View.GONE);
					imageviewdestacados.setImageResource(R.drawable.icodown);
					contentlayoutmapa.setVisibility(View.GONE);
					valueAddress.setText("");
					imageveiwmapa.setImageResource(R.drawable.icodown);
					footer.setVisibility(View.GONE);
					// Removing the map views frees the activity's shared map layout, so it can be
					// added again when the map section reopens.
					contentlayoutmapa.removeAllViews();
					condicionescontent.setVisibility(View.GONE);
					imageviewcondiciones.setImageResource(R.drawable.icodown);
				} else {
					mainView.findViewById(R.id.masinfocontent).setVisibility(
							View.GONE);
					im.setImageResource(R.drawable.icodown);
				}
			}
		});

		destacadosheaderlayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (destacadoscontent.getVisibility() == View.GONE) {

					imageviewdestacados.setImageResource(R.drawable.icoup);

					destacadoscontent.setVisibility(View.VISIBLE);

					contentlayoutmapa.setVisibility(View.GONE);

					mainView.findViewById(R.id.masinfocontent).setVisibility(
							View.GONE);
					im.setImageResource(R.drawable.icodown);

					valueAddress.setText("");
					imageveiwmapa.setImageResource(R.drawable.icodown);
					footer.setVisibility(View.GONE);
					contentlayoutmapa.removeAllViews();

					condicionescontent.setVisibility(View.GONE);
					imageviewcondiciones.setImageResource(R.drawable.icodown);

					scrollview.post(new Runnable() {

						@Override
						public void run() {

							scrollview.scrollBy(0, 425);

						}
					});

				} else {

					// Closing highlights sets the activity's animin animation on the content and
					// starts it before hiding the content.
					destacadoscontent.setAnimation(getDealActivity().animin);
					getDealActivity().animin.start();

					destacadoscontent.setVisibility(View.GONE);
					imageviewdestacados.setImageResource(R.drawable.icodown);

				}
			}
		});

		mapaheaderlayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (contentlayoutmapa.getVisibility() == View.GONE) {

					imageveiwmapa.setImageResource(R.drawable.icoup);
					mainView.findViewById(R.id.masinfocontent).setVisibility(
							View.GONE);
					im.setImageResource(R.drawable.icodown);

					contentlayoutmapa.setVisibility(View.VISIBLE);

					// Hands this page's map container and footer to the activity, so the
					// activity's map code works on the page being viewed.
					getDealActivity().contentMapaLayout = contentlayoutmapa;

					getDealActivity().mapa = ((SupportMapFragment) getFragmentManager()
							.findFragmentById(R.id.mapDetall1)).getMap();

					footer.setVisibility(View.VISIBLE);
					valueAddress.setText("");
					getDealActivity().footerlayout = footer;

					// Addresses are listed one per line, with no newline after the last. When a
					// location is known, each line also gets " (", the deal-wide getDistance value
					// and " km )", so every line shows the same distance. For two addresses A and
					// B this gives "A (d km )\nB (d km )".
					if (JalvetixConfig.getInstance().getLocation() != null) {

						for (int i = 0; i < getCurrentDeal()
								.getArrayGeoLocations().size(); i++) {

							if (i == getCurrentDeal().getArrayGeoLocations()
									.size() - 1) {
								valueAddress.setText(valueAddress.getText()
										+ getCurrentDeal()
												.getArrayGeoLocations().get(i)
												.getAddress()
										+ " ("
										+ getCurrentDeal().getDistance(ctx,
												false) + " km )");
							} else {
								valueAddress.setText(valueAddress.getText()
										+ getCurrentDeal()
												.getArrayGeoLocations().get(i)
												.getAddress()
										+ " ("
										+ getCurrentDeal().getDistance(ctx,
												false) + " km )\n");
							}
						}
					} else {

						for (int i = 0; i < getCurrentDeal()
								.getArrayGeoLocations().size(); i++) {
							if (i == getCurrentDeal().getArrayGeoLocations()
									.size() - 1) {
								valueAddress.setText(valueAddress.getText()
										+ getCurrentDeal()
												.getArrayGeoLocations().get(i)
												.getAddress());
							} else {
								valueAddress.setText(valueAddress.getText()
										+ getCurrentDeal()
												.getArrayGeoLocations().get(i)
												.getAddress() + "\n");
							}
						}
					}

					try {

						// addView throws if layoutmapadetalle still has a parent, which is why
						// every path that hides the map calls removeAllViews. The exception is
						// logged and DibujaMapa is then skipped.
						contentlayoutmapa
								.addView(getDealActivity().layoutmapadetalle);

						getDealActivity().mapa = ((SupportMapFragment) getFragmentManager()
								.findFragmentById(R.id.mapDetall1)).getMap();

						getDealActivity().DibujaMapa();
					} catch (Exception eio) {
						LogGrp.printStackTrace(eio);
					}

					destacadoscontent.setVisibility(View.GONE);
					imageviewdestacados.setImageResource(R.drawable.icodown);
					condicionescontent.setVisibility(View.GONE);
					imageviewcondiciones.setImageResource(R.drawable.icodown);

					scrollview.post(new Runnable() {

						@Override
						public void run() {

							scrollview.scrollBy(0, 465);

						}
					});

				} else {

					contentlayoutmapa
							.setAnimation(getDealActivity().animin);
					getDealActivity().animin.start();
					contentlayoutmapa.setVisibility(View.GONE);
					
					valueAddress.setText("");
					imageveiwmapa.setImageResource(R.drawable.icodown);
					footer.setVisibility(View.GONE);
					contentlayoutmapa.removeAllViews();
				}

			}
		});

		condicionesheaderlayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (condicionescontent.getVisibility() == View.GONE) {

					imageviewcondiciones.setImageResource(R.drawable.icoup);
					mainView.findViewById(R.id.masinfocontent).setVisibility(
							View.GONE);
					im.setImageResource(R.drawable.icodown);
					condicionescontent.setVisibility(View.VISIBLE);
					destacadoscontent.setVisibility(View.GONE);
					imageviewdestacados.setImageResource(R.drawable.icodown);
					contentlayoutmapa.setVisibility(View.GONE);

					valueAddress.setText("");
					imageveiwmapa.setImageResource(R.drawable.icodown);
					footer.setVisibility(View.GONE);
					contentlayoutmapa.removeAllViews();

					scrollview.post(new Runnable() {

						@Override
						public void run() {

							scrollview.scrollBy(0, 485);

						}
					});

				} else {

					condicionescontent.setVisibility(View.GONE);
					imageviewcondiciones.setImageResource(R.drawable.icodown);

				}

			}
		});

	}

	ArrayList<MultiOption> multiOptionsAfegits = new ArrayList<MultiOption>();

	int contadori = 0;

	/**
	 * Rebuilds the options panel from options. It clears the panel, shows the orange selector, and
	 * adds one group view per option with one row per definition. A row tap updates the flags in
	 * options, calls this method again to redraw everything, then records the pick with
	 * actualitzaResum.
	 */
	private void configuraOptions(boolean needClose, MultiOption lastMoSelected) {

		this.dinamiccontentlayoutoptions.setVisibility(View.VISIBLE);
		this.dinamiccontentlayoutoptions.removeAllViews();

		this.selectornaranja.setVisibility(View.VISIBLE);

		this.selectorarrow2.setImageResource(R.drawable.upselector);

		// Tapping the orange selector toggles the options panel; opening it scrolls to y 250.
		this.selectornaranja.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (dinamiccontentlayoutoptions.getVisibility() == View.GONE) {

					dinamiccontentlayoutoptions.setVisibility(View.VISIBLE);
					selectorarrow2.setImageResource(R.drawable.upselector);
					scrollview.post(new Runnable() {

						@Override
						public void run() {

							scrollview.scrollTo(0, 250);

						}
					});

				} else {

					dinamiccontentlayoutoptions.setVisibility(View.GONE);
					selectorarrow2.setImageResource(R.drawable.downselector);

				}

			}
		});

		for (int i = 0; i < options.size(); i++) {

			// monto una vista padre amb el title

			final LinearLayout vista = (LinearLayout) inflater.inflate(
					R.layout.optionlayout, null);
			RobotoTextView title = (RobotoTextView) vista
					.findViewById(R.id.robotoopciontexto);

			MultiOption m = options.get(i);
			title.setText(m.getTitle());

			// I ara dono la llista de titles amb cadascun en viewholder amb el
			// seu object

			vista.setTag(m);

			OnClickListener escolta = new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Tapping a group header toggles each child of the group view from index 2
					// onward; children before index 2 are left as they are.
					for (int z = 2; z < vista.getChildCount(); z++) {

						if (vista.getChildAt(z).getVisibility() == View.VISIBLE) {
							vista.getChildAt(z).setVisibility(View.GONE);
						} else {
							vista.getChildAt(z).setVisibility(View.VISIBLE);
						}

					}

				}
			};

			this.arrayEscolta.add(escolta);

			vista.setOnClickListener(escolta);

			this.vistasTest.add(vista);

			// ara doy ja los hijos

			for (int x = 0; x < options.get(i).getOptions().size(); x++) {

				final View vistachild = inflater.inflate(
						R.layout.optionchildlayout, null);
				RobotoTextView titlechild = (RobotoTextView) vistachild
						.findViewById(R.id.robotoopciontextochild);

				ImageButton greencheck = (ImageButton) vistachild
						.findViewById(R.id.greencheck);

				DefinitionMultiOption df = options.get(i).getOptions().get(x);

				// Row text is title plus price. A title "Size" with price "5" reads "Size ( +5",
				// then the euro string, then " )". An incremental definition instead reads "Size
				// (5", the euro string, " x ", the coupon-title string and " )". A price that is
				// not a number makes parseDouble throw.
				titlechild
						.setText(df.getTitle()
								+ " ( +"
								+ decimalFormat.format(Double.parseDouble(df
										.getPrice())) + ctx.getResources().getString(R.string.euro)
								+ " )");
				
				if (df.getType().equalsIgnoreCase("incremental")) {
					titlechild
							.setText(df.getTitle()
									+ " ("
									+ decimalFormat.format(Double.parseDouble(df
											.getPrice())) + ctx.getResources().getString(R.string.euro) + " x "+ ctx.getResources().getString(R.string.detallecupon_title) + " )");
					
				}
				
				if (df.isSelected()) {
					greencheck.setVisibility(View.VISIBLE);
				} else {
					greencheck.setVisibility(View.GONE);
				}

				
				// Each definition records its group's title; the click handler compares this title
				// to find and hide the rows of the group just picked from.
				df.setTitleToCompra(options.get(i).getTitle());
				
				// Rows whose definition is not visible are still added, but hidden; visibility
				// changed by a click shows on the redraw that follows it.
				if (!df.isVisible()) {
					vistachild.setVisibility(View.GONE);
				}

				vistachild.setTag(df);
				final int finalI = i;
				final int finalX = x;
				vistachild.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The row's tag gives the tapped definition. The loops clear the selected
						// flags in its group and set its own flag from its state. When it has
						// second-level entries, every option group is also marked not visible.
						DefinitionMultiOption dfselected = (DefinitionMultiOption) v
								.getTag();

						for (int m = 0; m < options.size(); m++) {

							for (int w = 0; w < options.get(finalI)
									.getOptions().size(); w++) {

								options.get(finalI).getOptions().get(w)
										.setSelected(false);

								if(dfselected.getArraySegundoNivel() != null && dfselected.getArraySegundoNivel().size() > 0)
									options.get(m)
									.setVisible(false);
								
							}

							// toggle the selection of the clicked definition

							if (dfselected.isSelected()) {

								options.get(finalI).getOptions().get(finalX)
										.setSelected(false);

							} else {

								options.get(finalI).getOptions().get(finalX)
										.setSelected(true);
							}

						}

						// For each group: a group whose parent definition has the tapped title
						// becomes visible, so picking "Red" in "Color" reveals a group whose
						// parent is titled "Red". Other groups lose all their rows if the tapped
						// definition has a parent of its own. If it has none, only groups titled
						// like the tapped definition's group lose their rows.
						for (int h = 0; h < options.size(); h++) {

							if (options.get(h)
									.getDefinitionMultiOptionPadre() != null
									&& options.get(h)
											.getDefinitionMultiOptionPadre()
											.getTitle()
											.equalsIgnoreCase(
													dfselected.getTitle())) {
								options.get(h).setVisible(true);
							}

							else {

								if (dfselected
										.getDefinitionMultiOptionPadre() != null) {
									for (int u = 0; u < options.get(h)
											.getOptions().size(); u++) {

										options.get(h).getOptions().get(u)
												.setVisible(false);
									}
								}

								else {

									for (int u = 0; u < options.get(h)
											.getOptions().size(); u++) {
										LogGrp.d("options! "
												+ options.get(h).getTitle());
										LogGrp.d("options df selected "
												+ dfselected.getTitleToCompra());
										if (options.get(h).getTitle()
												.equalsIgnoreCase(
														dfselected.getTitleToCompra())) {
											options.get(h).getOptions().get(u)
													.setVisible(false);
										}

									}

								}

							}

						}

						// Redraws the whole panel from the updated flags. The new rows are new
						// views, while vista and v here still refer to the old ones, whose tags
						// hold the same option and definition objects.
						configuraOptions(true, (MultiOption) vista.getTag());
						
						DefinitionMultiOption dfPicked = (DefinitionMultiOption) v
								.getTag();
						MultiOption moPicked = (MultiOption) vista.getTag();
						dfPicked.setTitleToCompra(moPicked.getTitle());
						actualitzaResum(dfPicked, moPicked);
					}
				});

				// A related group stays hidden unless its visible flag is set. This runs once for
				// each row added to the group and gives the same result each time.
				if (options.get(i).isRelated()) {
					vista.setVisibility(View.GONE);
					if (options.get(i).isVisible()) {
						vista.setVisibility(View.VISIBLE);
					}
				}

				LogGrp.d(
						"añado vista en option "
								+ options.get(i).getTitle());

				vista.addView(vistachild);
			}

			this.dinamiccontentlayoutoptions.addView(vista);

			// Each group view is also appended to the activity's optionViews, on the first build
			// and on every rebuild.
			getDealActivity().optionViews.add(vista);

		}
	}

	ArrayList<View> childsRelatedViews = new ArrayList<View>();

	/**
	 * arrayEscolta and vistasTest collect each group's listener and view; both are appended to
	 * every time the panel is built.
	 */
	ArrayList<OnClickListener> arrayEscolta = new ArrayList<OnClickListener>();

	ArrayList<View> vistasTest = new ArrayList<View>();

	String tiempoRestanteGuardado = "";

	/**
	 * Keeps one summary row per option group, matched by title ignoring case. multiOptionsAfegits,
	 * viewsAfegits and the deal's selected definitions are appended together, so the same index in
	 * each refers to the same group. Picking in group A adds row 0, a second pick in A rewrites
	 * row 0, and a pick in B adds row 1.
	 */
	private void actualitzaResum(DefinitionMultiOption df, MultiOption mo) {

		boolean conte = false;

		int indexof = 0;

		for (int i = 0; i < multiOptionsAfegits.size(); i++) {

			if (multiOptionsAfegits.get(i).getTitle()
					.equalsIgnoreCase(mo.getTitle())) {
				conte = true;
				indexof = i;
				break;
			}

		}

		if (!conte) {
			recumeoptionslayout.setVisibility(View.VISIBLE);
			View vistachild = inflater.inflate(R.layout.layoutresumeoption,
					null);
			RobotoTextView title = (RobotoTextView) vistachild
					.findViewById(R.id.optiontitle);
			RobotoTextView value = (RobotoTextView) vistachild
					.findViewById(R.id.optionvalue);

			title.setText(mo.getTitle());

			value.setText(df.getTitle());

			df.setTitleToCompra(mo.getTitle());

			recumeoptionslayout.addView(vistachild);
			multiOptionsAfegits.add(mo);
			// viewsAfegits holds the value text view itself; findViewById on it later returns that
			// same view, because a view's own id is checked first.
			viewsAfegits.add(value);
			getCurrentDeal().getSelectedDefinitions().add(df);
		} else {

			RobotoTextView value = (RobotoTextView) viewsAfegits
					.get(indexof).findViewById(R.id.optionvalue);
			value.setText(df.getTitle());

			// keep the selected definition at the same index as its option
			getCurrentDeal().getSelectedDefinitions().set(indexof, df);
		}

		// With getSelectionneeded at 2, picks in groups A and B give two entries and the panel
		// closes; picking again in A keeps the count at two. The full list is then passed to the
		// config with setSelectedOptions.
		if (getCurrentDeal().getSelectedDefinitions().size() == getCurrentDeal()
				.getSelectionneeded()) {
			this.dinamiccontentlayoutoptions.setVisibility(View.GONE);
		}

		JalvetixConfig.getInstance().setSelectedOptions(
				getCurrentDeal().getSelectedDefinitions());

	}

	int contadorx = 0;

	ArrayList<View> viewsAfegits = new ArrayList<View>();

	/**
	 * When true, the page shows the deal title above the description and keeps the map header even
	 * for deals with several child products.
	 */
	boolean childselected = false;

	HashMap<String, ArrayList<View>> vistasOptions = new HashMap<String, ArrayList<View>>();

	/**
	 * Set in onCreateView; getDealInfo reads it to choose between redrawing the child list and
	 * redrawing the detail page.
	 */
	boolean esmultiproducto = false;

	TimeCalculator tm;

	/**
	 * Fills the multiproduct list from the current deal's child products. havefoto is true when
	 * the deal has a non-empty layout value and is passed to the adapter. A deal that is not
	 * purchasable still gets its list, after the activity shows its error.
	 */
	private void configuraChilds() {

		boolean havefoto;

		if (getCurrentDeal().getLayout() != null && !getCurrentDeal().getLayout().equalsIgnoreCase("")) {
			havefoto = true;
		} else {
			havefoto = false;
		}

		if (!getCurrentDeal().isPurchasable()) {
			getDealActivity().showNoPurchasableError();
		}

		// Sorts the deal's own child list in place, so adapter positions and the click handler's
		// get(position) refer to the same order.
		Collections.sort(getCurrentDeal().getChildProducts(), new Deal.ChildProductComparator());

		MultiProductoAdapter mpAdapter = new MultiProductoAdapter(ctx , getCurrentDeal().getChildProducts(), havefoto);
		mpAdapter.setFirstNoPurchasablePosition(getCurrentDeal().getFirstNoPurchasableChild());

		LogGrp.d("logggggg" + llista);
		LogGrp.d("logggggg" + getCurrentDeal().getChildProducts().size());

		llista.setAdapter(mpAdapter);

		mpAdapter.notifyDataSetChanged();

		llista.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A tapped child opens a new DetalleDealActivity. The extras are onlydeal and
				// noinfo set to true, the child itself as "result", position as the string "0",
				// and the child's product id as "selectedDeal".
				Intent intento = new Intent(ctx, DetalleDealActivity.class);
				intento.putExtra("onlydeal", true);
				intento.putExtra("noinfo", true);
				
				LogGrp.d("multioptions!!!!!! "
						+ getCurrentDeal().getMultiOptions().size());
				
				// The child gets this deal as parent before it goes into the intent; goToFacebook
				// falls back to the parent's image and URL when a deal lacks its own.
				getCurrentDeal().getChildProducts().get(position).setParent(getCurrentDeal());
 								
				intento.putExtra("result", getCurrentDeal()
						.getChildProducts().get(position));

				intento.putExtra("position", "0");

				try {
					
					// With a layout value the child's title description is sent, otherwise its
					// plain description; any exception sends an empty string instead.
					if (getCurrentDeal().getLayout() != null && !getCurrentDeal().getLayout().equalsIgnoreCase("")  ) {
						intento.putExtra("description", getCurrentDeal()
							.getChildProducts().get(position).getTitleDescription());
					} else {
						intento.putExtra("description", getCurrentDeal()
								.getChildProducts().get(position).getDescription());
					}
					
					LogGrp.d("envio description " + getCurrentDeal().getChildProducts().get(position).getDescription());
				} catch (Exception e) {
					intento.putExtra("description", "");
				}

				ArrayList<Deal> deals = new ArrayList<Deal>();
				deals.add(getCurrentDeal().getChildProducts().get(position));

				// The child is added to DealsList and marked STATUSFULL before the new screen
				// starts.
				DealsList.getInstance().addDeals(deals);

				getCurrentDeal().getChildProducts().get(position)
						.setNivellDetall(DealsList.STATUSFULL);

				intento.putExtra(
						"selectedDeal",
						getCurrentDeal().getChildProducts().get(position)
								.getProductId());

				startActivity(intento);

				getActivity().overridePendingTransition(
						R.anim.slide_in_from_right, R.anim.nothing);

			}
		});

	}

	/**
	 * The map header follows isLocalizable. A deal with more than one child product hides it,
	 * unless childselected is set.
	 */
	public void configuramapa() {

		if (getCurrentDeal().isLocalizable()) {
			mapaheaderlayout.setVisibility(View.VISIBLE);
		} else {
			mapaheaderlayout.setVisibility(View.GONE);
		}

		if (currentDeal.getChildProducts().size() > 1 && !childselected) {
			mapaheaderlayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Tapping the main image opens GalleryImage with the deal as "plan", but only when the media
	 * gallery exists and is not empty; otherwise the tap does nothing.
	 */
	public void configuraGaleria() {

		ImageView imatge = (ImageView) this.mainView.findViewById(R.id.imatge);
		imatge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (getCurrentDeal().getMediaGallery() != null
						&& getCurrentDeal().getMediaGallery().size() > 0) {
					Intent intent = new Intent(ctx, GalleryImage.class);
					intent.putExtra("plan", getCurrentDeal());
					startActivity(intent);
				}
			}
		});

	}

	/**
	 * The share button sends a plain-text ACTION_SEND with the deal title as subject and
	 * dealShareText plus the deal URL as text, leaving the choice of app to the system.
	 */
	public void configuraCompartir() {

		 ImageButton compartir = (ImageButton) this.mainView.findViewById(R.id.sharecompartirbutton);
		 compartir.setOnClickListener(new OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {
				 	System.out.println("click compartir!");
				 	Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, currentDeal.getTitle());
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.dealShareText) + " " + getCurrentDeal().getUrl());
					startActivity(intent);
			 }
		 });
		
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
	 * to false.
	 */
	private boolean isAppInstalled(String uri) {
		PackageManager pm = ctx.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * If package com.twitter.android is installed, it builds a plain-text share of title and URL.
	 * It targets the last matching activity whose package ends in "twitter" or whose name contains
	 * it, ignoring case. Without such a match the intent goes out unaddressed and the system
	 * chooses. If the package is absent, its store page opens through a market URI.
	 */
	public void comparteTwitter() {

		if (isAppInstalled("com.twitter.android")) {

			String shareText = getCurrentDeal().getTitle() + " - " + getCurrentDeal().getUrl();
	        try {
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	            List<ResolveInfo> matches = ctx.getPackageManager().queryIntentActivities(
	                    shareIntent, 0);

	            ResolveInfo best = null;

	            for(ResolveInfo info : matches){
	            	// Matches from a package containing "whatsapp" are only logged and take no
	            	// part in the choice.
	            	if (info.activityInfo.packageName.contains("whatsapp")) {
	            		
	               			LogGrp.e("package - " + info.activityInfo.packageName + " - " + info.activityInfo.name);
	            	}
	                if (info.activityInfo.packageName.endsWith("twitter") || info.activityInfo.name.toLowerCase().contains("twitter"))
	                    best = info;

	            }
	            if (best != null)
	                shareIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

	            startActivity(shareIntent);
	            // The tracking event fires only after startActivity returns; an exception logs and
	            // skips it.
	            JalvetixConfig.getInstance().trackEvent(ctx, "Compartir oferta", null);
	        }
	        catch (Exception e) {
	           LogGrp.printStackTrace(e);
	        }

		} else {

			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setData(Uri.parse("market://details?id=com.twitter.android"));
			startActivity(intent);

		}

	}

	/**
	 * Opens or resumes a Facebook session, letting the SDK show a login when needed. Once the
	 * session is open it requests the user. If a user comes back, it presents a share dialog with
	 * the deal's image and URL, or the parent deal's when either is null. The activity's uiHelper
	 * tracks the pending dialog call so its result is handled there.
	 */
	public void goToFacebook() {

		Session.openActiveSession(ctx, true, new Session.StatusCallback() {

			// callback when session changes state
			@Override
			public void call(final Session session, SessionState state,
					Exception exception) {
				if (session.isOpened()) {

					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user,
										Response response) {

									if (user != null) {

										if (getCurrentDeal().getImage() != null
												&& getCurrentDeal().getUrl() != null) {

											try {
												FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
														ctx)
														.setPicture(
																getCurrentDeal()
																		.getImage())
														.setLink(
																getCurrentDeal()
																		.getUrl())
														.build();
												getDealActivity().uiHelper
														.trackPendingDialogCall(shareDialog
																.present());
											} catch (Exception eio) {
												LogGrp.printStackTrace(eio);
											}

										} else {

											try {
												FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
														ctx)
														.setPicture(
																getCurrentDeal()
																		.getParent()
																		.getImage())
														.setLink(
																getCurrentDeal()
																		.getParent()
																		.getUrl())
														.build();
												getDealActivity().uiHelper
														.trackPendingDialogCall(shareDialog
																.present());
											} catch (Exception eio) {
												LogGrp.printStackTrace(eio);
											}

										}

									}

								}
							});
				}
			}

		});

	}

	public void comparteMail() {

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");

		String sharemailbody = ctx.getResources().getString(
				R.string.share_mailbody);

		String sharemailsubject = ctx.getResources().getString(
				R.string.share_mailsubject);

		emailIntent
				.putExtra(Intent.EXTRA_SUBJECT, sharemailsubject);

		// Html.fromHtml turns the markup into styled text, so the deal title reaches the mail app
		// as a link span and not as raw tags.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(

		"<html><body><p>" + sharemailbody + "</p><p><a href='"
				+ getCurrentDeal().getUrl() + "'>"
				+ getCurrentDeal().getTitle() + "</a></p></body></html>"));

		startActivity(Intent.createChooser(emailIntent, "Compartir"));

		JalvetixConfig.getInstance().trackEvent(ctx, "Compartir oferta", null);

	}

	/**
	 * Sends the share text, a blank line, the title and the URL straight to the contact picker
	 * activity of the com.whatsapp package, in a new task; no chooser is shown.
	 */
	public void shareWhatsapp() {

		String sharemailbody = ctx.getResources().getString(
				R.string.share_mailbody);

		String mailBody = sharemailbody +"\n\n" + getCurrentDeal().getTitle() + "\n" + getCurrentDeal().getUrl();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_TEXT, mailBody);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setClassName("com.whatsapp", "com.whatsapp.ContactPicker");
		startActivity(intent);
		JalvetixConfig.getInstance().trackEvent(ctx, "Compartir oferta", null);
	}

	/**
	 * When hidePrice is "1" or "true", ignoring case, both prices are hidden. The discount field
	 * then shows the special price with the euro string at 30sp in the app green. Otherwise the
	 * discount shows as a percent at 24sp in black, next to the special price and the list price
	 * struck through. For example, 40, 24 and 60 appear with their suffixes.
	 */
	private void configuraHidePrice(RobotoTextView oldprice,
			RobotoTextView price, RobotoTextView discount, Deal d) {

		if (d.getHidePrice().equalsIgnoreCase("1")
				|| d.getHidePrice().equalsIgnoreCase("true")) {

			oldprice.setVisibility(View.GONE);
			price.setVisibility(View.GONE);

			discount.setText(d.getSpecialPrice() + ctx.getResources().getString(R.string.euro));
			discount.setTextSize(30f);
			discount.setTextColor(ctx.getResources().getColor(
					R.color.jalvetix_green));

		} else {
			oldprice.setVisibility(View.VISIBLE);
			discount.setVisibility(View.VISIBLE);

			discount.setVisibility(View.VISIBLE);
			discount.setText(d.getDiscount()
					+ ctx.getResources().getString(R.string.percent));
			discount.setTextSize(24f);
			discount.setTextColor(Color.BLACK);

			price.setText(d.getSpecialPrice() + ctx.getResources().getString(R.string.euro));

			oldprice.setText(d.getPrice()  + ctx.getResources().getString(R.string.euro));

			// OR-ing keeps the view's existing paint flags and adds the strike-through.
			oldprice.setPaintFlags(oldprice.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		}

	}

	/**
	 * Deal shown by this page. Besides the constructor and onCreateView, only setCurrentDeal
	 * replaces it, and only when a fetch completes while this page is the pager's current item.
	 */
	private Deal currentDeal;

	/**
	 * This page's index in the activity's pager; compared with vPager.getCurrentItem to decide
	 * whether fetch results apply to the screen in view.
	 */
	private int position;

	/**
	 * Get the current Deal.
	 * 
	 * @return
	 */
	public Deal getCurrentDeal() {
		return this.currentDeal;
	}

	/**
	 * Set as a current a deal.
	 * 
	 * @param deal
	 */
	private void setCurrentDeal(Deal deal) {

		getDealActivity().currentDeal = deal;

		// A serviticket value of "true", or any value ending in "1" such as "1" or "01", relabels
		// the activity's buy button; "0" does not.
		if (deal.getServiticket() != null
				&& (deal.getServiticket().equals("true") || deal.getServiticket()
						.endsWith("1")))
			((RobotoTextView) getDealActivity().findViewById(R.id.dealComprar))
					.setText(getString(R.string.serviticket_button_continuar));
		this.currentDeal = deal;

	}

	/**
	 * Configure the selected subfamily to simulate the last click in a
	 * category
	 * 
	 * @param deal
	 */
	private void configSubfamily(Deal deal) {
		String categoryId;
		Category category;
		if (deal.getAttributesCategory() != null) {
			for (Iterator<String> iterator = deal.getAttributesCategory()
					.iterator(); iterator.hasNext();) {
				categoryId = iterator.next();
				category = new Category();
				category.setId(categoryId);
				// The probe Category holds only the id, so the match depends on how contains
				// compares categories. The first id not found becomes the last-clicked category
				// and the loop stops.
				if (!JalvetixConfig.getInstance().getCategorias().contains(category)) {
					JalvetixConfig.getInstance().setLastClickToCategory(getActivity(),
							category);
					break;
				}
			}
		}
	}

	/**
	 * Asynctask to recover the information of a deal
	 */
	private class getDealInfo extends AsyncTask<String, Void, Object> {

		/**
		 * Progress dialog shown before the request; if creating it fails, dialog stays null and
		 * the amaga call in onPostExecute throws into its catch.
		 */
		MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {

				dialog = new MyProgressDialog(ctx);
				dialog.show(ctx, "", "");

			} catch (Exception eeio) {

			}

		}

		@Override
		protected Object doInBackground(String... params) {
			Object result = null;
			try {
				result = WSManager.getInstance().getDealInfo(getCurrentDeal(),
						ctx);
			} catch (JSONException e) {
				result = e.getMessage();
			} catch (NetworkException e) {
				result = e.getMessage();
			} catch (GrpApiException e) {
				// For GrpApiException the message is read through its er member.
				result = e.er.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				dialog.amaga();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A fragment detached while the request ran stops here, after the dialog is closed, so
			// it also skips setting IneedUpdate.
			if (getActivity() == null) {
				return;
			}

			if (result instanceof Deal) {
				Deal dealToUpdate = (Deal) result;
				// The DealsList entry under the fetched product id gets the fresh purchasable
				// flag, code and message, so it matches the fetched data.
				DealsList.getInstance().getDeals()
						.get(dealToUpdate.getProductId())
						.setPurchasable(dealToUpdate.isPurchasable());
				DealsList.getInstance().getDeals()
						.get(dealToUpdate.getProductId())
						.setNoPurchasableCode(dealToUpdate.getNoPurchasableCode());
				DealsList.getInstance().getDeals()
						.get(dealToUpdate.getProductId())
						.setNoPurchasableMessage(dealToUpdate.getNoPurchasableMessage());
				LogBZ.d("purchasable: " + dealToUpdate.isPurchasable());
				
				try {
			        AppsFlyerLib.sendTrackingWithEvent(getActivity(), "Deal_" + dealToUpdate.getTitle(), "");
			} catch (Exception e) {
			        LogBZ.printStackTrace(e);
			}
				
				LogGrp.d("grp deal to update mode " + dealToUpdate.getCouponStartMode());
				
				// The fetched deal keeps these fields from the deal already held: sort order,
				// dates, store ids, multiproduct flag, geolocations, insurance id and date
				// strings. It also keeps the held title description when its own is null or empty.
				dealToUpdate.setOrderSort(getCurrentDeal().getOrderSort());
				
				dealToUpdate.setEndDate(getCurrentDeal().getEndDate());
				
				dealToUpdate.setStartDate(getCurrentDeal().getStartDate());
				
				dealToUpdate.setStore_id(getCurrentDeal().getStore_id(ctx));
				
				LogGrp.d("terms "+ dealToUpdate.getTerms());
				
				dealToUpdate.setNivellDetall(DealsList.STATUSFULL);
								

				// Both copies are marked STATUSFULL, so a later recuperaInfo on this page does not
				// start another fetch.
				getCurrentDeal().setNivellDetall(DealsList.STATUSFULL);

				dealToUpdate.setIsMultiproduct(getCurrentDeal().getIsMultiproduct());
				dealToUpdate.setGeoLocations(getCurrentDeal().getGeoLocations());

				LogGrp.d("good description  " + dealToUpdate.getTitleDescription());
				if (dealToUpdate.getTitleDescription() == null
						|| dealToUpdate.getTitleDescription()
								.equalsIgnoreCase("")) {
					dealToUpdate.setTitleDescription(getCurrentDeal()
							.getTitleDescription());
				}
				
				dealToUpdate.setInsuranceId(getCurrentDeal().getInsuranceId());
				
				dealToUpdate.setOriginalStoreId(getCurrentDeal().getOriginalStoreId(ctx));
				
				dealToUpdate.setStringStartDate(getCurrentDeal().getStringStartDate());
				
				dealToUpdate.setStringEndDate(getCurrentDeal().getStringEndDate());
			
				// With more than one child product, the parent moves over and gets this deal's
				// original store id. With exactly one, the fetched deal's parent takes the fetched
				// product id.
				if (getCurrentDeal().getChildProducts().size() > 1 && getCurrentDeal().getParent() != null) {
					dealToUpdate.setParent(getCurrentDeal().getParent());
					dealToUpdate.getParent().setOriginalStoreId(currentDeal.getOriginalStoreId(ctx));
				} else if (getCurrentDeal().getChildProducts().size() == 1 && getCurrentDeal().getParent() != null) {
					dealToUpdate.getParent().setProductId(dealToUpdate.getProductId());
				}
				
				// A fetched deal with exactly one child takes that child's product id and shipping
				// data, so later reads of those fields give the child's values.
				if (dealToUpdate.getChildProducts() != null && dealToUpdate.getChildProducts().size() == 1) {
					dealToUpdate.setProductId(dealToUpdate.getChildProducts().get(0).getProductId());
					dealToUpdate.setUsesShipping(dealToUpdate.getChildProducts().get(0).getUsesShipping());
					dealToUpdate.setShippingStore(dealToUpdate.getChildProducts().get(0).getShippingStore());
					dealToUpdate.setShippingStoreInfo(dealToUpdate.getChildProducts().get(0).getShippingStoreInfo());
				}

				// Only the page in view makes the fetched deal the activity's current deal. Other
				// pages keep their older deal object, which is still marked STATUSFULL above.
				if (position == getDealActivity().vPager.getCurrentItem()) {
					LogGrp.d("position == getDealActivity().vPager.getCurrentItem()" + dealToUpdate.getTitle());
					setCurrentDeal(dealToUpdate);
				}

				configSubfamily(dealToUpdate);

				LogGrp.d("LAYOUT -> " + dealToUpdate.getLayout());

				// Multiproduct pages redraw the child list and return early, skipping the
				// IneedUpdate flag at the end.
				if (esmultiproducto) {
					try {
						configuraChilds();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				} else {

					// Single deals show the activity's buy layout, run its onclick, then redraw
					// the detail page with the merged deal.
					getDealActivity().layoutcomprar.setVisibility(View.VISIBLE);
					getDealActivity().onclick();

					try {
						configurarVista();
					} catch (Exception eio) {
						LogGrp.printStackTrace(eio);
					}
				}
			} else {
				// Failures show only on the page in view. The buy layout hides, and a null result
				// shows the network error text. A non-empty message shows as it is, and an empty
				// one shows nothing.
				if (position == getDealActivity().vPager.getCurrentItem()) {
					getDealActivity().layoutcomprar.setVisibility(View.GONE);
					if(result == null){
						JalvetixConfig.getInstance().showError(ctx, ctx.getResources().getString(R.string.error_networkerror));
					}else if(!result.toString().equalsIgnoreCase(""))
						JalvetixConfig.getInstance().showError(ctx, result.toString());
				}
			}
			// Reached after a single-deal success and after any failure, as long as the fragment
			// is still attached.
			JalvetixConfig.IneedUpdate = true;
		}

	}

}
