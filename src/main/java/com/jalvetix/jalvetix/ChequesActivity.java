/*
 * Shows the user's vouchers in a list and, when the screen is opened from a purchase, lets the
 * user pick one for the current order. onCreate reads the purchase flag and the order total from
 * the intent. It then starts a background task that fetches vouchers from the web service while a
 * progress dialog is shown. Back on the UI thread, the task turns the promo codes stored locally
 * in promocodes.bin into Voucher objects and appends them. It then stores the merged list in the
 * shared JalvetixConfig instance and hands it to setAdapter. A failed fetch shows an error
 * instead.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.emma.android.eMMa;
import com.jalvetix.v4.adapters.ChequesAdapter;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.PromoCode;
import com.jalvetix.v4.model.Voucher;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ChequesActivity extends Activity {
    ImageButton back;
    /**
     * True when the screen is opened from a purchase; only then do taps on the list select a
     * voucher.
     */
    Boolean compra;
    /**
     * Order total that is compared with each voucher's minimum purchase when the voucher is
     * tapped.
     */
    double total;
    /**
     * Message shown in place of the list when the merged voucher list is empty.
     */
    RobotoTextView nohaycheques;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cheques);
        JalvetixConfig.getInstance().fullScreen(this);

        RobotoTextView menuTitle = (RobotoTextView) findViewById(R.id.navbar_title);
        nohaycheques = (RobotoTextView) findViewById(R.id.nohaycheques);
        menuTitle.setText(getResources().getString(R.string.menu_labelChecks));

        configuraBack();

        // With no extras, b is null and getBoolean throws, so the catch falls back to browse mode
        // with a zero total. A missing key inside existing extras gives false and 0.0, which are
        // Bundle's defaults.
        Bundle b = getIntent().getExtras();
        try {
            compra =  b.getBoolean("compra");
            total = b.getDouble("total");

        }
        catch (Exception e) {
            compra = false;
            total = 0.0;
        }

        // Started last, so the list view and the empty message are already found when
        // onPostExecute calls setAdapter.
        new getChequesAsynk().execute();

    }

    /**
     * Binds the merged list, wires selection only in purchase mode, and switches between the list
     * and the empty message.
     */
    public void setAdapter(final ArrayList<Voucher> cheques) {
        ListView llista = (ListView) findViewById(R.id.llistacheques);
        final ChequesAdapter cAdapter = new ChequesAdapter(ChequesActivity.this, cheques);
        llista.setAdapter(cAdapter);
        llista.setClickable(true);

        if (compra) {
            llista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {


                    // The order total must reach the voucher's minimum. With total 30.0, a voucher
                    // with minimum 25.0 is chosen and the screen closes. One with minimum 40.0
                    // shows the minimum-purchase error, and the screen stays open.
                    if (total >= (cheques.get(position).getMinPurchase())) {
                        // The chosen voucher goes to the shared JalvetixConfig instance, not into
                        // a result intent.
                        JalvetixConfig.getInstance().setSelectedVoucher(cheques.get(position));
                        finish();
                        overridePendingTransition(R.anim.nothing,R.anim.slide_out_to_right);
                    }
                    else {
                        JalvetixConfig.getInstance().showError(ChequesActivity.this, getResources().getString(R.string.checkout_alertapromomincompra));
                    }

                }
            });

        }

        // Both views get an explicit visibility on every call, so the list and the empty message
        // are never shown together.
        if (cheques.size() == 0) {
            llista.setVisibility(ListView.GONE);
            nohaycheques.setVisibility(View.VISIBLE);
        }
        else {
            llista.setVisibility(ListView.VISIBLE);
            nohaycheques.setVisibility(View.GONE);
        }

        cAdapter.notifyDataSetChanged();

    }

    private void configuraBack() {
        back = (ImageButton) findViewById(R.id.back_navbar);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.nothing,R.anim.slide_out_to_right);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
    }

    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Follows AsyncTask's threading: onPreExecute and onPostExecute run on the UI thread,
     * doInBackground on a worker thread.
     */
    private class getChequesAsynk extends AsyncTask<String, Void, ArrayList<Voucher>> {

        MyProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new MyProgressDialog(ChequesActivity.this);
            dialog.show(ChequesActivity.this, "", "");

        }

        @Override
        protected ArrayList<Voucher> doInBackground(String... params) {

            try {
                // Every exception is logged and turned into a null return, which onPostExecute
                // treats as a failed load.
                return WSManager.getInstance().getCheques(ChequesActivity.this);
            }
            catch (ClientProtocolException e) {
                LogGrp.printStackTrace(e);
            } catch (IOException e) {
                LogGrp.printStackTrace(e);
            } catch (JSONException e) {
                LogGrp.printStackTrace(e);
            } catch (NetworkException e) {
                LogGrp.printStackTrace(e);
            } catch (GrpApiException e) {
                LogGrp.printStackTrace(e);
            } catch (Exception e) {
                LogGrp.printStackTrace(e);
            }
            return null;
        }


        @Override
        protected void onPostExecute(ArrayList<Voucher> result) {
            super.onPostExecute(result);

            // The dialog is hidden before either branch, so it closes on success and failure
            // alike.
            dialog.amaga();


            // On null, nothing is stored in JalvetixConfig and no adapter is set, so the list
            // keeps its previous layout state.
            if (result == null) {
                JalvetixConfig.getInstance().showError(ChequesActivity.this, "error");
            }

            else {
                //agafem los legacy
                ArrayList<PromoCode> promocodes = new ArrayList<PromoCode>();

                try {
                    // loadValesFile already returns an empty list when the file can't be read, so
                    // the loop then adds nothing. A ClassNotFoundException also leaves the initial
                    // empty list in place.
                    promocodes = loadValesFile();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                // Each stored promo code becomes a Voucher whose id, code and name all take the
                // code's idname. Its expiry is the toString of its end date, and these vouchers
                // follow the server ones.
                for(PromoCode pm:promocodes) {
                    Voucher ch = new Voucher();
                    ch.setId(pm.getIdname());
                    ch.setAmount(pm.getDiscount());
                    ch.setCode(pm.getIdname());
                    ch.setExpireDate(pm.getToDate().toString());
                    ch.setMinPurchase(pm.getMinPurchase());
                    ch.setName(pm.getIdname());
                    ch.setStartDate(pm.getFromDate());
                    result.add(ch);
                }

                // Stored before binding, so the shared instance holds the same list object the
                // adapter shows.
                JalvetixConfig.getInstance().setCheques(result);
                setAdapter(result);
            }
        }
    }
    /**
     * Reads the serialized promo-code list from app-private storage. A missing file is created
     * holding an empty list, and an empty list is returned. Other I/O errors also give an empty
     * list.
     */
    public ArrayList<PromoCode> loadValesFile() throws ClassNotFoundException {



        try {
            FileInputStream fStream = openFileInput("promocodes.bin");
            ObjectInputStream iStream = new ObjectInputStream(fStream);


            // Unchecked cast; the file holds whatever saveValesFile last wrote.
            return (ArrayList<PromoCode>)iStream.readObject();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

            ArrayList<PromoCode> cheques = new ArrayList<PromoCode>();
            saveValesFile(cheques);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new ArrayList<PromoCode>();
    }

    /**
     * Overwrites promocodes.bin with the serialized list in MODE_PRIVATE. Returns true only when
     * writing, flushing and closing all finish without an IOException.
     */
    public boolean saveValesFile(ArrayList<PromoCode> cheques) {
        boolean b = false;
        try {
            FileOutputStream fStream = openFileOutput("promocodes.bin", MODE_PRIVATE);
            ObjectOutputStream oStream = new ObjectOutputStream(fStream);

            oStream.writeObject(cheques);

            oStream.flush();
            oStream.close();
            b = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return b;
    }


    protected void onStart() {
        super.onStart();
        // Start and stop are forwarded to eMMa in matching pairs alongside the activity's own
        // callbacks.
        eMMa.onStart(this);
    }

    public void onStop() {
        super.onStop();
        eMMa.onStop(this);
    }



}
