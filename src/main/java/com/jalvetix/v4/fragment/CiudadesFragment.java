/*
 * Store selection screen that lists the stores held by JalvetixConfig, sorted by name or, when the
 * "storesOrder" preference and a known location allow, by distance. Tapping a row marks it in the
 * adapter and reveals the OK button; OK then either makes that store current and reloads the home
 * screen, or, when the fragment was opened for a result, sets the store as current and returns it
 * to the calling activity. A settings button opens ConfigurarUbicacionActivity, and the fragment
 * re-sorts its list when JalvetixConfig notifies it through CiudadesConfigurationListener.
 */
package com.jalvetix.v4.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.tagmanager.TagManager;
import com.jalvetix.jalvetix.CiudadesActivity;
import com.jalvetix.jalvetix.ConfigurarUbicacionActivity;
import com.jalvetix.jalvetix.HomeActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.adapters.CiudadesAdapter;
import com.jalvetix.v4.listener.CiudadesConfigurationListener;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.utils.CiudadComparator;
import com.jalvetix.v4.utils.CiudadComparatorByLocation;
import com.jalvetix.v4.utils.DealsList;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.util.ArrayList;
import java.util.Collections;

public class CiudadesFragment extends Fragment implements CiudadesConfigurationListener {
    ImageButton back;
    private ImageButton configButton;
    CiudadesAdapter cAdapter;
    private View mainView;
    private RobotoButton okButton;
    private ArrayList<Store> stores;
    /**
     * Website id read when the view is set up; setAdapter and the OK handler compare it with the
     * current one to detect a change of website.
     */
    String websiteSaved;
    /**
     * When either this or todasfromresult is true, OK returns the chosen store as an activity
     * result instead of updating the home screen.
     */
    boolean cercanasfromresult = false;
    boolean todasfromresult = false;

    public static CiudadesFragment newInstance() {
        return new CiudadesFragment();
    }

    /**
     * Empties the shared listener list and registers this instance, so only the latest fragment
     * built this way gets configuration callbacks; newInstance() with no arguments registers
     * nothing.
     */
    public static CiudadesFragment newInstance(boolean cercanas, boolean todas) {
        CiudadesFragment actualfragment = new CiudadesFragment();
        actualfragment.cercanasfromresult = cercanas;
        actualfragment.todasfromresult = todas;
        JalvetixConfig.getInstance().getCiudadesConfigurationListeners().clear();
        JalvetixConfig.getInstance().getCiudadesConfigurationListeners().add(actualfragment);
        return actualfragment;
    }

    private RelativeLayout okButtonLayout;
    private Animation okButtonAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.ciudadeslayout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainView = view;
        this.stores = JalvetixConfig.getInstance().getArrayStores();
        // Looked up before configurarVista because setAdapter may hide it.
        back = (ImageButton) view.findViewById(R.id.back_navbar);
        configurarVista(view);

    }


    int positionsaved;

    public void configurarVista(View view) {
        this.okButtonLayout = (RelativeLayout) view.findViewById(R.id.okbutton_layout);
        this.okButton = (RobotoButton) view.findViewById(R.id.aceptar_ciudades);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no row is selected, and then OK does nothing.
                if (cAdapter.checked != -1) {
                if (!cercanasfromresult && !todasfromresult) {
                try {
                    // Errors while setting the store or pushing its id to the tag manager are only
                    // logged, so the screen still moves on.
                    JalvetixConfig.getInstance().setCurrentStore(JalvetixConfig.getInstance().getStoreById(stores.get(cAdapter.checked).getStoreId()));
                    TagManager.getInstance(getActivity()).getDataLayer().push("storeId", JalvetixConfig.getInstance().getCurrentStore(getActivity()).getStoreId());
                } catch (Exception eio) {
                    LogGrp.printStackTrace(eio);
                }

                // If the website changed while this screen was open, the stored user is cleared.
                if (!websiteSaved.equalsIgnoreCase(JalvetixConfig.getInstance().getWebSiteId(getActivity()))) {
                    JalvetixConfig.getInstance().setUser(null);
                }

                // Drops cached deals and reloads the categories, so the home screen shows the new store.
                DealsList.getInstance().dealsByDirectoryId.clear();
                // Needs a HomeActivity host; getHomeActivity returns null for any other activity.
                getHomeActivity().loadCategories(true);
                getHomeActivity().selectItem(HomeActivity.FragmentKeys.kInicio);
            } else {
                    if (cAdapter.checked == -1) {
                        SharedPreferences prefs = getActivity().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ediit = prefs.edit();
                        ediit.putBoolean("firstTime", true);
                        ediit.commit();
                        Intent returnIntent = new Intent();
                        getActivity().setResult(Activity.RESULT_CANCELED, returnIntent);
                        if (getCiudadesActivity() != null) {
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);

                        }
                    } else {
                        // Result mode: the store is made current here as well, then sent back to
                        // the caller.
                        try {
                            JalvetixConfig.getInstance().setCurrentStore(JalvetixConfig.getInstance().getStoreById(stores.get(cAdapter.checked).getStoreId()));
                            TagManager.getInstance(getActivity()).getDataLayer().push("storeId", JalvetixConfig.getInstance().getCurrentStore(getActivity()).getStoreId());
                        } catch (Exception eio) {
                            LogGrp.printStackTrace(eio);
                        }
                        Intent returnIntent = new Intent();
                        // The chosen Store is returned with RESULT_OK under the key "result".
                        returnIntent.putExtra("result", stores.get(cAdapter.checked));
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        System.out.println("result ok");
                        // The activity is finished only when it is a CiudadesActivity.
                        if (getCiudadesActivity() != null) {
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
                        }
                    }


            }



            }
            }
        });
        this.okButtonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        this.okButtonLayout.setAnimation(this.okButtonAnimation);

        this.configButton = (ImageButton) view.findViewById(R.id.store_settings_button);
        this.configButton.setVisibility(View.VISIBLE);
        this.configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent configStoreIntent = new Intent(getActivity(), ConfigurarUbicacionActivity.class);
                // Started from the activity with request code 0, so the activity, not this
                // fragment, gets the result.
                getActivity().startActivityForResult(configStoreIntent, 0);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
            }
        });
        // Taken before configuraordre calls setAdapter, so that first comparison sees no change.
        websiteSaved = JalvetixConfig.getInstance().getWebSiteId(getActivity());
        configuraordre();
        setTitle();
    }

    /**
     * Unlike configuraordre, any value other than "name" sorts by location even when no location
     * is known; a null list is left alone.
     */
    public void refrescarOrdre() {
        if (stores != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
            String sort = prefs.getString("storesOrder", "name");
            if (sort.equalsIgnoreCase("name")) {
                Collections.sort(stores, new CiudadComparator());
                setAdapter(false);
            } else {
                Collections.sort(stores, new CiudadComparatorByLocation());
                setAdapter(true);
            }
        }
    }

    /**
     * Reloads stores for the given id, re-sorts them, and puts the list back into JalvetixConfig
     * before hiding the progress dialog; all of it runs on the calling thread.
     */
    public void refrescarSeleccion(String id) {
        MyProgressDialog progress = new MyProgressDialog(getActivity());
        stores = JalvetixConfig.getInstance().openRawStores(getActivity(), id);
        configuraordre();
        JalvetixConfig.getInstance().setArrayStores(stores);
        progress.amaga();
    }

    public void configuraordre() {
        SharedPreferences prefs = getActivity().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
        String sort = prefs.getString("storesOrder", "name");
        // Distance order needs both a known location and a "distance" preference; otherwise name
        // order is used, e.g. "distance" with no location still sorts by name and sets localizado
        // false.
        if (JalvetixConfig.getInstance().getLocation() == null || !sort.equalsIgnoreCase("distance")) {
            try {
                // A failing name sort is only logged, and the list is still shown in whatever
                // order it has.
                Collections.sort(stores, new CiudadComparator());
            } catch (Exception eio) {
                LogGrp.printStackTrace(eio);
            }
            setAdapter(false);
        } else {

            Collections.sort(stores, new CiudadComparatorByLocation());
            setAdapter(true);

        }
    }

    public void setTitle() {
        RobotoTextView title = (RobotoTextView) mainView.findViewById(R.id.navbar_title);
        title.setText(getResources().getString(R.string.menu_labelCity));

    }

    /**
     * Builds a new adapter and a new click listener on each call; localizado tells the adapter
     * whether the list is in distance order.
     */
    public void setAdapter(boolean localizado) {
        ListView llista = (ListView) mainView.findViewById(R.id.llistaCiutats);

        cAdapter = new CiudadesAdapter(getActivity(), stores);
        llista.setAdapter(cAdapter);


        cAdapter.localizado = localizado;
        cAdapter.notifyDataSetChanged();


        llista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row already checked does nothing; a new choice marks deals for
                // update and shows the OK button.
                if (cAdapter.checked != position) {

                    cAdapter.checked = position;

                    cAdapter.notifyDataSetChanged();
                    JalvetixConfig.getInstance().updatedeals = true;
                    okButtonLayout.setVisibility(View.VISIBLE);


                }
            }

        });

        positionsaved = cAdapter.checked;
        // When the website id differs from websiteSaved, the selection is cleared, the new id is
        // stored and the back button is hidden.
        if (!websiteSaved.equalsIgnoreCase(JalvetixConfig.getInstance().getWebSiteId(getActivity()))) {
            cAdapter.checked = -1;
            websiteSaved = JalvetixConfig.getInstance().getWebSiteId(getActivity());
            back.setVisibility(View.GONE);
        }
    }

    /**
     * Null when hosted by any other activity.
     */
    private CiudadesActivity getCiudadesActivity() {
        if (getActivity() instanceof CiudadesActivity)
            return (CiudadesActivity) getActivity();
        else
            return null;
    }


    private HomeActivity getHomeActivity() {
        if (getActivity() instanceof HomeActivity)
            return (HomeActivity) getActivity();
        else
            return null;
    }

    @Override
    public void onCiudadesConfigurationChanged() {
        refrescarOrdre();
    }
}
