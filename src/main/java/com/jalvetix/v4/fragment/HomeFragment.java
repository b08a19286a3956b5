/*
 * Builds the home screen: a banner of up to four categories with a link to all categories, two
 * horizontal lists of deals fetched from the web service, a two-column grid of special selection
 * banners, and a search box that switches the host to the search fragment. Each deal list is set
 * up in two passes: while its field is null the section is hidden and a request is sent, and the
 * callback stores the result and calls the same method again to build the adapter and show the
 * section. The fragment adds itself to the HomeActivity listener list in onCreateView and removes
 * itself in onDestroyView. In between, onCategoriesLoaded rebuilds the banner and then either
 * refetches the deals or redraws the current lists. onPause clears both deal lists, so the next
 * configure call fetches them again.
 */
package com.jalvetix.v4.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bzutils.BZUtils;
import com.devsmart.android.ui.HorizontalListView;
import com.jalvetix.jalvetix.AllCategoriesActivity;
import com.jalvetix.jalvetix.DealsActivity;
import com.jalvetix.jalvetix.DetalleCategoriaActivity;
import com.jalvetix.jalvetix.DetalleDealActivity;
import com.jalvetix.jalvetix.JalvetixApplication;
import com.jalvetix.jalvetix.HomeActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.adapters.LayoutAdapter;
import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.listener.CategoriesListener;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.SpecialSelection;
import com.jalvetix.v4.utils.GrpDealsCallBack;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements CategoriesListener so the host activity can call onCategoriesLoaded on it while the
 * fragment is on its list.
 */
public class HomeFragment extends Fragment implements CategoriesListener {

	/**
	 * Section containers found in onCreateView. Every config method reads them, so those methods
	 * must run only after onCreateView.
	 */
	private LinearLayout categoriesLayout;
	private LinearLayout masVendidosLayout;
	private LinearLayout masValoradosLayout;
	private LinearLayout seleccionEspecialLayout;

	/**
	 * Null means not loaded. The config methods fetch when the field is null and render when it is
	 * set. onPause and the reload paths reset them to null.
	 */
	public ArrayList<Deal> soldDeals;
	public ArrayList<Deal> ratedDeals;
	/**
	 * Read only in the sold-deals error callback, which hides the dialog if one is set.
	 */
	MyProgressDialog progress;

	/**
	 * Filled on the first configSpecialSelection call and not reset in this class, so the banners
	 * are fetched once per fragment instance.
	 */
	private ArrayList<SpecialSelection> specialSelections;

	/**
	 * Kept as fields so onCategoriesLoaded can call notifyDataSetChanged and the item click
	 * handlers can map a position back to a deal.
	 */
	private LayoutAdapter soldDealsAdapter;
	private LayoutAdapter ratedDealsAdapter;

	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Registering here is what makes onCategoriesLoaded run for this fragment, until
		// onDestroyView removes it. The host must be a HomeActivity, because getHomeActivity
		// returns null otherwise and this call dereferences it.
		getHomeActivity().getCategoriesListeners().add(this);

		// Inflated with no parent, so the root view takes no layout params from the container.
		View mainView = inflater.inflate(R.layout.home_fragment_layout, null);

		categoriesLayout = (LinearLayout) mainView.findViewById(R.id.homeCategoriesLayout);
		masVendidosLayout = (LinearLayout) mainView.findViewById(R.id.homeMasVendidosLayout);
		masValoradosLayout = (LinearLayout) mainView.findViewById(R.id.homeMasValoradosLayout);
		seleccionEspecialLayout = (LinearLayout) mainView.findViewById(R.id.homeEspecialLayout);

		return mainView;
	}

	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// The category banner and both deal lists are set up only when categories are available.
		// Otherwise onCategoriesLoaded sets them up later. The special selection below runs in
		// either case.
		if (JalvetixConfig.getInstance().getCategorias() != null) {

			this.configCategoriesBanner();

			// Clearing the field first forces a new request even if a list is still held from
			// before.
			this.soldDeals = null;
			this.configSoldDeals();

			this.ratedDeals = null;
			this.configRatedDeals();

		}

		// Any exception from building the banners is only printed, so the search box below still
		// gets wired.
		try {
			this.configSpecialSelection();
		} catch (Exception f) {
			f.printStackTrace();
		}

		LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.homeSearchMainLayout);
		searchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				getHomeActivity().selectItem(HomeActivity.FragmentKeys.kBuscador);

			}
		});

		RobotoEditText searchEdit = (RobotoEditText) view.findViewById(R.id.homeSearchEdit);
		// Not focusable, so a tap does not open the keyboard here. The click instead moves to the
		// search fragment, like a tap on the surrounding layout.
		searchEdit.setFocusable(false);
		searchEdit.setClickable(true);
		searchEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getHomeActivity().selectItem(HomeActivity.FragmentKeys.kBuscador);
			}
		});

	}

	/**
	 * Fills up to four fixed slots from the sorted list, in order. Slots past the list size are
	 * left as inflated: with two categories, slots 3 and 4 get no listener, image or text. Each
	 * image URL is the base string, the screen density type and the category id joined with "/",
	 * plus ".png". A category with id 12 ends in "/12.png".
	 */
	public void configCategoriesBanner() {

		if (JalvetixConfig.getInstance().getSortedCategories() != null) {

			if (JalvetixConfig.getInstance().getSortedCategories().size() > 0) {

				final Category category1 = JalvetixConfig.getInstance().getSortedCategories().get(0);
				RelativeLayout homeCategory1 = (RelativeLayout) categoriesLayout.findViewById(R.id.homeCategoria1);
				ImageView homeCategoryImg1 = (ImageView) categoriesLayout.findViewById(R.id.homeCategoria1Img);
				RobotoTextView homeCategoryText1 = (RobotoTextView) categoriesLayout.findViewById(R.id.homeCategoria1Text);
				homeCategory1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(getActivity(), DetalleCategoriaActivity.class);
						// Passing the Category object as an extra needs it to be Serializable or
						// Parcelable.
						intent.putExtra("category", category1);
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

					}
				});

				GrpImageLoader.loadUrlOnImageView(homeCategoryImg1, getString(R.string.urlimagesdirectorioazul) + "/" + JalvetixConfig.getInstance().getTypeDensityScreen(getHomeActivity()) + "/" + category1.getId() + ".png", R.drawable.placeholdergroupaliagris, this.getActivity());

				homeCategoryText1.setText(category1.getName());

			}

			if (JalvetixConfig.getInstance().getSortedCategories().size() > 1) {

				final Category category2 = JalvetixConfig.getInstance().getSortedCategories().get(1);
				RelativeLayout homeCategory2 = (RelativeLayout) categoriesLayout.findViewById(R.id.homeCategoria2);
				ImageView homeCategoryImg2 = (ImageView) categoriesLayout.findViewById(R.id.homeCategoria2Img);
				RobotoTextView homeCategoryText2 = (RobotoTextView) categoriesLayout.findViewById(R.id.homeCategoria2Text);
				homeCategory2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(getActivity(), DetalleCategoriaActivity.class);
						intent.putExtra("category", category2);
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

					}
				});

				GrpImageLoader.loadUrlOnImageView(homeCategoryImg2, getString(R.string.urlimagesdirectorioazul) + "/" + JalvetixConfig.getInstance().getTypeDensityScreen(getHomeActivity()) + "/" + category2.getId() + ".png", R.drawable.placeholdergroupaliagris, this.getActivity());

				homeCategoryText2.setText(category2.getName());
			}

			if (JalvetixConfig.getInstance().getSortedCategories().size() > 2) {

				final Category category3 = JalvetixConfig.getInstance().getSortedCategories().get(2);
				RelativeLayout homeCategory3 = (RelativeLayout) categoriesLayout.findViewById(R.id.homeCategoria3);
				ImageView homeCategoryImg3 = (ImageView) categoriesLayout.findViewById(R.id.homeCategoria3Img);
				RobotoTextView homeCategoryText3 = (RobotoTextView) categoriesLayout.findViewById(R.id.homeCategoria3Text);
				homeCategory3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(getActivity(), DetalleCategoriaActivity.class);
						intent.putExtra("category", category3);
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

					}
				});

				GrpImageLoader.loadUrlOnImageView(homeCategoryImg3, getString(R.string.urlimagesdirectorioazul) + "/" + JalvetixConfig.getInstance().getTypeDensityScreen(getHomeActivity()) + "/" + category3.getId() + ".png", R.drawable.placeholdergroupaliagris, this.getActivity());

				homeCategoryText3.setText(category3.getName());
			}

			if (JalvetixConfig.getInstance().getSortedCategories().size() > 3) {

				final Category category4 = JalvetixConfig.getInstance().getSortedCategories().get(3);
				RelativeLayout homeCategory4 = (RelativeLayout) categoriesLayout.findViewById(R.id.homeCategoria4);
				ImageView homeCategoryImg4 = (ImageView) categoriesLayout.findViewById(R.id.homeCategoria4Img);
				RobotoTextView homeCategoryText4 = (RobotoTextView) categoriesLayout.findViewById(R.id.homeCategoria4Text);
				homeCategory4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(getActivity(), DetalleCategoriaActivity.class);
						intent.putExtra("category", category4);
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

					}
				});

				GrpImageLoader.loadUrlOnImageView(homeCategoryImg4, getString(R.string.urlimagesdirectorioazul) + "/" + JalvetixConfig.getInstance().getTypeDensityScreen(getHomeActivity()) + "/" + category4.getId() + ".png", R.drawable.placeholdergroupaliagris, this.getActivity());

				homeCategoryText4.setText(category4.getName());
			}

			// Wired whenever the sorted list is non-null, even when it is empty.
			RelativeLayout masCategorias = (RelativeLayout) categoriesLayout.findViewById(R.id.homeMasCategoriasLayout);
			masCategorias.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Intent intent = new Intent(getActivity(), AllCategoriesActivity.class);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

				}
			});

			categoriesLayout.setVisibility(View.VISIBLE);

		} else {
			// A null sorted list hides the whole banner.
			categoriesLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * First pass: hide the section and request the list. Second pass, from the callback: build the
	 * list view and show the section.
	 */
	public void configSoldDeals() {

		if (soldDeals == null) {

			masVendidosLayout.setVisibility(View.GONE);

			GrpDealsCallBack callBack = new GrpDealsCallBack() {
				@Override
				public void onSucces(List<Deal> listDeal) {

					// The response can arrive after the fragment is detached. getActivity is null
					// then, and continuing would dereference it.
					if (getActivity() == null) {
						return;
					}

					// Called on every attached success, even when the list is null. A null list
					// leaves the section hidden.
					getHomeActivity().onDataLoaded();

					if (listDeal != null) {
						// The cast expects the service to hand back an ArrayList. Any other List
						// type throws ClassCastException here.
						soldDeals = (ArrayList<Deal>) listDeal;
						// soldDeals is now non-null, so this call takes the rendering branch
						// instead of requesting again.
						configSoldDeals();

					}

				}

				@Override
				public void onError(Exception error) {
					// Guarded because getHomeActivity returns null once the fragment is detached.
					// Any exception is swallowed so the error can still be printed.
					try {
						if (progress != null) {
							progress.amaga();
						}
						getHomeActivity().onDataLoaded();
					} catch (Exception f) {

					}

					error.printStackTrace();
				}

			};
			try {
				// If one of these checked exceptions is thrown, the section stays hidden and
				// onDataLoaded is not called on that path.
				WSManager.getInstance().getHomeSoldDeals(getActivity(), JalvetixConfig.getInstance().getCurrentStore(getHomeActivity()).getStoreId(), callBack);

			} catch (GrpApiException e) {
				e.printStackTrace();
			} catch (JalvetixAppException e) {
				e.printStackTrace();

			} catch (NetworkException e) {
				e.printStackTrace();
			}

		} else {

			HorizontalListView soldDealsListView = (HorizontalListView) masVendidosLayout.findViewById(R.id.homeVendidasViewPager);
			// Integer division runs before the multiply, so the height is 60 times the whole
			// hundreds of the width. Both 1080 and 1079 give 10 * 60 = 600.
			int height = BZUtils.getScreenWidht(this.getActivity()) / 100 * 60;
			LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			soldDealsListView.setLayoutParams(viewPagerParams);
			soldDealsAdapter = new LayoutAdapter(soldDeals, getHomeActivity());
			soldDealsListView.setAdapter(soldDealsAdapter);
			soldDealsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

					Intent intent = new Intent(getActivity(), DetalleDealActivity.class);
					intent.putExtra("onlydeal", true);
					// Maps the clicked position through the adapter's own list and sends only the
					// product id, with "onlydeal" set to true.
					intent.putExtra("selectedDeal", soldDealsAdapter.getDeals().get(pos).getProductId());
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

				}
			});

			RobotoTextView soldDealsTitle = (RobotoTextView) masVendidosLayout.findViewById(R.id.homeMasVendidosTitle);

			// The title depends only on whether "lastFamily" is stored in preferences. When it is,
			// the related label is shown in place of the best-selling label.
			if (getActivity().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE).getString("lastFamily", null) != null) {
				soldDealsTitle.setText(getString(R.string.home_relacionadasLabel));
			} else {
				soldDealsTitle.setText(getString(R.string.home_masVendidasLabel));
			}

			masVendidosLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Uses the same two-pass flow as configSoldDeals. Its error path has no progress dialog to
	 * hide, and its title is not switched.
	 */
	public void configRatedDeals() {

		if (ratedDeals == null) {

			masValoradosLayout.setVisibility(View.GONE);

			GrpDealsCallBack callBack = new GrpDealsCallBack() {
				@Override
				public void onSucces(List<Deal> listDeal) {
					if (getActivity() == null) {
						return;
					}
					getHomeActivity().onDataLoaded();

					if (listDeal != null) {
						ratedDeals = (ArrayList<Deal>) listDeal;
						configRatedDeals();

					}

				}

				@Override
				public void onError(Exception error) {
					try {
						getHomeActivity().onDataLoaded();
					} catch (Exception f) {

					}

					error.printStackTrace();
				}

			};
			try {
				WSManager.getInstance().getHomeRatedDeals(getActivity(), JalvetixConfig.getInstance().getCurrentStore(getHomeActivity()).getStoreId(), callBack);

			} catch (GrpApiException e) {
				e.printStackTrace();
			} catch (JalvetixAppException e) {
				e.printStackTrace();

			} catch (NetworkException e) {
				e.printStackTrace();
			}

		} else {

			HorizontalListView ratedDealsViewPager = (HorizontalListView) masValoradosLayout.findViewById(R.id.homeVotadasViewPager);
			int height = BZUtils.getScreenWidht(this.getActivity()) / 100 * 60;
			LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			ratedDealsViewPager.setLayoutParams(viewPagerParams);
			ratedDealsAdapter = new LayoutAdapter(ratedDeals, getHomeActivity());
			ratedDealsViewPager.setAdapter(ratedDealsAdapter);
			ratedDealsViewPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

					Intent intent = new Intent(getActivity(), DetalleDealActivity.class);
					intent.putExtra("onlydeal", true);
					intent.putExtra("selectedDeal", ratedDealsAdapter.getDeals().get(pos).getProductId());
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

				}
			});

			masValoradosLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The banner list comes back directly from the service call, not through a callback, so
	 * rendering follows at once. Item i goes to the left column when even and to the right when
	 * odd: five banners put 0, 2, 4 on the left and 1, 3 on the right.
	 */
	private void configSpecialSelection() {

		if (specialSelections == null) {

			seleccionEspecialLayout.setVisibility(View.GONE);

			specialSelections = WSManager.getInstance().getHomeSpecialBanners((JalvetixApplication) getActivity().getApplicationContext());

		}

		LinearLayout leftLayout = (LinearLayout) seleccionEspecialLayout.findViewById(R.id.homeEspecialBannersLeftLayout);
		LinearLayout rightLayout = (LinearLayout) seleccionEspecialLayout.findViewById(R.id.homeEspecialBannersRightLayout);
		// Clearing both columns keeps repeated calls from duplicating cells.
		leftLayout.removeAllViews();
		rightLayout.removeAllViews();

		final int width = BZUtils.getScreenWidht(getHomeActivity()) / 2;
		// One params object is shared by every image: half the screen width wide and a quarter
		// high, so a width of 1080 gives 540 by 270.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width / 2);

		for (int i = 0; i < specialSelections.size(); i++) {

			final SpecialSelection specialSelection = specialSelections.get(i);

			LinearLayout cell = (LinearLayout) getHomeActivity().getLayoutInflater().inflate(R.layout.cell_home_specialselection, null);
			ImageView img = (ImageView) cell.findViewById(R.id.homeSpecialSelectionImg);
			img.setLayoutParams(params);

			LogGrp.d("Special Selection - " + specialSelection.getAction());

			GrpImageLoader.loadUrlOnImageView(img, specialSelection.getImg(), 0, getHomeActivity());

			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Action types with no case below do nothing on click.
					switch (specialSelection.getActionType()) {

						case kSearch: {

							// replace removes every occurrence of the prefix, not only a leading
							// one. "search:shoes" gives "shoes".
							String search = specialSelection.getAction().replace("search:", "");

							getHomeActivity().selectItem(HomeActivity.FragmentKeys.kBuscador, search, null);

							break;
						}

						case kAttribute: {

							String categoryId = specialSelection.getAction().replace("attr:", "");

							boolean exists = false;

							// Look for the id among the main categories first, then among their subcategories
							if (JalvetixConfig.getInstance().getCategorias() != null) {

								// A main category opens its detail screen. A subcategory, found in
								// the loop below, opens its deal list.
								for (Category category : JalvetixConfig.getInstance().getCategorias()) {

									if (category.getId().equals(categoryId)) {

										Intent intent = new Intent(getActivity(), DetalleCategoriaActivity.class);
										intent.putExtra("category", category);
										getActivity().startActivity(intent);
										getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

										exists = true;

										break;

									}

								}

								if (!exists) {

									subcat:
									for (Category category : JalvetixConfig.getInstance().getCategorias()) {

										if (category.getSubCategories() != null) {

											for (Category subCategory : category.getSubCategories()) {

												if (subCategory.getId().equals(categoryId)) {

													Intent intent = new Intent(getActivity(), DealsActivity.class);
													intent.putExtra("category", subCategory);
													getActivity().startActivity(intent);
													getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

													exists = true;

													// The labeled break leaves both loops at the first
													// matching subcategory.
													break subcat;

												}

											}

										}

									}

								}

							}

							// Also reached when the category list is null, since exists is still
							// false.
							if (!exists) {

								JalvetixConfig.getInstance().showError(getActivity(), getString(R.string.error_no_result));

							}


							break;
						}

						case kUrl: {

							// The remaining string is handed to whatever app handles ACTION_VIEW
							// for that URI.
							String url = specialSelection.getAction().replace("url:", "");
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);

							break;
						}
					}

				}
			});

			if (i % 2 == 0) {

				leftLayout.addView(cell);

			} else {
				rightLayout.addView(cell);

			}

		}

		// The first cell always goes to the left column, so a non-empty left column means at least
		// one banner was added.
		if (leftLayout.getChildCount() > 0) {

			seleccionEspecialLayout.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Pairs with the registration in onCreateView. The call runs after super and needs the host to
	 * still be a HomeActivity.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getHomeActivity().getCategoriesListeners().remove(this);
	}

	/**
	 * The adapters keep their old lists. Only these fields are cleared, which makes the next
	 * configure call fetch fresh data.
	 */
	@Override
	public void onPause() {
		super.onPause();

		soldDeals = null;
		ratedDeals = null;

	}

	/**
	 * Always rebuilds the category banner. When mustReloadDeals is true, both lists are refetched.
	 * When false, the existing adapters are only redrawn, and lists not yet built are skipped.
	 */
	@Override
	public void onCategoriesLoaded(boolean mustReloadDeals) {

		this.configCategoriesBanner();

		if (mustReloadDeals) {

			this.soldDeals = null;
			this.configSoldDeals();

			this.ratedDeals = null;
			this.configRatedDeals();

		} else {

			if (ratedDealsAdapter != null) {
				ratedDealsAdapter.notifyDataSetChanged();
			}

			if (soldDealsAdapter != null) {
				soldDealsAdapter.notifyDataSetChanged();
			}

		}

	}

	/**
	 * Returns null when the fragment is not attached or the host is another activity. Most callers
	 * here dereference the result directly.
	 */
	private HomeActivity getHomeActivity() {

		return getActivity() instanceof HomeActivity ? (HomeActivity) getActivity() : null;

	}

}
