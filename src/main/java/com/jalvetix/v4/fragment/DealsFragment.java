/*
 * Shows a scrollable list of deals in one of two modes: browsing a category, when currentCategory
 * is set, or showing a search result with a header that leads back to the previous screen. Every
 * load goes through reloadDeals, which sends the current sort key and filter bounds to
 * WSManager.getFilterOrderDeals. Its callback stores the received page in currentDeals, and
 * configList appends it to the adapter and refreshes the bottom bar. Category mode pages on scroll
 * with the shared currentPage counter. Search mode always asks for page 0 and builds a row of
 * category chips from the first result. The order and filter dialogs change the state fields,
 * clear the lists and reload from page 1.
 */
package com.jalvetix.v4.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bzutils.BZUtils;
import com.jalvetix.jalvetix.DealsActivity;
import com.jalvetix.jalvetix.DealsMapActivity;
import com.jalvetix.jalvetix.DetalleDealActivity;
import com.jalvetix.jalvetix.JalvetixApplication;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.adapters.DealsAdapter;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.GrpDealsCallBack;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Only the category and the search string go into the arguments; deal lists passed to a factory
 * are held only in fields, so a recreated fragment loads its deals again from the service.
 */
public class DealsFragment extends Fragment {

	/**
	 * Replaced with an empty adapter in each onViewCreated; configList appends every received
	 * page, so it holds all the pages shown so far.
	 */
	private DealsAdapter dAdapter;
	public ListView dealList;
	/**
	 * A non-null value selects category mode, which changes the service call, the paging, the
	 * tracking label and the header handling.
	 */
	private Category currentCategory;
	/**
	 * Inflated in both modes but only added to the list in search mode; configCategories still
	 * looks up the chip views inside it.
	 */
	private LinearLayout topSearchLayout;
	/**
	 * Sent to the service in both modes; in category mode it is whatever the arguments held,
	 * possibly null.
	 */
	private String searchString;

	/**
	 * Always hidden here; load progress is shown with MyProgressDialog instead.
	 */
	private ProgressBar progressBar;

	// mainView
	View mainView;
	
	private int lastPosition = 0;

	// Filter

	private int minPrice = 0;
	/**
	 * Integer.MAX_VALUE means no upper price bound; the filter dialog leaves the field blank for
	 * it and getFilterActiveString counts it as off.
	 */
	private int maxPrice = Integer.MAX_VALUE;
	private int minDiscount = 0;
	/**
	 * 100 is the "no upper limit" value for the discount, read the same way as the MAX_VALUE
	 * bounds.
	 */
	private int maxDiscount = 100;
	private int minDistance = 0;
	/**
	 * reloadDeals sends only maxDistance to the service; minDistance feeds the dialog and
	 * getFilterActiveString.
	 */
	private int maxDistance = Integer.MAX_VALUE;

	// Orden
	private enum OrderOptions {
		/**
		 * getSortType maps each value to a server sort key, and showOrderDialog has one row for
		 * each.
		 */
		kOrderJalvetix, kOrderNovedades, kOrderPrice, kOrderRating, kOrderDistance
	};
	
	// Pagination

	private Integer currentPage = 1;
	/**
	 * In search mode this is the whole first result, which the chips are built from; it is kept
	 * when the order or a chip changes.
	 */
	private ArrayList<Deal> totalDeals;
	/**
	 * Holds only the page most recently received, not the accumulated list, which lives in the
	 * adapter.
	 */
	private ArrayList<Deal> currentDeals;
	
	// Search categories
	
	private Category searchCategory;

	private OrderOptions currentOrderSelection = OrderOptions.kOrderJalvetix;

	/**
	 * With no arguments both currentCategory and searchString stay null, so onViewCreated takes
	 * the search branch with an empty search term.
	 */
	public static final DealsFragment newInstance(Activity context) {
		return new DealsFragment();
	}

	public static DealsFragment newInstance(Category category) {
		DealsFragment f = new DealsFragment();
		f.currentCategory = category;
		// Kept in the arguments too, which the system gives back to a fragment it recreates.
		Bundle args = new Bundle();
		args.putSerializable("category", category);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * onViewCreated runs reloadDeals(true, false) for this mode, which clears currentDeals and,
	 * once the service answers, replaces totalDeals with the server's list, so these copies only
	 * last until then.
	 */
	public static DealsFragment newInstance(String searchString,List<Deal> dealsResult) {
		DealsFragment f = new DealsFragment();
		f.searchString = searchString;
		Bundle args = new Bundle();
		args.putString("searchString", searchString);
		f.setArguments(args);
		// Clear arrays
		f.totalDeals = new ArrayList<Deal>();
		f.currentDeals = new ArrayList<Deal>();
		// Store results
		if (dealsResult != null) {
			f.totalDeals.addAll(dealsResult);
			f.currentDeals.addAll(dealsResult);
		}
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the shared flag after the refresh makes it a one-shot signal: later resumes do
		// nothing until something sets it again.
		if (JalvetixConfig.IneedUpdate && dAdapter != null) {
			LogGrp.d("updatejo lista");
			dAdapter.notifyDataSetChanged();
			JalvetixConfig.IneedUpdate = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read back on every view creation, so a fragment the system recreated regains its mode;
		// these values override what the factories put in the fields.
		if (getArguments() != null) {
			currentCategory = (Category) getArguments().getSerializable("category");
			searchString = getArguments().getString("searchString");
		}
		// Inflated without a parent; the fragment manager attaches the returned view.
		mainView = inflater.inflate(R.layout.deals_fragment_layout, null);
		topSearchLayout = (LinearLayout) inflater.inflate(
				R.layout.deals_header_layout, null);
		progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		// Category mode starts from empty lists, so entries from an earlier view of this fragment
		// cannot be added to the new adapter twice.
		if (currentCategory != null) {
			// Cleans arrays
			if (currentDeals != null) {
				currentDeals.clear();
			}
			if (totalDeals != null) {
				totalDeals.clear();
			}
			
			JalvetixApplication.pushToTagManager(
					getDealsActivity(), "lastSubfamily",
					currentCategory.getId());
			// configCategories breaks ties between chips with getLastClickFromCategory, on the
			// same config object this writes to.
			JalvetixConfig.getInstance().setLastClickToCategory(getActivity(), currentCategory);
		} else {
			// Hides keyboard
			BZUtils.hideKeyboard(getActivity());
		}

		return mainView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// mainView is the view onCreateView returned, so it is the same object as the view
		// parameter.
		dealList = (ListView) mainView.findViewById(R.id.dealsList);
		dAdapter = new DealsAdapter(getActivity(), new ArrayList<Deal>());

		// Reload deals
		if (currentCategory != null) {
			try {
				reloadDeals();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// The search field works as a button: it cannot take focus, and a click goes back to
			// the previous screen, where the search can be changed.
			RobotoEditText searchEdit = (RobotoEditText) topSearchLayout
					.findViewById(R.id.homeSearchEdit);
			searchEdit.setText(searchString);
			searchEdit.setFocusable(false);
			searchEdit.setClickable(true);
			searchEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getDealsActivity().goBack();
				}
			});
			RobotoButton searchButton = (RobotoButton) topSearchLayout
					.findViewById(R.id.homeSearchButton);
			searchButton.setBackgroundResource(R.color.deal_distance_gray);
			searchButton.setText(getString(R.string.alerta_cancelar));
			RelativeLayout searchLayout = (RelativeLayout) topSearchLayout
					.findViewById(R.id.dealsSearchLayout);
			searchLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getDealsActivity().goBack();
				}
			});
			topSearchLayout.setVisibility(View.VISIBLE);
			// The header is added before setAdapter below, an order older ListView versions
			// require for header views.
			dealList.addHeaderView(topSearchLayout);
			try {
				// The first argument makes the callback keep the result as totalDeals and build
				// the category chips from it.
				reloadDeals(true, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The adapter is attached after the header so the header appears above the first deal row.
		dealList.setAdapter(dAdapter);
		// trackEvent
		trackEvent();
	}
	
	/**
	 * Groups totalDeals by each deal's main category id and draws one chip per group after an
	 * "All" chip. The row is shown only when there are at least two groups; with a single group it
	 * is hidden. Chip clicks call this again, so it rebuilds the row from totalDeals each time.
	 */
	private void configCategories() {
		HorizontalScrollView categoriesScroll = (HorizontalScrollView) topSearchLayout
				.findViewById(R.id.dealsSearchCategoriesScroll);
		// Keyed by main category id; HashMap order is arbitrary, so the sort below sets the order
		// of the chips.
		HashMap<String, Category> categories = new HashMap<String, Category>();
		for (Deal d : totalDeals) {
			if (categories.containsKey(d.getMainCategory())) {
				categories.get(d.getMainCategory()).getDeals().add(d);
			} else {
				Category c = new Category();
				c.setId(d.getMainCategory());
				c.setDeals(new ArrayList<Deal>());
				c.getDeals().add(d);
				// Takes the display name from the first configured category that equals the new
				// one; with no match the name stays unset.
				for (Category category : JalvetixConfig.getInstance().getCategorias()) {
					if (category.equals(c)) {
						c.setName(category.getName());
						break;
					}
				}
				categories.put(c.getId(), c);
			}
		}
		if (categories.size() > 1) {
			// Order preValue
			Iterator<String> iterator = categories.keySet().iterator();
			ArrayList<Category> sortCategories = new ArrayList<Category>();
			while (iterator.hasNext()) {
				Category category = categories.get(iterator.next());
				sortCategories.add(category);
			}
			// Sort
			Collections.sort(sortCategories, new Comparator<Category>() {
				public int compare(Category c1, Category c2) {
					if (c1.getDeals().size() != c2.getDeals().size()) {
						// The minus sign makes larger groups come first: sizes 5 and 3 give -(5
						// compareTo 3) = -1, so the group of 5 comes before the group of 3.
						return -(new Integer(c1.getDeals().size()))
								.compareTo(new Integer(c2.getDeals().size()));
					} else {
						// Groups of equal size are put in ascending order of the value each
						// category's last click returns.
						return JalvetixConfig.getInstance()
								.getLastClickFromCategory(c1.getId())
								.compareTo(
										JalvetixConfig.getInstance()
												.getLastClickFromCategory(
														c2.getId()));
					}
				}
			});
			LinearLayout categoriesLayout = (LinearLayout) topSearchLayout
					.findViewById(R.id.dealsSearchCategoriesLayout);
			// Clearing first keeps repeated calls from adding duplicate chips.
			categoriesLayout.removeAllViews();
			categoriesScroll.setVisibility(View.VISIBLE);
			{
				// Add Todas
				LinearLayout cell = (LinearLayout) getActivity()
						.getLayoutInflater().inflate(
								R.layout.cell_search_category_layout, null);
				RobotoTextView text = (RobotoTextView) cell
						.findViewById(R.id.searchCategoryText);
				// A pseudo-category covering every deal; reloadDeals turns the id "All" into a
				// null category id, which asks for all categories.
				Category category = new Category();
				category.setId("All");
				category.setDeals(totalDeals);
				category.setName(getString(R.string.search_TodasCategoriasLabel));
				configCategoryText(text, category);
				categoriesLayout.addView(cell);
			}
			for (Category category : sortCategories) {
				LinearLayout cell = (LinearLayout) getActivity()
						.getLayoutInflater().inflate(
								R.layout.cell_search_category_layout, null);
				RobotoTextView text = (RobotoTextView) cell
						.findViewById(R.id.searchCategoryText);
				configCategoryText(text, category);
				categoriesLayout.addView(cell);
			}
		} else {
			categoriesScroll.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Styles a chip and wires its click. When nothing is selected yet, the first chip styled
	 * becomes the selection, which is "All" since it is added first. The selected chip is drawn
	 * filled and has no click listener; the others get an outline and a listener that selects
	 * them.
	 */
	private void configCategoryText(RobotoTextView textView,Category category) {
		if (searchCategory == null) {
			searchCategory = category;
		}
		textView.setTag(category);
		textView.setText(category.getName());
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new selection must be stored before configCategories so the rebuilt row
				// shows it selected. The reload that follows does not rebuild the chips, so
				// totalDeals stays the first search result.
				searchCategory = (Category)v.getTag();
				configCategories();
				currentDeals.clear();
				dAdapter.getDeals().clear();
				try {
					reloadDeals();
				} catch (JSONException e) {
					LogGrp.printStackTrace(e);
				}
			}
		};
		if (searchCategory.equals(category)) {
			textView.setBackgroundResource(R.color.navbar_blue);
			textView.setTextColor(Color.WHITE);
			textView.setOnClickListener(null);
		} else {
			textView.setBackgroundResource(R.drawable.search_category_border);
			textView.setTextColor(getActivity().getResources().getColor(R.color.navbar_blue));
			textView.setOnClickListener(clickListener);
		}
		// Setting a background resource can replace the view's padding with the drawable's
		// padding, so the padding is set after it.
		int padding = (int) getActivity().getResources().getDimension(R.dimen.padding_10);
		textView.setPadding(padding, padding, padding, padding);
	}

	/**
	 * Appends the latest page to the adapter and refreshes the list and the bottom bar. A deal
	 * click opens DetalleDealActivity for the Deal stored as the clicked view's tag, passing its
	 * product id.
	 */
	private void configList() {

		OnClickListener escolta = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						DetalleDealActivity.class);
				intent.putExtra("onlydeal", true);
				intent.putExtra("selectedDeal", ((Deal) v.getTag())
						.getProductId());
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.slide_in_from_right, R.anim.nothing);
			}
		};

		dAdapter.setEscolta(escolta);
		
		// Appending keeps earlier pages visible while paging. If the adapter has no list yet it
		// takes currentDeals itself, and from then on clearing currentDeals also empties the
		// adapter.
		if (dAdapter.getDeals() != null) {
			dAdapter.getDeals().addAll(currentDeals);
		} else {
			dAdapter.setDeals(currentDeals);
		}
		
		dAdapter.notifyDataSetChanged();
		// Runs after the append so the map check sees the newly received deals.
		configBottomBar();

	}

	/**
	 * Wires the order, filter and map buttons and shows the map button only when at least one
	 * listed deal is localizable. It runs after each page, and setOnClickListener replaces the
	 * earlier listeners, so they do not pile up.
	 */
	private void configBottomBar() {

		LinearLayout orderLayout = (LinearLayout) mainView
				.findViewById(R.id.dealsOptionsOrderLayout);
		LinearLayout filterLayout = (LinearLayout) mainView
				.findViewById(R.id.dealsOptionsFilterLayout);
		LinearLayout mapLayout = (LinearLayout) mainView
				.findViewById(R.id.dealsOptionsMapLayout);

		orderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOrderDialog();
			}
		});
		filterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFilterDialog();
			}
		});
		mapLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMap();
			}
		});

		// Comprobamos localizables
		boolean showMap = false;
		// Every listed deal is checked, as the map shows every listed deal, not only the latest
		// page.
		if (dAdapter != null && dAdapter.getCount() > 0) {
			for (Deal deal : dAdapter.getDeals()) {
				if (deal.isLocalizable()) {
					showMap = true;
					break;
				}
			}
		}
		if (showMap) {
			mapLayout.setVisibility(View.VISIBLE);
		} else {
			mapLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Pairs a category id with a count; it resolves a display name from the configured categories.
	 */
	private class SearchCategory {

		String categoryId;
		int times;

		/**
		 * Returns the name of the configured category whose id matches, or the "all categories"
		 * label when none does, for example when categoryId is "All".
		 */
		String getCategoryName() {
			for (Category category : JalvetixConfig.getInstance()
					.getCategorias()) {
				if (category.getId().equals(categoryId)) {
					return category.getName();
				}
			}
			return getString(R.string.search_TodasCategoriasLabel);
		}

		/**
		 * Equality uses the category id only; the argument must be a SearchCategory and categoryId
		 * must be non-null.
		 */
		@Override
		public boolean equals(Object o) {
			return categoryId.equals(((SearchCategory) o).categoryId);
		}
	}

	/**
	 * Returns null when the host is another activity; the back actions in onViewCreated use the
	 * result without checking.
	 */
	private DealsActivity getDealsActivity() {
		if (getActivity() instanceof DealsActivity) {
			return (DealsActivity) getActivity();
		}
		return null;
	}

	/**
	 * Each row is tagged with its OrderOptions value so a single listener can serve all rows and
	 * read the choice from the tag. The current choice is the only row whose check icon is
	 * visible.
	 */
	private void showOrderDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_order_deals_layout);
		// Bind items
		RelativeLayout jalvetixLayout = (RelativeLayout) dialog
				.findViewById(R.id.orderJalvetixLayout);
		jalvetixLayout.setTag(OrderOptions.kOrderJalvetix);
		final ImageView jalvetixIcon = (ImageView) dialog
				.findViewById(R.id.orderJalvetixIcon);
		RelativeLayout novedadesLayout = (RelativeLayout) dialog
				.findViewById(R.id.orderNovedadesLayout);
		novedadesLayout.setTag(OrderOptions.kOrderNovedades);
		final ImageView novedadesIcon = (ImageView) dialog
				.findViewById(R.id.orderNovedadesIcon);
		RelativeLayout priceLayout = (RelativeLayout) dialog
				.findViewById(R.id.orderPriceLayout);
		priceLayout.setTag(OrderOptions.kOrderPrice);
		final ImageView priceIcon = (ImageView) dialog
				.findViewById(R.id.orderPriceIcon);
		RelativeLayout ratingLayout = (RelativeLayout) dialog
				.findViewById(R.id.orderRatingLayout);
		ratingLayout.setTag(OrderOptions.kOrderRating);
		final ImageView ratingIcon = (ImageView) dialog
				.findViewById(R.id.orderRatingIcon);
		RelativeLayout distanceLayout = (RelativeLayout) dialog
				.findViewById(R.id.orderDistanceLayout);
		distanceLayout.setTag(OrderOptions.kOrderDistance);
		final ImageView distanceIcon = (ImageView) dialog
				.findViewById(R.id.orderDistanceIcon);

		// Checks distance layout
		if (JalvetixConfig.getInstance().getLocation() == null) {
			distanceLayout.setVisibility(View.GONE);
		}

		// Set current order selection
		switch (currentOrderSelection) {
		case kOrderJalvetix:
			jalvetixIcon.setVisibility(View.VISIBLE);
			novedadesIcon.setVisibility(View.INVISIBLE);
			priceIcon.setVisibility(View.INVISIBLE);
			ratingIcon.setVisibility(View.INVISIBLE);
			distanceIcon.setVisibility(View.INVISIBLE);
			break;
		case kOrderNovedades:
			jalvetixIcon.setVisibility(View.INVISIBLE);
			novedadesIcon.setVisibility(View.VISIBLE);
			priceIcon.setVisibility(View.INVISIBLE);
			ratingIcon.setVisibility(View.INVISIBLE);
			distanceIcon.setVisibility(View.INVISIBLE);
			break;
		case kOrderPrice:
			jalvetixIcon.setVisibility(View.INVISIBLE);
			novedadesIcon.setVisibility(View.INVISIBLE);
			priceIcon.setVisibility(View.VISIBLE);
			ratingIcon.setVisibility(View.INVISIBLE);
			distanceIcon.setVisibility(View.INVISIBLE);
			break;
		case kOrderRating:
			jalvetixIcon.setVisibility(View.INVISIBLE);
			novedadesIcon.setVisibility(View.INVISIBLE);
			priceIcon.setVisibility(View.INVISIBLE);
			ratingIcon.setVisibility(View.VISIBLE);
			distanceIcon.setVisibility(View.INVISIBLE);
			break;
		case kOrderDistance:
			jalvetixIcon.setVisibility(View.INVISIBLE);
			novedadesIcon.setVisibility(View.INVISIBLE);
			priceIcon.setVisibility(View.INVISIBLE);
			ratingIcon.setVisibility(View.INVISIBLE);
			distanceIcon.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OrderOptions order = (OrderOptions) view.getTag();
				// Picking the current order only closes the dialog. Any other choice restarts from
				// page 1 with the page list and the adapter cleared; totalDeals, the search result
				// the category bar is built from, stays.
				if (order != currentOrderSelection) {
					currentOrderSelection = order;
					// Reset current page
					try {
						// Only category mode sends currentPage; search mode always asks for page
						// 0, so the reset matters only there.
						currentPage = 1;
						currentDeals = new ArrayList<Deal>();
						dAdapter.getDeals().clear();
						reloadDeals();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}
		};

		jalvetixLayout.setOnClickListener(clickListener);
		novedadesLayout.setOnClickListener(clickListener);
		priceLayout.setOnClickListener(clickListener);
		ratingLayout.setOnClickListener(clickListener);
		distanceLayout.setOnClickListener(clickListener);

		dialog.show();
	}

	/**
	 * Fields are filled only for bounds that differ from their defaults, so a blank field means no
	 * bound. Apply parses every field and reloads from page 1; Reset restores every default and
	 * reloads.
	 */
	private void showFilterDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_filter_deals_layout);
		// Bind views
		final RobotoEditText filterPriceMin = (RobotoEditText) dialog
				.findViewById(R.id.filterPriceMin);
		final RobotoEditText filterPriceMax = (RobotoEditText) dialog
				.findViewById(R.id.filterPriceMax);
		final RobotoEditText filterDiscountMin = (RobotoEditText) dialog.findViewById(R.id.filterDiscountMin);
		final RobotoEditText filterDiscountMax = (RobotoEditText) dialog.findViewById(R.id.filterDiscountMax);
		final RobotoEditText filterDistanceMin = (RobotoEditText) dialog.findViewById(R.id.filterDistanceMin);
		final RobotoEditText filterDistanceMax = (RobotoEditText) dialog.findViewById(R.id.filterDistanceMax);

		// Set done in edit text
		filterPriceMin.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filterPriceMax.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filterDiscountMin.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filterDiscountMax.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filterDistanceMin.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filterDistanceMax.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Set current parameters
		if (minPrice > 0) {
			filterPriceMin.setText("" + minPrice);
		}
		if (maxPrice < Integer.MAX_VALUE) {
			filterPriceMax.setText("" + maxPrice);
		}
		if (minDiscount > 0) {
			filterDiscountMin.setText("" + minDiscount);
		}
		if (maxDiscount < 100) {
			filterDiscountMax.setText("" + maxDiscount);
		}
		if (minDistance > 0) {
			filterDistanceMin.setText("" + minDistance);
		}
		if (maxDistance < Integer.MAX_VALUE) {
			filterDistanceMax.setText("" + maxDistance);
		}

		RobotoButton filter = (RobotoButton) dialog
				.findViewById(R.id.filterFiltrar);
		filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Integer.parseInt throws on blank or non-integer text, so such input falls back
				// to the default: a blank or "12.5" minimum price becomes 0. A negative value such
				// as "-5" parses, but the dialog will not show it again because it is not above 0.
				try {
					minPrice = Integer.parseInt(filterPriceMin.getText()
							.toString());
				} catch (Exception e) {
					// If Exception default value
					minPrice = 0;
				}
				try {
					maxPrice = Integer.parseInt(filterPriceMax.getText()
							.toString());
				} catch (Exception e) {
					// If Exception default value
					maxPrice = Integer.MAX_VALUE;
				}
				try {
					minDiscount = Integer.parseInt(filterDiscountMin.getText()
							.toString());
				} catch (Exception e) {
					// If Exception default value
					minDiscount = 0;
				}
				try {
					maxDiscount = Integer.parseInt(filterDiscountMax.getText()
							.toString());
				} catch (Exception e) {
					// If Exception default value
					maxDiscount = 100;
				}
				try {
					minDistance = Integer.parseInt(filterDistanceMin.getText()
							.toString());
				} catch (Exception e) {
					// If Exception default value
					minDistance = 0;
				}
				try {
					maxDistance = Integer.parseInt(filterDistanceMax.getText()
							.toString());
				} catch (Exception e) {
					// If Exception default value
					maxDistance = Integer.MAX_VALUE;
				}
				// Clears the lists and reloads from page 1 with the new bounds.
				try {
					configFilter();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Track event
				trackEvent();
				dialog.dismiss();
			}
		});

		RobotoButton restablecer = (RobotoButton) dialog
				.findViewById(R.id.filterRestablecer);
		restablecer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same defaults as the field declarations, so getFilterActiveString reports OFF
				// afterwards.
				minPrice = 0;
				maxPrice = Integer.MAX_VALUE;
				minDiscount = 0;
				maxDiscount = 100;
				minDistance = 0;
				maxDistance = Integer.MAX_VALUE;
				currentPage = 1;
				lastPosition = 0;
				currentDeals.clear();
				dAdapter.getDeals().clear();
				try {
					reloadDeals();
				} catch (JSONException e) {
					LogGrp.printStackTrace(e);
				}
				trackEvent();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Restarts paging: the page list and the adapter are emptied and currentPage returns to 1
	 * before the new request goes out.
	 */
	private void configFilter() throws JSONException {
		// Clears array
		currentDeals.clear();
		currentPage = 1;
		try {
			dAdapter.getDeals().clear();
		} catch (Exception e) {
			LogGrp.printStackTrace(e);
		}
		// Reload data
		reloadDeals();
	}
	
	/**
	 * Builds an analytics label from the mode, the category name or search text, the store's
	 * segment label and the filter state. For example, a category named X in a store whose segment
	 * label is S, with no filter set, gives "allOffers_X_S_lista_filtradoOFF".
	 */
	private void trackEvent() {
		if (currentCategory != null) {
			JalvetixConfig
					.getInstance()
					.trackEvent(
							getActivity(),
							null,
							"allOffers_"
									+ currentCategory.getName()
									+ "_"
									+ JalvetixConfig.getInstance()
											.getCurrentStore(getActivity())
											.getSegmentLabel() + "_lista_filtrado" + getFilterActiveString());
		} else {
			JalvetixConfig
					.getInstance()
					.trackEvent(
							getActivity(),
							null,
							"search_"
									+ searchString
									+ "_"
									+ JalvetixConfig.getInstance()
											.getCurrentStore(getActivity())
											.getSegmentLabel() + "_lista_filtrado" + getFilterActiveString());
		}
	}
	
	/**
	 * ON as soon as any bound differs from its default; maxDiscount 50 alone is enough.
	 */
	private String getFilterActiveString() {
		boolean active;
		if (maxDiscount < 100 || minDiscount > 0 || minDistance > 0 || maxDistance < Integer.MAX_VALUE || minPrice > 0 || maxPrice < Integer.MAX_VALUE) {
			active = true;
		} else {
			active = false;
		}
		return (active ? "ON" : "OFF");
	}

	/**
	 * A plain reload: no chip rebuild, and the lists are cleared first.
	 */
	private void reloadDeals() throws JSONException {
		reloadDeals(false, false);
	}

	/**
	 * Unless fromPagination is set, it clears the adapter and the current page list first; it
	 * never resets currentPage, so callers that restart set it to 1 first. A progress dialog stays
	 * up until the callback fires. Category requests carry currentPage, and search requests always
	 * carry 0.
	 */
	private void reloadDeals(final boolean configCategories, final boolean fromPagination) throws JSONException {

		if (!fromPagination) {
			// Clear current adapter
			try {
				dAdapter.getDeals().clear();
				dAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogGrp.printStackTrace(e);
			}
			if (currentDeals != null) {
				currentDeals.clear();
			}
		}

		final MyProgressDialog dialog = new MyProgressDialog(getActivity());
		dialog.mostra();

		GrpDealsCallBack callBack = new GrpDealsCallBack() {
			@Override
			public void onSucces(List<Deal> dealsResult) {
				LogGrp.d("Reload deals fragment received" + dealsResult.size()
						+ "current page " + String.valueOf(currentPage));
				dialog.amaga();
				// A reply that arrives after the fragment has left its activity is dropped once
				// the dialog is hidden, before any view or field is touched.
				if (getActivity() == null) {
					return;
				}
				// Count pagination
				currentPage++;
				if (dealsResult.size() > 0) 
				{
					// Reload data
					if (currentDeals == null) {
						currentDeals = new ArrayList<Deal>();
					}
					currentDeals.clear();
					currentDeals.addAll(dealsResult);
					configList();
				} 
				if (currentCategory != null && dealsResult.size() > 0) {
					// A non-empty category page installs a new listener, which starts at count 0
					// with loading set, so it first records the current item count and then asks
					// for the next page near the end. An empty page installs a listener that does
					// nothing, which stops paging.
					dealList.setOnScrollListener(new EndlessScrollListener() {
						@Override
						public void onLoadMore(int page, int totalItemsCount) {
							try {
								reloadDeals(false, true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					// No more pagination
					dealList.setOnScrollListener(new OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

						}
					});
				}
				if (configCategories) {
					// Requires the service to hand back an ArrayList, because the list is cast
					// rather than copied.
					totalDeals = (ArrayList<Deal>) dealsResult;
					configCategories();
				}
				// The no-result error appears only when nothing is listed and nothing arrived, so
				// an empty later page under existing rows shows no error.
				if ((dAdapter == null || dAdapter.getDeals() == null || dAdapter
						.getDeals().size() <= 0) && dealsResult.size() == 0) {
					// Refresh adapter
					try {
						dAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						LogGrp.printStackTrace(e);
					}
					JalvetixConfig
							.getInstance()
							.showError(
									getActivity(),
									getString(R.string.error_no_result));
				}
			}

			@Override
			public void onError(Exception e) {
				dialog.amaga();
				LogGrp.printStackTrace(e);
			}
		};

		if (currentCategory != null) {
			WSManager.getInstance().getFilterOrderDeals(
					getActivity(),
					JalvetixConfig.getInstance()
							.getCurrentStore(getActivity()).getStoreId(),
					currentCategory.getId(), searchString, getSortType(),
					maxDistance, minPrice, maxPrice, minDiscount, maxDiscount,
					callBack, currentPage);
		} else {
			String categoryId = null;
			// No chip selected, or "All" selected, sends a null category id, so the search covers
			// every category.
			if (searchCategory != null && !searchCategory.getId().equals("All")) {
				categoryId = searchCategory.getId();
			}
			WSManager.getInstance().getFilterOrderDeals(
					getActivity(),
					JalvetixConfig.getInstance()
							.getCurrentStore(getActivity()).getStoreId(),
					categoryId, searchString, getSortType(),
					maxDistance, minPrice, maxPrice, minDiscount, maxDiscount,
					callBack, 0);
		}
	}

	/**
	 * Maps the current order to the key the service expects; all five values are covered, so the
	 * empty default is not returned for any of them.
	 */
	private String getSortType() {
		String sortType = "";
		switch (currentOrderSelection) {
		case kOrderJalvetix:
			sortType = "sel";
			break;
		case kOrderNovedades:
			sortType = "news";
			break;
		case kOrderPrice:
			sortType = "price";
			break;
		case kOrderRating:
			sortType = "mvp";
			break;
		case kOrderDistance:
			sortType = "gps";
			break;
		default:
			break;
		}
		return sortType;
	}

	private void showMap() {
		Intent intent = new Intent(getActivity(), DealsMapActivity.class);
		intent.putExtra("", "");
		// The map reads every listed deal through the shared config, so the adapter's whole list
		// is stored there before the activity starts.
		JalvetixConfig.getInstance().setSearchResult(dAdapter.getDeals());
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_from_right,
				R.anim.nothing);
	}
	
	/**
	 * Calls onLoadMore when the user scrolls near the end of the list, then waits until the item
	 * count grows before it can fire again. Being an inner class, its onLoadMore implementations
	 * can call the fragment's methods; this fragment builds it with the no-argument constructor.
	 */
	public abstract class EndlessScrollListener implements OnScrollListener {
		// How many items before the end of the list more data starts loading
		private int visibleThreshold = 5;
		// The index of the current page number of results you have where 0 is the first page of results
		private int currentPage = 0;
		// The total items in the dataset last time this method was called, so we can tell if the data set have been updated.
		private int previousTotalItemCount = 0;
		// True if we are still waiting for the data set to be updated.
		private boolean loading = true;
		// Sets the starting page index
		private int startingPageIndex = 0;

		public EndlessScrollListener() {
		}
		
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}
		
		public EndlessScrollListener(int visibleThreshold, int startPage) {
		        this.visibleThreshold = visibleThreshold;
		        this.startingPageIndex = startPage;
		        this.currentPage = startPage;
		}
		
		// This happens many times a second during a scroll, so be wary of the code you place here
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// If the total item count has shrunk, the list was reset
			if (totalItemCount < previousTotalItemCount) {
				this.currentPage = this.startingPageIndex;
				this.previousTotalItemCount = totalItemCount;
				// An empty list leaves it waiting for the first items to arrive before any load
				// can start.
				if (totalItemCount == 0) { this.loading = true; }
			}
			
			// If it's still loading, we check to see if the data set count has changed, if so we conclude it has finished loading and update the current page
			// number and total item count.
			if (loading && (totalItemCount > previousTotalItemCount)) {
				loading = false;
				previousTotalItemCount = totalItemCount;
				currentPage++;
			}
			// If it isn't currently loading, we check to see if we have breached the visibleThreshold and need to reload more data.
			// If we do need to reload some more data, we execute onLoadMore to fetch the data.
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// Example with the default threshold of 5: 20 items, 8 visible and first visible
				// index 7 give 20 - 8 = 12 <= 7 + 5 = 12, so the next page is requested and
				// loading stays set until the count grows.
				onLoadMore(currentPage + 1, totalItemCount);
			    loading = true;
			}
		}

		// Defines the process for actually loading more data based on page
		public abstract void onLoadMore(int page, int totalItemsCount);

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
	}

}
