/*
 * Shows the account-creation form, validates it locally, registers the user on a background task
 * and, on success, stores the user and the login and then leaves the screen. It can be hosted by
 * HomeActivity or CrearCuentaActivity. The two helpers return the host cast to one of those types,
 * or null, and the back button uses that to choose between going back in HomeActivity and
 * finishing the activity. The compra flag is set by newInstance and restored in onCreate. It
 * decides whether success finishes the host activity with RESULT_OK or goes back inside
 * HomeActivity.
 */
package com.jalvetix.v4.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.emma.android.eMMa;
import com.jalvetix.jalvetix.CondicionesActivity;
import com.jalvetix.jalvetix.CrearCuentaActivity;
import com.jalvetix.jalvetix.HomeActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.User;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoCheckBox;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import org.json.JSONException;

public class RegisterFragment extends Fragment {

    RobotoEditText email, name, lastname, pass, repetirPass;
    RobotoCheckBox acepto;
    RobotoTextView aceptotxt;
    ImageButton back;
    /**
     * Also kept in the fragment's arguments by newInstance, so a recreated instance gets it back
     * in onCreate.
     */
    boolean compra;

    /**
     * The framework recreates fragments through a public no-argument constructor, which is why
     * compra also travels in the arguments rather than only in the field.
     */
    public RegisterFragment() {
    }

    public static RegisterFragment newInstance(boolean isCompra) {
        RegisterFragment registerFragment = new RegisterFragment();
        registerFragment.compra = isCompra;
        Bundle args = new Bundle();
        args.putBoolean("compra", isCompra);
        registerFragment.setArguments(args);
        return registerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments compra stays false, so success takes the HomeActivity path.
        if (getArguments() != null) {
            compra = getArguments().getBoolean("compra");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.crearcuentalayout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shared navbar's menu button is hidden; only back and the title are used here.
        view.findViewById(R.id.navbargraymenu).setVisibility(View.GONE);
        RobotoTextView title = (RobotoTextView) view.findViewById(R.id.navbar_title);
        title.setText(getResources().getString(R.string.menu_labelExpress));

        RelativeLayout crear = (RelativeLayout) view.findViewById(R.id.crearcuenta);

        // The listener reads the form fields assigned further down this method; clicks can only
        // arrive after onViewCreated returns, so they are set by then.
        crear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks stop at the first failure: email format, password rule, matching repeat,
                // then the terms box. For example, a valid email with "abc123" and "abc124" shows
                // the mismatch error even if the box is unchecked.
                if (!JalvetixConfig.getInstance().checkEmail(email.getText().toString())) {
                    JalvetixConfig.getInstance().showError(getActivity(), getString(R.string.login_emailerror));
                } else if (!JalvetixConfig.getInstance().checkPass(pass.getText().toString())) {
                    JalvetixConfig.getInstance().showError(getActivity(), getResources().getString(R.string.login_passerror));
                } else if (!pass.getText().toString().equals(repetirPass.getText().toString())) {
                    JalvetixConfig.getInstance().showError(getActivity(), getString(R.string.login_passwordsdiferenteserror));
                } else if (!acepto.isChecked()) {
                    JalvetixConfig.getInstance().showError(getActivity(), getString(R.string.login_aceptocondicioneserror));
                } else {
                    // The order email, password, name, last name must match the params indices
                    // read in doInBackground and the values passed again on retry.
                    new getRegister().execute(email.getText().toString(), pass.getText().toString(),
                            name.getText().toString(), lastname.getText().toString());
                }

            }
        });

        email = (RobotoEditText) view.findViewById(R.id.email_edit);
        name = (RobotoEditText) view.findViewById(R.id.nameedit);
        lastname = (RobotoEditText) view.findViewById(R.id.lastnameedit);
        pass = (RobotoEditText) view.findViewById(R.id.password_edit);
        repetirPass = (RobotoEditText) view.findViewById(R.id.repetir_password_edit);

        acepto = (RobotoCheckBox) view.findViewById(R.id.aceptocondiciones);

        aceptotxt = (RobotoTextView) view.findViewById(R.id.acepto);
        aceptotxt.setPaintFlags(aceptotxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens CondicionesActivity with the extra "text" set to "legal", sliding it up from the
        // bottom.
        aceptotxt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CondicionesActivity.class);
                intent.putExtra("text", "legal");
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);

            }
        });

        back = (ImageButton) view.findViewById(R.id.back_navbar);
        // Called only after back has been assigned, since configuraBack sets its listener on that
        // field.
        configuraBack();

    }

    private void configuraBack() {
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside HomeActivity the register screen is popped; otherwise the hosting
                // CrearCuentaActivity is finished, sliding out to the right.
                if (getHomeActivity() != null) {
                    getHomeActivity().goBack();
                } else {
                    getRegisterActivity().finish();
                    getRegisterActivity().overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
                }
            }
        });
    }

    private HomeActivity getHomeActivity() {
        return getActivity() instanceof HomeActivity ? (HomeActivity) getActivity() : null;
    }

    private CrearCuentaActivity getRegisterActivity() {
        return getActivity() instanceof CrearCuentaActivity ? (CrearCuentaActivity) getActivity() : null;
    }

    /**
     * Calls registerUser off the main thread. Each of the three caught exceptions becomes a
     * message string, so the result is a User on success, a string on a reported failure, or
     * whatever registerUser returned.
     */
    public class getRegister extends AsyncTask<String, Void, Object> {

        MyProgressDialog dialog;
        boolean error = false;
        String mail, pass, name, lastname;

        @Override
        protected void onPreExecute() {
            dialog = new MyProgressDialog(getActivity());
            dialog.show(getActivity(), "", "");
        }

        @Override
        protected Object doInBackground(String... params) {
            // Stored on the task so the retry listener can resend exactly the same four values.
            mail = params[0];
            pass = params[1];
            name = params[2];
            lastname = params[3];
            Object o = null;
            try {
                o = WSManager.getInstance().registerUser(getActivity(), params[0], params[1], params[2], params[3]);
            } catch (NetworkException e) {
                error = true;
                o = e.getMessage();
            } catch (GrpApiException e) {
                error = true;
                o = e.er.getMessage();
            } catch (JSONException e) {
                error = true;
                o = e.getMessage();
            }
            return o;
        }

        @Override
        protected void onPostExecute(Object res) {
            // A detached fragment gets no dialog, no saved user and no navigation.
            if (getActivity() == null) return;
            dialog.amaga();

            if (res instanceof User) {
                JalvetixConfig.getInstance().trackWebView(getActivity(), "Register");
                // Analytics failures are only logged, so registration still completes and the
                // screen is left.
                try {
                    eMMa.registerUserID(getActivity(), JalvetixConfig.getInstance().getUser().getMemberId(), JalvetixConfig.getInstance().getUser().getMail());
                } catch (Exception e) {
                    LogGrp.e("error trackeando usuario");
                }
                // With compra, whichever activity hosts the fragment gets RESULT_OK and the extra
                // "result" set to "ok" before it finishes; without compra, HomeActivity goes back
                // with goBack(true).
                if (compra) {
                    JalvetixConfig.getInstance().setUser((User) res);
                    JalvetixConfig.getInstance().saveLogin(pass, email.getText().toString(), getActivity());
                    JalvetixConfig.getInstance().setUser((User) res);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "ok");
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    getActivity().finish();
                } else {
                    JalvetixConfig.getInstance().setUser((User) res);
                    JalvetixConfig.getInstance().saveLogin(pass, email.getText().toString(), getActivity());
                    JalvetixConfig.getInstance().setUser((User) res);
                    getHomeActivity().goBack(true);
                }
            } else if (!(res instanceof User) && res != null) {
                JalvetixConfig.getInstance().showError(getActivity(), res.toString());
            } else {
                JalvetixConfig.getInstance().showNetworkError(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new getRegister().execute(mail, pass, name, lastname);
                    }
                });
            }
        }

    }

}
