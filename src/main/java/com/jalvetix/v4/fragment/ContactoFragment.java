/*
 * Shows a contact form with a reason picker, a message box, an email field and a phone entry that
 * opens the dialer. onViewCreated binds the views, then calls iniciar, which reads the reasons,
 * phone title, conditions text and phone number as strings from the container held by
 * ContainerHolderSingleton and wires the submit area. On submit the email and message are checked,
 * then enviaContacto sends the email and a reason-prefixed message through WSManager on a
 * background thread. On success an exit dialog returns to the previous screen through
 * HomeActivity.goBack. The fields motivos and numTelefono are filled in iniciar and read later by
 * the reason dialog and the dial listener.
 */
package com.jalvetix.v4.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.ContainerHolderSingleton;
import com.jalvetix.jalvetix.JalvetixApplication;
import com.jalvetix.jalvetix.HomeActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactoFragment extends Fragment {

    /**
     * mail is prefilled and hidden when a user is known, but checkMail still reads its text on
     * submit.
     */
    RobotoEditText mail, missatge;
    RobotoTextView motivo, telefono, condiciones;
    /**
     * Parsed reason labels. iniciar replaces this with a new list before parsing, so a
     * JSONException keeps whatever entries were added before the failure.
     */
    private ArrayList<String> motivos;
    private String textCondiciones;
    /**
     * Appended to "tel:" when the phone entry is tapped.
     */
    private String numTelefono;
    RelativeLayout iniciar;
    ImageButton back;

    public static ContactoFragment newInstance() {
        return new ContactoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.contacto, null);
    }

    @Override
    public void onViewCreated(View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Init menu
        View menu = view.findViewById(R.id.navbargraymenu);
        // The shared navbar's menu button is not used on this screen.
        menu.setVisibility(View.GONE);

        RobotoTextView titol = (RobotoTextView) view.findViewById(R.id.navbar_title);

        iniciar = (RelativeLayout) view.findViewById(R.id.iniciar);

        mail = (RobotoEditText) view.findViewById(R.id.mail);
        // With a stored user, that user's address is sent and the field is hidden, so the user
        // cannot edit it.
        if (JalvetixConfig.getInstance().getUser() != null) {
            mail.setText(JalvetixConfig.getInstance().getUser().getMail());
            mail.setVisibility(View.GONE);
        }

        missatge = (RobotoEditText) view.findViewById(R.id.missatge);

        titol.setText(getResources().getString(R.string.contacto_title));

        motivo = (RobotoTextView) view.findViewById(R.id.contactoMotivoSelector);
        motivo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                showMotivoDialog();
            }
        });

        telefono = (RobotoTextView) view.findViewById(R.id.contactoTelefonoText);
        telefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + numTelefono));
                startActivity(intent);
            }
        });
        condiciones = (RobotoTextView) view.findViewById(R.id.contactoCondicionesText);
        back = (ImageButton) view.findViewById(R.id.back_navbar);
        // configuraBack sets a listener on back, so it must run after back is bound.
        configuraBack();

        // Runs last because it writes to telefono, condiciones and motivo and reads mail, which
        // are bound above.
        iniciar();

    }

    /**
     * Reads four container strings by key, shows the phone title and conditions, parses the reason
     * list and installs the submit listener.
     */
    private void iniciar() {
        // Inicia la información
        String motiu = ContainerHolderSingleton.getContainerHolder(
                (JalvetixApplication) getActivity().getApplicationContext()).getContainer()
                .getString("contact.options");

        String tituloTelefono = ContainerHolderSingleton.getContainerHolder(
                (JalvetixApplication) getActivity().getApplicationContext()).getContainer()
                .getString("contact.tel.tit");

        textCondiciones = ContainerHolderSingleton.getContainerHolder(
                (JalvetixApplication) getActivity().getApplicationContext()).getContainer()
                .getString("contact.tel.info");

        numTelefono = ContainerHolderSingleton.getContainerHolder(
                (JalvetixApplication) getActivity().getApplicationContext()).getContainer()
                .getString("contact.tel.numero");

        telefono.setText(tituloTelefono);
        condiciones.setText(textCondiciones);
        try {
            motivos = new ArrayList<String>();
            // contact.options is parsed as a JSON array of labels, e.g. ["A","B"] gives motivos
            // [A, B] and the selector shows A.
            JSONArray jsons = new JSONArray(motiu);
            for (int i = 0; i < jsons.length(); i++) {
                motivos.add(jsons.get(i).toString());
            }
            // With an empty array the selector keeps the text from its layout.
            if (!motivos.isEmpty()) motivo.setText(motivos.get(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        iniciar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order, so only the first failure is reported: a bad email, then an
                // empty message.
                if (!checkMail(mail.getText().toString())) {
                    JalvetixConfig.getInstance().showError(getActivity(),
                            getString(R.string.login_emailerror));
                    return;
                }
                if (missatge.getText().length() == 0) {
                    JalvetixConfig.getInstance().showError(getActivity(),
                            getString(R.string.contacto_messageerror));
                    return;
                }

                // The request body is the reason line from getMotivoMessage, a newline, then the
                // typed text.
                new enviaContacto().execute(mail.getText().toString(),
                        getMotivoMessage()+"\n"+missatge.getText().toString());

            }
        });

    }

    /**
     * Builds a single-choice list from motivos with item 0 always preselected, whatever the
     * selector currently shows. Picking an item copies its label to motivo and closes the dialog.
     */
    private void showMotivoDialog()
    {
        final CharSequence[] motivosString;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        if (motivos != null) {
            motivosString = new CharSequence[motivos.size()];
            for (int i = 0; i < motivos.size(); i++) {
                motivosString[i] = this.motivos.get(i);
            }
            builder.setSingleChoiceItems(motivosString, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ContactoFragment.this.motivo.setText(motivosString[i]);
                            dialogInterface.dismiss();
                        }
                    });
        }
        builder.show();

    }

    /**
     * params[0] is the email and params[1] the message. The task yields the server's reply, or
     * null when a NetworkException or GrpApiException is caught.
     */
    private class enviaContacto extends AsyncTask<String, Float, String> {

        MyProgressDialog progressDialog;
        Activity activity;

        @Override
        protected void onPreExecute() {
            // The activity is captured on the main thread before the work starts and passed to
            // WSManager in doInBackground.
            activity = getActivity();
            progressDialog = new MyProgressDialog(activity);
            progressDialog.show(activity, "", "");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return WSManager.getInstance().contacto(params[0], params[1], activity);
            } catch (NetworkException e) {
                e.printStackTrace();
            } catch (GrpApiException e) {
                e.printStackTrace();
            }
            // null tells onPostExecute to show the network error.
            return null;
        }

        protected void onPostExecute(String result) {
            // Skips all UI work if the fragment was detached while the request ran, since
            // getString and the dialogs need an activity.
            if (getActivity() == null) return;
            progressDialog.amaga();
            if (result == null) {
                JalvetixConfig.getInstance().showError(getActivity(),
                        getString(R.string.error_networkerror));
            } else {
                // Success is recorded as an analytics event before the confirmation is shown.
                JalvetixConfig.getInstance().trackEvent(getActivity(), "Contact Jalvetix", null);
                showExit(getString(R.string.contact_exit));
            }
        }
    }

    /**
     * The dialog is not cancelable, so only OK closes it, and OK also leaves the screen.
     */
    public void showExit(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        dialog.dismiss();
                        getHomeActivity().goBack();

                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private boolean checkMail(String mail) {

        Pattern pattern;
        Matcher matcher;

        String EMAIL_PATTERN = ".+@.+\\.[a-z]+";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(mail);
        return matcher.matches();
    }

    public void envia(View v) {

    }

    private void configuraBack() {
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The navbar back button leaves the screen the same way a confirmed send does.
                getHomeActivity().goBack();
            }
        });
    }

    private String getMotivoMessage() {
        String messageMotiu = getString(R.string.contacto_motivo);
        // Each " *" in the label becomes ":", so a label like "Reason *" turns into "Reason:"
        // before a space and the chosen reason are appended.
        messageMotiu = messageMotiu.replace(" *", ":");
        return messageMotiu + " " + motivo.getText().toString();
    }

    /**
     * Returns null when the host is not a HomeActivity. The callers here call goBack on the result
     * directly.
     */
    private HomeActivity getHomeActivity() {
        if (getActivity() instanceof HomeActivity) {
            return (HomeActivity) getActivity();
        } else {
            return null;
        }
    }
}
