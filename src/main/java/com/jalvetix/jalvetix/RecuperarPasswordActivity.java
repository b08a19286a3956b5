/*
 * Lets the user ask for a new password by email. A click on the start area checks the typed
 * address against a pattern and, only if it matches, starts a background task that calls the
 * web-service manager. The task's result is then shown in a dialog. That result is null for
 * network or parsing failures, the API error message for API failures, or the service reply
 * otherwise. The navbar back button and the system back key both close the screen with a slide-out
 * animation.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.emma.android.eMMa;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class RecuperarPasswordActivity extends Activity {

    ImageButton back;
    RelativeLayout iniciar;
    RobotoEditText mail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.recuperapass);

        RobotoTextView menuTitle = (RobotoTextView) this.findViewById(R.id.navbar_title);
        iniciar = (RelativeLayout) this.findViewById(R.id.iniciar);
        mail = (RobotoEditText) this.findViewById(R.id.email_edit);
        menuTitle.setText(this.getResources().getString(R.string.forgot_title));

        JalvetixConfig.getInstance().fullScreen(this);

        // Both helpers attach listeners to views found above, so they must run after
        // setContentView and the field lookups.
        configuraBack();
        iniciar();
    }

    private void iniciar() {

        this.iniciar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validation runs on the UI thread, so an address that fails the pattern never
                // reaches the service and only shows the email error.
                if (checkMail(mail.getText().toString())){
                    // A new task object is built on each click because an AsyncTask instance can
                    // execute only once.
                    new newPassowrdAsync().execute();
                }else{
                    JalvetixConfig.getInstance().showError(RecuperarPasswordActivity.this, RecuperarPasswordActivity.this.getResources().getString(R.string.login_emailerror));
                }
            }
        });
    }



    private class newPassowrdAsync extends AsyncTask<String, Float, String> {

        MyProgressDialog progressDialog;
        /**
         * Set only in the GrpApiException branch, where it becomes the task's result.
         */
        String error = "";

        @Override
        protected void onPreExecute() {
            progressDialog = new MyProgressDialog(RecuperarPasswordActivity.this);
            progressDialog.show(RecuperarPasswordActivity.this, "", "");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // No params are passed to execute, so the email is read again from the field here.
                return (WSManager.getInstance().newPassword(RecuperarPasswordActivity.this.mail.getText().toString(), RecuperarPasswordActivity.this));
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (GrpApiException e) {
                // API errors return their message, so onPostExecute shows the server text as is;
                // every other caught exception falls through to the null return.
                error = e.er.getMessage();
                return error;
            } catch (NetworkException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // The progress dialog is hidden before any result dialog is shown.
            progressDialog.amaga();

            if (result == null) {
                JalvetixConfig.getInstance().showError(RecuperarPasswordActivity.this, RecuperarPasswordActivity.this.getResources().getString(R.string.error_networkerror));
            } else {
                // Only the reply "succes", in any letter case, shows the localized sent message;
                // any other string, including an API error message, is displayed verbatim.
                if(result.equalsIgnoreCase("succes")){
                    JalvetixConfig.getInstance().showError(RecuperarPasswordActivity.this, RecuperarPasswordActivity.this.getResources().getString(R.string.newpassword_send));
                }else{
                    JalvetixConfig.getInstance().showError(RecuperarPasswordActivity.this, result);
                }
            }
        }
    }

    private boolean checkMail(String mail) {

        String pattern = ".+@.+\\.[a-z]+";
        Pattern pat = Pattern.compile(pattern);
        Matcher mat = pat.matcher(mail);

        return mat.matches();
    }

    private void configuraBack() {
        this.back = (ImageButton) findViewById(R.id.back_navbar);
        this.back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RecuperarPasswordActivity.this.finish();
                overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity, and the override then swaps in the
        // slide-out animation for that close.
        super.onBackPressed();

        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
        finish();

    }

    // e m m a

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

    // e m m a
}
