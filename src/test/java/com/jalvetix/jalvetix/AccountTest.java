/*
 * Robolectric end-to-end tests of the account flows: logging in and out from the side menu,
 * registering, recovering a password, and logging in or registering from inside a purchase. Each
 * test starts Home in a city through AppDriver and drives real views by id and visible text. It
 * then checks the side menu, the dialog in front, the JalvetixConfig user and the credentials kept
 * in shared preferences. Expected texts are the Spanish strings the screens show; 100001 is the
 * existing customer and 100002 the next one created.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.webservice.JalvetixConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private AppDriver driver;

    /**
     * Both static AppDriver resets run before the driver is built, and every test logs in on its
     * own rather than relying on another test.
     */
    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
        driver = new AppDriver();
    }

    @Test
    public void logInFromTheMenuGreetsTheCustomerAndTheNextStartLogsInAgain() {
        HomeActivity home = driver.startAtHome("Barcelona");
        driver.logIn();
        String menu = menuText(home);
        assertTrue(menu, menu.contains("¡Hola, Lucía!") && menu.contains("Cerrar sesión") && !menu.contains("Accede"));
        assertTrue("the menu opens again", menuOpens(home));

        // A new process with no logIn call: the saved credentials alone must bring back member
        // 100001 and the greeting.
        AppDriver.newProcess();
        AppDriver again = new AppDriver();
        again.launch(SplashActivity.class);
        again.current(HomeActivity.class);
        assertEquals("100001", JalvetixConfig.getInstance().getUser().getMemberId());
        assertTrue(menuText(again.current(HomeActivity.class)).contains("¡Hola, Lucía!"));
    }

    @Test
    public void logInInsideThePurchaseReturnsToThePurchaseLoggedIn() {
        driver.startAtHome("Madrid");
        buyDeal("2001");
        driver.tapText("Comprar");
        driver.type(R.id.email_edit, AppDriver.CUSTOMER);
        driver.type(R.id.password_edit, AppDriver.PASSWORD);
        driver.current().findViewById(R.id.iniciar).performClick();
        driver.rotate(); // the screen turns before the answer comes; the login form is shown again
        IdentificateActivity login = driver.current(IdentificateActivity.class);
        driver.logIn(AppDriver.CUSTOMER, AppDriver.PASSWORD);
        CompraActivity compra = driver.current(CompraActivity.class);
        // The login screen hands 888 with result "ok" back to the purchase. The gift-voucher row
        // shows the purchase reloaded for a customer who has vouchers.
        assertEquals(888, shadowOf(login).getResultCode());
        assertEquals("ok", shadowOf(login).getResultIntent().getStringExtra("result"));
        assertEquals("Cheque regalo", ((TextView) compra.findViewById(R.id.chequesregalo)).getText().toString());
        assertEquals("100001", JalvetixConfig.getInstance().getUser().getMemberId());
    }

    @Test
    public void logInRefusesBadInputBeforeAskingAndShowsTheServerMessageForAWrongPassword() {
        driver.startAtHome("Barcelona");
        driver.menu(R.id.identificatelayout);
        // dialogMessage closes each dialog, so every attempt starts from the same form. The
        // address without a top-level domain and the five-character password are refused before
        // any request; only the wrong password gets the server's message.
        driver.logIn("cliente@jalvetix", "secreto123");
        assertEquals("Escribe un e-mail válido.", dialogMessage());
        driver.logIn("cliente@jalvetix.test", "12345");
        assertEquals("Escribe tu contraseña.", dialogMessage());
        driver.logIn("cliente@jalvetix.test", "secreto124");
        assertEquals("Email o contraseña incorrectos", dialogMessage());
        // A failed login must leave no user and no stored email.
        assertNull(JalvetixConfig.getInstance().getUser());
        assertEquals("", prefs().getString("email", ""));
    }

    @Test
    public void registerFromTheMenuCreatesTheCustomerAndLogsIn() {
        driver.startAtHome("Barcelona");
        driver.menu(R.id.registrolayout);
        // The conditions link opens CondicionesActivity with text "legal"; back returns to the
        // form before it is filled.
        driver.tap(driver.current().findViewById(R.id.acepto));
        CondicionesActivity legal = driver.current(CondicionesActivity.class);
        assertEquals("legal", legal.getIntent().getStringExtra("text"));
        driver.back();
        register("nuevo@jalvetix.test", "Pau", "Serra", "clave123", "clave123", true);
        assertEquals("100002", JalvetixConfig.getInstance().getUser().getMemberId());
        assertTrue(menuText(driver.current(HomeActivity.class)).contains("¡Hola, Pau!"));
        assertEquals("nuevo@jalvetix.test", prefs().getString("email", ""));
    }

    @Test
    public void registerInsideThePurchaseReturnsToThePurchaseLoggedIn() {
        driver.startAtHome("Madrid");
        buyDeal("2001");
        driver.tapText("Comprar");
        IdentificateActivity login = driver.current(IdentificateActivity.class);
        driver.tap(login.findViewById(R.id.registrateaqui));
        // Rotating must leave exactly one registration form in registerFragmentLayout, which the
        // next assertion checks.
        driver.rotate();
        CrearCuentaActivity create = driver.current(CrearCuentaActivity.class);
        assertEquals("one form", 1, ((ViewGroup) create.findViewById(R.id.registerFragmentLayout)).getChildCount());
        register("compra@jalvetix.test", "Marta", "Vidal", "clave123", "clave123", true);
        CompraActivity compra = driver.current(CompraActivity.class);
        // Both screens must report back, RESULT_OK from CrearCuentaActivity and 888 from the login
        // screen beneath it; a new customer has no gift vouchers.
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(888, shadowOf(login).getResultCode());
        assertEquals("No tienes cheques regalo", ((TextView) compra.findViewById(R.id.chequesregalo)).getText().toString());
        assertEquals("Marta", JalvetixConfig.getInstance().getUser().getName());
    }

    @Test
    public void registerRefusesAnIncompleteFormAndAnEmailThatExists() {
        driver.startAtHome("Barcelona");
        driver.menu(R.id.registrolayout);
        // Each call refills every field, so only one input differs from a valid form each time.
        // The order is empty mail, mismatched passwords, unaccepted conditions, then the server's
        // refusal of an existing email.
        register("", "Pau", "Serra", "clave123", "clave123", true);
        assertEquals("Escribe un e-mail válido.", dialogMessage());
        register("nuevo@jalvetix.test", "Pau", "Serra", "clave123", "clave124", true);
        assertEquals("Las contraseñas no coinciden.", dialogMessage());
        register("nuevo@jalvetix.test", "Pau", "Serra", "clave123", "clave123", false);
        assertEquals("Debes aceptar las condiciones de uso.", dialogMessage());
        register("cliente@jalvetix.test", "Pau", "Serra", "clave123", "clave123", true);
        assertEquals("Ya existe un cliente con este email", dialogMessage());
        assertNull(JalvetixConfig.getInstance().getUser());
    }

    @Test
    public void recoverThePasswordFromTheLoginsForgotLink() {
        driver.startAtHome("Barcelona");
        driver.menu(R.id.identificatelayout);
        driver.tap(driver.current().findViewById(R.id.passwordolvidado));
        RecuperarPasswordActivity recover = driver.current(RecuperarPasswordActivity.class);
        ((EditText) recover.findViewById(R.id.email_edit)).setText("cliente@jalvetix.test");
        driver.tap(recover.findViewById(R.id.iniciar));
        assertEquals("Te hemos enviado una nueva contraseña por e-mail.", dialogMessage());
        ((EditText) recover.findViewById(R.id.email_edit)).setText("nadie@jalvetix.test");
        driver.tap(recover.findViewById(R.id.iniciar));
        assertEquals("No hay ningún cliente con este email", dialogMessage());
        ((EditText) recover.findViewById(R.id.email_edit)).setText("nadie@jalvetix");
        driver.tap(recover.findViewById(R.id.iniciar));
        assertEquals("Escribe un e-mail válido.", dialogMessage());
    }

    @Test
    public void logOutShowsTheLoggedOutRowsAndForgetsTheCredentials() {
        driver.startAtHome("Barcelona");
        driver.logIn();
        driver.tap(driver.current().findViewById(R.id.usernamelayout));
        // dialogMessage taps the positive button, which confirms the log-out here. Then the menu
        // rows, the config user and both stored credentials must all be cleared.
        assertEquals("¿Quieres cerrar la sesión?", dialogMessage());
        String menu = menuText(driver.current(HomeActivity.class));
        assertTrue(menu, menu.contains("Accede") && menu.contains("Crear cuenta") && !menu.contains("Cerrar sesión"));
        assertNull(JalvetixConfig.getInstance().getUser());
        assertEquals("", prefs().getString("email", ""));
        assertEquals("", prefs().getString("password", ""));
    }

    /** What the side menu shows when it is open. */
    private static String menuText(HomeActivity home) {
        StringBuilder sb = new StringBuilder();
        ViewGroup menu = (ViewGroup) home.findViewById(R.id.menuinclude);
        // Children are joined in order with no separator, so callers test with contains rather
        // than equality.
        for (int i = 0; i < menu.getChildCount(); i++) {
            sb.append(AppDriver.text(menu.getChildAt(i)));
        }
        return sb.toString();
    }

    /** Lets the side menu slide as the screen draws it, for up to two seconds; true once it is open. */
    private static boolean menuOpens(HomeActivity home) {
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        View menu = home.findViewById(R.id.menuinclude);
        Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Each round advances the main looper 20 ms and redraws the window into a 480 x 800
        // bitmap. 100 rounds cap it at 2000 ms, and the loop stops early once the drawer reports
        // open.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(menu); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            home.getWindow().getDecorView().draw(screen);
        }
        return drawer.isDrawerOpen(menu);
    }

    private void register(String mail, String name, String lastName, String pass, String repeat, boolean accept) {
        // Works on whatever activity is in front, so the same helper fills both the menu's
        // registration screen and CrearCuentaActivity.
        Activity a = driver.current();
        ((EditText) a.findViewById(R.id.email_edit)).setText(mail);
        ((EditText) a.findViewById(R.id.nameedit)).setText(name);
        ((EditText) a.findViewById(R.id.lastnameedit)).setText(lastName);
        ((EditText) a.findViewById(R.id.password_edit)).setText(pass);
        ((EditText) a.findViewById(R.id.repetir_password_edit)).setText(repeat);
        ((android.widget.CheckBox) a.findViewById(R.id.aceptocondiciones)).setChecked(accept);
        driver.tap(a.findViewById(R.id.crearcuenta));
    }

    /** The message of the dialog in front; taps its first button to close it. */
    private String dialogMessage() {
        AlertDialog d = (AlertDialog) AppDriver.dialog();
        // The cast lets a null dialog through, so this assertion is what reports that none is
        // showing.
        assertTrue("no dialog is showing", d != null);
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        driver.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        return message;
    }

    /** Taps a deal of Home's best-sold row, then the deal's buy button. */
    private void buyDeal(String productId) {
        HorizontalListView row = (HorizontalListView) driver.current(HomeActivity.class).findViewById(R.id.homeVendidasViewPager);
        java.util.List<Deal> deals = ((com.jalvetix.v4.adapters.LayoutAdapter) row.getAdapter()).getDeals();
        for (int i = 0; i < deals.size(); i++) {
            if (deals.get(i).getProductId().equals(productId)) {
                // i serves as both child index and adapter position, which only match while the
                // row starts at its first deal and that child is laid out.
                row.performItemClick(row.getChildAt(i), i, i);
                driver.settle();
                driver.tap(driver.current(DetalleDealActivity.class).findViewById(R.id.layoutcomprar));
                driver.current(CompraActivity.class);
                return;
            }
        }
        // Reached only when no deal on the row has the id, failing the test with the id named.
        throw new AssertionError("deal " + productId + " is not on Home");
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The tests read "email" and "password" with an empty default, so
        // an absent key reads the same as a cleared one.
        return AppDriver.app().getSharedPreferences("JalvetixPreferences", 0);
    }
}
