/*
 * Shows the sign-in screen, checks the email and password locally, then signs in on a background
 * task and stores the user that comes back. It can sit inside either HomeActivity or
 * IdentificateActivity. The two helpers at the bottom return the host cast to one of those types,
 * or null, and that choice decides where the back button and a successful login lead. The compra
 * and promo flags are set by newInstance and restored in onCreate. They decide whether a register
 * link is shown and what happens after login. The click handlers wired in onViewCreated start
 * getLogin, whose onPostExecute either reports the error or saves the user and navigates away.
 */
package com.jalvetix.v4.fragment;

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
import com.jalvetix.jalvetix.CrearCuentaActivity;
import com.jalvetix.jalvetix.JalvetixApplication;
import com.jalvetix.jalvetix.HomeActivity;
import com.jalvetix.jalvetix.IdentificateActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.RecuperarPasswordActivity;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.User;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoEditText;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import org.json.JSONException;

public class LoginFragment extends Fragment {

    RobotoEditText email, pass;
    RobotoTextView passwordolvidado, registrateaqui;
    ImageButton back;
    /**
     * When true, the register link opens CrearCuentaActivity, and a successful login finishes
     * IdentificateActivity with a result instead of navigating inside HomeActivity.
     */
    boolean compra = false;
    /**
     * Only consulted when compra is false: the register link switches HomeActivity to its register
     * screen, and a successful login leaves the current screen in place.
     */
    boolean promo = false;

    /**
     * compra and promo are also kept in the fragment's arguments, so an instance the system
     * recreates gets them back in onCreate.
     */
    public static LoginFragment newInstance(boolean isCompra, boolean isPromo) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.compra = isCompra;
        loginFragment.promo = isPromo;
        Bundle args = new Bundle();
        args.putBoolean("compra", isCompra);
        args.putBoolean("promo", isPromo);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only if the fragment was built without newInstance; the flags then
        // keep their false defaults.
        if (getArguments() != null) {
            compra = getArguments().getBoolean("compra");
            promo = getArguments().getBoolean("promo");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.identificatelayout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shared navbar's menu button is hidden, so only the back button and the title remain
        // on this screen.
        view.findViewById(R.id.navbargraymenu).setVisibility(View.GONE);
        RobotoTextView menuTitle = (RobotoTextView) view.findViewById(R.id.navbar_title);
        menuTitle.setText(getResources().getString(R.string.login_labelButton));

        RelativeLayout iniciar = (RelativeLayout) view.findViewById(R.id.iniciar);
        // The listener reads email and pass, which are assigned a few lines below; this works
        // because no click can arrive before onViewCreated has finished.
        iniciar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The checks stop at the first failure, so only one error is shown: the email
                // format comes first, then the password rule, and the network call runs only when
                // both pass.
                if (!JalvetixConfig.getInstance().checkEmail(email.getText().toString())) {
                    JalvetixConfig.getInstance().showError(getActivity(), getString(R.string.login_emailerror));
                } else if (!JalvetixConfig.getInstance().checkPass(pass.getText().toString())) {
                    JalvetixConfig.getInstance().showError(getActivity(), getString(R.string.login_passerror));
                } else {
                    new getLogin().execute(email.getText().toString(), pass.getText().toString());
                }

            }
        });

        email = (RobotoEditText) view.findViewById(R.id.email_edit);
        pass = (RobotoEditText) view.findViewById(R.id.password_edit);

        passwordolvidado = (RobotoTextView) view.findViewById(R.id.passwordolvidado);
        // Or-ing in the flag adds an underline and keeps the paint flags the view already had.
        passwordolvidado.setPaintFlags(passwordolvidado.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        registrateaqui = (RobotoTextView) view.findViewById(R.id.registrateaqui);

        // Must run after passwordolvidado is assigned, because passOlvidado attaches its listener
        // to that field.
        passOlvidado();

        // compra wins over promo when both are true; with neither set, the link keeps the
        // visibility given by the layout and has no listener.
        if (compra) {
            registrateaqui.setVisibility(View.VISIBLE);
            registrateaqui.setPaintFlags(registrateaqui.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            registrateaqui.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(), CrearCuentaActivity.class);
                    // Started through the host IdentificateActivity with request code 1111, so the
                    // account-creation result goes to that activity rather than to this fragment.
                    getLoginActivity().startActivityForResult(intent, 1111);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                }
            });
        } else if (promo) {
            registrateaqui.setVisibility(View.VISIBLE);
            registrateaqui.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Leaves the login screen first, then asks HomeActivity to show the register
                    // screen in its place.
                    getHomeActivity().goBack();
                    getHomeActivity().selectItem(HomeActivity.FragmentKeys.kRegister);
                }
            });
        }

        back = (ImageButton) view.findViewById(R.id.back_navbar);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Inside HomeActivity the login screen is simply popped; otherwise the whole
                // IdentificateActivity is closed, sliding out to the right.
                if (getHomeActivity() != null) {
                    getHomeActivity().goBack();
                } else {
                    getLoginActivity().finish();
                    getLoginActivity().overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
                }
            }
        });
    }

    /**
     * Makes the underlined "forgot password" text open RecuperarPasswordActivity. The activity is
     * started from this fragment, so no result comes back.
     */
    public void passOlvidado() {
        passwordolvidado.setOnClickListener(new OnClickListener() {// boton para recuperar la contraseña
            @Override
            public void onClick(View v) {
                Intent intento = new Intent(getActivity(), RecuperarPasswordActivity.class);
                startActivity(intento);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
            }
        });
    }


    /**
     * Runs the login call off the main thread. doInBackground returns either a User or, for each
     * of the three caught exceptions, a message string, so onPostExecute tells success from
     * failure only by the type of the result.
     */
    public class getLogin extends AsyncTask<String, Void, Object> {

        MyProgressDialog dialog;
        String email;
        String pass;

        @Override
        protected void onPreExecute() {
            dialog = new MyProgressDialog(getActivity());
            dialog.show(getActivity(), "", "");
        }

        @Override
        protected Object doInBackground(String... params) {
            // Kept on the task so the retry listener in onPostExecute can repeat the same login.
            email = params[0];
            pass = params[1];
            Object o = null;
            try {
                o = WSManager.getInstance().loginUser(params[0], params[1], getActivity());
            } catch (NetworkException e) {
                o = e.getMessage();
            } catch (GrpApiException e) {
                o = e.er.getMessage();
            } catch (JSONException e) {
                o = e.getMessage();
            }
            return o;
        }

        @Override
        protected void onPostExecute(Object res) {
            // If the fragment has been detached by the time the call ends, nothing is shown, saved
            // or navigated.
            if (getActivity() == null) return;
            LogGrp.e("response login  + " + res);
            dialog.amaga();
            if (!(res instanceof User)) {// si el objeto que me retorna no es un usuario hubo un error y lo muestro
                // An error message string is shown as it is; a null result, which can only come
                // from loginUser returning null, falls back to the generic network-error text.
                if (res != null)
                    JalvetixConfig.getInstance().showError(getActivity(), res.toString());
                else {
                    JalvetixConfig.getInstance().showError(getActivity(), getString(R.string.error_networkerror));
                }

            } else if (res instanceof User) {// si es una instancia de usuario guardo los datos
                JalvetixConfig.getInstance().setUser((User) res);
                // saveLogin takes the password before the email, the reverse of the order in which
                // they were passed to the task.
                JalvetixConfig.getInstance().saveLogin(pass, email, getActivity());
                // Analytics calls sit in their own try, so a failure there is only logged and does
                // not stop the navigation that follows.
                try {
                    eMMa.loginUserID(getActivity(), JalvetixConfig.getInstance().getUser().getMemberId(), JalvetixConfig.getInstance().getUser().getMail());
                    JalvetixApplication.pushToTagManager(getActivity(), "id", JalvetixConfig.getInstance().getUser().getMemberId());
                } catch (Exception eio) {
                    LogGrp.printStackTrace(eio);
                }
                // With compra, IdentificateActivity finishes with result code 888 and the extra
                // "result" set to "ok"; otherwise HomeActivity goes back with goBack(true), unless
                // promo is set, in which case the screen stays.
                if (compra) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "ok");
                    getLoginActivity().setResult(888, returnIntent);
                    getLoginActivity().finish();
                    getLoginActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                } else if (!promo) {
                    getHomeActivity().goBack(true);
                }
                // Runs for every successful login, after the navigation above has been requested.
                JalvetixConfig.getInstance().trackUser(getActivity());
            } else { //En caso de error de conexion reintentamos si lo desea el usuario
                JalvetixConfig.getInstance().showNetworkError(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new getLogin().execute(email, pass);
                    }
                });
            }
        }

    }

    /**
     * Returns null when the host is not a HomeActivity, which is how the back handler tells the
     * two hosting cases apart.
     */
    private HomeActivity getHomeActivity() {
        return getActivity() instanceof HomeActivity ? (HomeActivity) getActivity() : null;
    }

    private IdentificateActivity getLoginActivity() {
        return getActivity() instanceof IdentificateActivity ? (IdentificateActivity) getActivity() : null;
    }


}
