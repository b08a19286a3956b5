/*
 * Shows one category: a header with its image, its name and a back control, a horizontal strip of
 * its deals, and a vertical list with one row per subcategory plus one row for all its offers. The
 * category goes from newInstance into the arguments bundle and is read back in onCreateView, and
 * onViewCreated then fills the header and calls configCategoryDeals and configSubcategories. When
 * the category has no deals yet, configCategoryDeals hides the strip, asks WSManager for them
 * behind a progress dialog, stores the reply on the category and calls itself again to show the
 * strip. Tapping a deal opens DetalleDealActivity, and tapping a row opens DealsActivity for that
 * row's category.
 */
package com.jalvetix.v4.fragment;

import android.app.Activity;
import android.content.Intent;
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
import com.jalvetix.jalvetix.DealsActivity;
import com.jalvetix.jalvetix.DetalleDealActivity;
import com.jalvetix.jalvetix.JalvetixApplication;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.adapters.LayoutAdapter;
import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.GrpDealsCallBack;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.util.ArrayList;
import java.util.List;

public class DetalleCategoryFragment extends Fragment {

    /**
     * Current category object.
     */
    private Category currentCategory;

    /**
     * Current view.
     */
    private View mainView;

    /**
     * Created only when deals must be fetched; the callback and the catch blocks hide this same
     * instance, and it is set before any of them can run.
     */
    MyProgressDialog progress;

    /**
     * Static instantiator of category detail fragment with current selected category
     */
    public static DetalleCategoryFragment newInstance(Activity context, Category category){
        // The category is kept in this field and in the arguments bundle, which the system gives
        // back to a fragment it recreates; it must be non-null because its id and name are read
        // just below.
        DetalleCategoryFragment df = new DetalleCategoryFragment();
        df.currentCategory = category;
        Bundle args = new Bundle();
        args.putSerializable("category", category);
        df.setArguments(args);
        // Tracking categorias
        JalvetixConfig.getInstance().setLastClickToCategory(context, category);

        // Tag Manager
        JalvetixApplication.pushToTagManager(context, "lastFamily", category.getId());

        // Tracking
        JalvetixConfig.getInstance().trackEvent(context, null, "offer_" + category.getName());

        return df;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reading the category back from the arguments, not trusting the field, keeps this working
        // after the system recreates the fragment with only its bundle and the no-argument
        // constructor.
        currentCategory = (Category) getArguments().getSerializable("category");
        mainView = inflater.inflate(R.layout.detalle_category_fragment_layout,null);

        return mainView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Set back button and category image
        RelativeLayout backLayout = (RelativeLayout) view.findViewById(R.id.categoryBackLayout);
        ImageView categoryImg = (ImageView) view.findViewById(R.id.categoryBackImg);
        RobotoTextView categoryTitle = (RobotoTextView) view.findViewById(R.id.categoryBackTitle);

        backLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {getActivity().onBackPressed();}});
        // Any exception from the image, the title or the two config methods is only printed, so a
        // failure leaves the screen partly filled instead of crashing the activity.
        try {
            // The URL is the base from resources, then the density folder from JalvetixConfig,
            // then the category id plus ".png"; the grey placeholder is shown meanwhile.
            GrpImageLoader.loadUrlOnImageView(categoryImg,getString(R.string.urlimagesdirectorio)+ "/" + JalvetixConfig.getInstance().getTypeDensityScreen(getActivity()) + "/" +  currentCategory.getId() + ".png",
                    R.drawable.placeholdergroupaliagris, getActivity());
            categoryTitle.setText(currentCategory.getName());
            configCategoryDeals();

            configSubcategories(view);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Set horizontal deal list if there are deals...if not call to webservice
     */
    private void configCategoryDeals() {
        LinearLayout dealsLayout = (LinearLayout) mainView.findViewById(R.id.categoryMasVendidasLayout);
        // Null means the deals were never fetched; an empty list is not null and goes to the else
        // branch, which shows an empty strip.
        if (currentCategory.getDeals() == null) {
            dealsLayout.setVisibility(View.GONE);
            GrpDealsCallBack callBack = new GrpDealsCallBack() {
                @Override
                public void onSucces(List<Deal> deals) {
                    progress.amaga();
                    // The reply can arrive after the fragment has left its activity; stopping here
                    // keeps configCategoryDeals from running with getActivity() null.
                    if(getActivity() == null){
                        return;
                    }
                    if(deals != null){
                        // The cast requires the service to hand back an ArrayList, or a
                        // ClassCastException is thrown.
                        currentCategory.setDeals((ArrayList<Deal>) deals);
                        // With deals now set, this second call takes the else branch and shows the
                        // strip; a null reply leaves the strip hidden.
                        configCategoryDeals();
                    }

                }

                @Override
                public void onError(Exception e) {
                    progress.amaga();
                    e.printStackTrace();

                }
            };
            try {
                // The dialog is shown before the request so that whichever callback runs has a
                // dialog to hide.
                progress = new MyProgressDialog(getActivity());
                progress.mostra();
                WSManager.getInstance().getCategoryDeals(getActivity(), JalvetixConfig.getInstance().getCurrentStore(getActivity()).getStoreId(), currentCategory.getId(),  callBack);
            } catch (GrpApiException e) {
                progress.amaga();
                e.printStackTrace();
            } catch (JalvetixAppException e) {
                progress.amaga();
                e.printStackTrace();
            } catch (NetworkException e) {
                progress.amaga();
                e.printStackTrace();
            }

        } else {
            HorizontalListView soldDealsViewPager = (HorizontalListView) dealsLayout.findViewById(R.id.categoryMasVendidasViewPager);

            // Integer division runs first: for a width of 1080, 1080 / 100 = 10, then 10 * 60 =
            // 600, not the 648 of an exact 60%.
            int height = BZUtils.getScreenWidht(getActivity()) / 100 * 60;
            LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            soldDealsViewPager.setLayoutParams(viewPagerParams);

            final LayoutAdapter lAdapter = new LayoutAdapter(currentCategory.getDeals(), getActivity());
            soldDealsViewPager.setAdapter(lAdapter);
            soldDealsViewPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //When click in deal item launch DetalleDealActivity
                    Intent intent = new Intent(getActivity(), DetalleDealActivity.class);
                    intent.putExtra("onlydeal", true);
                    // The position indexes the adapter's own list of this category's deals, and
                    // only the deal's product id is passed on.
                    intent.putExtra("selectedDeal", lAdapter.getDeals().get(position).getProductId());
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                }
            });
            dealsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Add subcategories to vertical list (including this category deals)
     * @param mainView
     */
    private void configSubcategories(View mainView) {
        LinearLayout subCategoriesLayout = (LinearLayout) mainView.findViewById(R.id.categorySubCategoriesLayout);
        // Clearing first keeps rows from being added twice if this runs again on the same view.
        subCategoriesLayout.removeAllViews();

        // Create the listener for categories row list
        View.OnClickListener cellListener = new View.OnClickListener() {
            // Every row stores its Category in its tag, so this one listener serves all rows,
            // including the final one.
            public void onClick(View v) { openCategory((Category)v.getTag());}
        };

        //For each subcategory create categoryRowLayout
        if (currentCategory.getSubCategories() != null) {
            for (Category category : currentCategory.getSubCategories()) {
                RelativeLayout catLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.menu_categoria_layout, null);
                RobotoTextView catName = (RobotoTextView) catLayout.findViewById(R.id.menuCategoryName);
                catName.setText(category.getName());
                catLayout.setTag(category);
                catLayout.setOnClickListener(cellListener);
                subCategoriesLayout.addView(catLayout);
            }
        }

        // Add todas las ofertas row with current category as category object
        RelativeLayout catLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.menu_categoria_layout, null);
        RobotoTextView catName = (RobotoTextView) catLayout.findViewById(R.id.menuCategoryName);
        catName.setText(getString(R.string.category_todasLasOfertas) + " " + currentCategory.getName());
        catLayout.setTag(currentCategory);
        catLayout.setOnClickListener(cellListener);
        subCategoriesLayout.addView(catLayout);

        //Openned push category logic
        if (currentCategory.getOpenSubcategoryPush() != null ){
            openCategory(currentCategory.getOpenSubcategoryPush());
            currentCategory.setOpenSubcategoryPush(null);
        }
    }

    private void openCategory(Category category) {
        // Launch Deals activity
        Intent intent = new Intent(getActivity(), DealsActivity.class);
        intent.putExtra("category", category);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
    }
}
