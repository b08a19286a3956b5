/*
 * Lists the user's coupons in three collapsible sections: available, expired and used. Each
 * section is fetched separately from WSManager. When JalvetixConfig holds a user, onViewCreated
 * loads the available section. getValesAsynk turns a CouponType into a status filter and expiry
 * flag, and addCupones stores the result in the matching list and rebuilds the rows through
 * configCupones. configCupones always emits the three header rows in a fixed order and adds each
 * section's coupons after its header only when that section is shown. setAdapter then binds the
 * listeners, switches the empty view and scrolls. A header tap toggles its section and fetches it
 * first only when it is hidden and has never been loaded.
 */
package com.jalvetix.v4.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvetix.jalvetix.BigMapaActivity;
import com.jalvetix.jalvetix.DetalleCupon;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.adapters.CuponesAdapter;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Coupon;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CuponesFragment extends Fragment  {


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.cupones, null);
    }

    @Override
    public void onViewCreated(View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View menu = view.findViewById(R.id.navbargraymenu);
        menu.setVisibility(View.GONE);

        RobotoTextView titol = (RobotoTextView) view.findViewById(R.id.navbar_title);
        nohaycupones = (RobotoTextView) view.findViewById(R.id.nohaycupones);
        titol.setText(getResources().getString(R.string.menu_labelCoupons));

        llista = (ListView) view.findViewById(R.id.listacupones);

        if (JalvetixConfig.getInstance().getUser() != null) {
            // Only available coupons load at start; the other sections are fetched on their first
            // header tap.
            new getValesAsynk().execute(CouponType.kDisponibles);
        }
    }

    public ListView llista;

    /**
     * kTodos has a filter in getValesAsynk but no case in addCupones, which then only republishes
     * the current total.
     */
    private enum CouponType {
        kDisponibles,
        kCaducados,
        kUsados,
        kTodos
    }

    ImageButton back;
    private ArrayList<Coupon> disponibles;
    private ArrayList<Coupon> caducados;
    private ArrayList<Coupon> usados;
    RobotoTextView nohaycupones;
    /**
     * The section whose header was tapped last. setAdapter uses it to pick the scroll position,
     * and its starting value makes the first load scroll to the top.
     */
    private CouponType lastClickedType = CouponType.kDisponibles;
    /**
     * The flattened rows, headers included. configCupones replaces it with a new list each time,
     * and addCupones publishes it through setArraymisVales.
     */
    private ArrayList<Coupon> total = new ArrayList<Coupon>();
    /**
     * Created lazily by addCupones or setAdapter and then reused. Its show flags record which
     * sections are expanded.
     */
    private CuponesAdapter cAdapter;

    private class getValesAsynk extends AsyncTask<CouponType, Void, ArrayList<Coupon>> {
        MyProgressDialog dialog;

        /**
         * Stored from the execute argument so onPostExecute knows which list to fill.
         */
        CouponType type;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new MyProgressDialog(getActivity());
            dialog.show(getActivity(), "", "");
        }

        @Override
        protected ArrayList<Coupon> doInBackground(CouponType... params) {
            // status is a comma-separated list of quoted codes. expired stays null for kUsados and
            // kTodos. Only status "0" is split by expiry: kDisponibles asks for expired=false and
            // kCaducados for expired=true.
            String status = "";
            Boolean expired = null;

            type = params[0];
            switch (type) {
                case kCaducados:
                    status = "\"0\"";
                    expired = true;
                    break;
                case kUsados:
                    status = "\"1\",\"4\"";
                    break;
                case kDisponibles:
                    status = "\"0\"";
                    expired = false;
                    break;
                case kTodos:
                    status = "\"0\",\"1\",\"4\"";
                    break;
            }

            try {
                return WSManager.getInstance().getVales(getActivity(), status, expired);
            } catch (ClientProtocolException e) {
                LogGrp.printStackTrace(e);
            } catch (IOException e) {
                LogGrp.printStackTrace(e);
            } catch (JSONException e) {
                LogGrp.printStackTrace(e);
            } catch (NetworkException e) {
                LogGrp.printStackTrace(e);
            } catch (GrpApiException e) {
                LogGrp.printStackTrace(e);
            }
            // Every caught exception is logged and turns into null, which onPostExecute reports as
            // a network error.
            return null;
        }

        protected void onPostExecute(ArrayList<Coupon> obj) {
            super.onPostExecute(obj);

            // The progress dialog is hidden before the detach check, so it closes even when the
            // results are dropped.
            dialog.amaga();
            if (getActivity() == null) {
                return;
            }

            if (obj == null) {
                JalvetixConfig.getInstance().showError(getActivity(),
                        getString(R.string.error_networkerror));
            } else {
                addCupones(type, obj);
            }
        }
    }
    /**
     * Clears and refills the matching list, keeping the same list object. It forces that section
     * shown and keeps the adapter's flags for the other two. total is published after
     * configCupones has rebuilt it.
     */
    private void addCupones(CouponType type, ArrayList<Coupon> lista) {
        if (cAdapter == null) {
            cAdapter = new CuponesAdapter(getActivity(), new ArrayList<Coupon>());
        }
        switch (type) {
            case kCaducados:
                if (caducados == null) {
                    caducados = new ArrayList<Coupon>();
                }
                caducados.clear();
                caducados.addAll(lista);
                // Expired coupons were just loaded, so their section is forced open.
                configCupones(cAdapter.isShowDisponibles(), cAdapter.isShowUsados(), true);
                break;

            case kUsados:
                if (usados == null) {
                    usados = new ArrayList<Coupon>();
                }
                usados.clear();
                usados.addAll(lista);
                configCupones(cAdapter.isShowDisponibles(), true, cAdapter.isShowCaducados());
                break;

            case kDisponibles:
                if (disponibles == null) {
                    disponibles = new ArrayList<Coupon>();
                }
                disponibles.clear();
                disponibles.addAll(lista);
                configCupones(true, cAdapter.isShowUsados(), cAdapter.isShowCaducados());
                break;

            default:
                break;
        }

        JalvetixConfig.getInstance().setArraymisVales(total);
    }

    /**
     * Headers are always added in the order Available, Expired, Used. For example, 2 available
     * coupons shown, 3 expired hidden and usados null give 5 rows: header, 2 coupons, header,
     * header. The adapter's show flags are not changed here.
     */
    private void configCupones(boolean showDisponibles, boolean showUsados, boolean showCaducados) {
        total = new ArrayList<Coupon>();

        Coupon nouDisponibles = new Coupon();
        nouDisponibles.setTitle(getResources().getString(R.string.coupons_titleAvailable));
        nouDisponibles.setHeader(true);
        total.add(nouDisponibles);
        if (disponibles != null && disponibles.size() > 0 && showDisponibles) {
            total.addAll(disponibles);
        }

        Coupon nouCaducados = new Coupon();
        nouCaducados.setTitle(getResources().getString(R.string.coupons_titleUnAvailable));
        nouCaducados.setHeader(true);
        total.add(nouCaducados);
        if (caducados != null && caducados.size() > 0 && showCaducados) {
            total.addAll(caducados);
        }

        Coupon nouUsados = new Coupon();
        nouUsados.setTitle(getResources().getString(R.string.coupons_titleUsed));
        nouUsados.setHeader(true);
        total.add(nouUsados);
        if (usados != null && usados.size() > 0 && showUsados) {
            total.addAll(usados);
        }

        setAdapter(total);
    }

    /**
     * Reuses the adapter when one exists. The three listeners are set again and the adapter is
     * attached to the ListView on every call.
     */
    public void setAdapter(ArrayList<Coupon> lista) {
        if (cAdapter == null) {
            cAdapter = new CuponesAdapter(getActivity(), lista);
        } else {
            cAdapter.setCupones(lista);
        }

            cAdapter.setCellListener(new View.OnClickListener()
            {

                @Override
                public void onClick( View v )
                {
                    // Each cell view carries its Coupon as a tag, which goes to DetalleCupon under
                    // the key "cupon".
                    Coupon cupon = (Coupon) v.getTag();
                    Intent intent = new Intent(CuponesFragment.this.getActivity(), DetalleCupon.class);
                    intent.putExtra("cupon", cupon);
                    CuponesFragment.this.getActivity().startActivity(intent);
                    CuponesFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                }
            });

        cAdapter.setMapListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Coupon cupon = (Coupon) v.getTag();
                Intent intent = new Intent(CuponesFragment.this.getActivity(), BigMapaActivity.class);
                intent.putExtra("cupon", cupon);
                CuponesFragment.this.getActivity().startActivity(intent);
                CuponesFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
            }
        });
        cAdapter.setHeaderListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A header is recognised by its visible text (RobotoTextView) or an ImageView's
                // tag, compared with the three section titles. Any other view leaves category
                // empty, so nothing happens.
                String category = "";
                if (view instanceof RobotoTextView) {
                    category = ((RobotoTextView) view).getText().toString();
                } else if (view instanceof ImageView) {
                    category = view.getTag().toString();
                }
                if (category.equals(getString(R.string.coupons_titleAvailable))) {
                    lastClickedType = CouponType.kDisponibles;
                    // The section is rebuilt locally if it is shown or already loaded; otherwise
                    // it is fetched. The flag flip below runs right away, before any fetch
                    // returns.
                    if (cAdapter.isShowDisponibles() || disponibles != null) {
                        configCupones(!cAdapter.isShowDisponibles(), cAdapter.isShowUsados(),
                                cAdapter.isShowCaducados());
                    } else {
                        new getValesAsynk().execute(CouponType.kDisponibles);
                    }
                    cAdapter.setShowDisponibles(!cAdapter.isShowDisponibles());
                } else if (category.equals(getString(R.string.coupons_titleUsed))) {
                    lastClickedType = CouponType.kUsados;
                    if (cAdapter.isShowUsados() || usados != null) {
                        configCupones(cAdapter.isShowDisponibles(), !cAdapter.isShowUsados(),
                                cAdapter.isShowCaducados());
                    } else {
                        new getValesAsynk().execute(CouponType.kUsados);
                    }
                    cAdapter.setShowUsados(!cAdapter.isShowUsados());
                } else if (category.equals(getString(R.string.coupons_titleUnAvailable))) {
                    lastClickedType = CouponType.kCaducados;
                    if (cAdapter.isShowCaducados() || caducados != null) {
                        configCupones(cAdapter.isShowDisponibles(), cAdapter.isShowUsados(),
                                !cAdapter.isShowCaducados());
                    } else {
                        new getValesAsynk().execute(CouponType.kCaducados);
                    }
                    cAdapter.setShowCaducados(!cAdapter.isShowCaducados());
                }
            }
        });

        llista.setAdapter(cAdapter);

        // Whether the empty message shows depends on the adapter's own count.
        if (cAdapter.getCount() == 0) {
            llista.setVisibility(View.GONE);
            nohaycupones.setVisibility(View.VISIBLE);
        } else {
            llista.setVisibility(View.VISIBLE);
            nohaycupones.setVisibility(View.GONE);
        }

        // Reads the adapter's flags as they stand now; on a header tap that is before the tapped
        // section's flag flips. For example, with 3 available coupons shown, kCaducados gives 3;
        // kUsados with 2 expired shown as well gives 1+3+2 = 6.
        int position = 0;
        switch (lastClickedType) {
            case kCaducados:
                position = 0;
                if (cAdapter.isShowDisponibles() && disponibles != null) {
                    position += disponibles.size();
                }
                break;
            case kUsados:
                position = 1;
                if (cAdapter.isShowDisponibles() && disponibles != null) {
                    position += disponibles.size();
                }
                if (cAdapter.isShowCaducados() && caducados != null) {
                    position += caducados.size();
                }
                break;
            case kDisponibles:
                position = 0;
                break;
            default:
                break;
        }
        LogGrp.d("Cupons position: " + position);

        // Scrolls the list so the computed row is at the top.
        llista.setSelection(position);
    }

    public static CuponesFragment newInstance() {
        return new CuponesFragment();
    }
}
