/*
 * Exercises the contact screen under Robolectric and checks what reaches the stub server's support
 * mailbox. setUp gives each test a fresh stub server and process, opens Home for a city and picks
 * the contact entry of the side menu, so every test begins on the contact form. Sent mails are
 * read back through reflection on the driver's static server and the server's JSON data. Dialogs
 * are closed with their positive button and the driver then settles, so whatever the app does on
 * closing has run before the next step.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalvetix.stubserver.StubServer;
import com.jalvetix.v4.fragment.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomerCareTest {

    private AppDriver driver;
    private HomeActivity home;

    @Before
    public void setUp() {
        // Both run before a driver exists, so no mail or screen is left from another test;
        // supportMails relies on this to find this test's first mail at index 0.
        AppDriver.freshServer();
        AppDriver.newProcess();
        driver = new AppDriver();
        home = driver.startAtHome("Barcelona");
        driver.menu(R.id.contactolayout);
    }

    /** What the stub server has received through sendSupportMail. */
    private static JsonArray supportMails() throws Exception {
        // The field is static, which is why it is read below with get(null).
        Field server = AppDriver.class.getDeclaredField("server");
        server.setAccessible(true);
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        // Gson's getAsJsonArray returns null while the member is absent, which is how a test
        // proves that nothing was ever sent.
        return ((JsonObject) data.get(server.get(null))).getAsJsonArray("supportMails");
    }

    private void closeDialog() {
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the app act on the dismissal, such as moving back to Home, before the
        // caller looks at the screen.
        driver.settle();
    }

    @Test
    public void theMessageWithItsReasonGoesToCustomerCareAndTheSentDialogLeadsHome() throws Exception {
        String shown = driver.visibleText();
        assertTrue(shown, shown.contains("Problema con mi compra") && shown.contains("Llámanos al 900 000 000")
                && shown.contains("De lunes a viernes, de 9 a 18 h. Llamada gratuita."));
        driver.tap(home.findViewById(R.id.contactoTelefonoText));
        // Intents leaving the app are appended to outside, so the newest one is the dial started
        // by the tap.
        Intent dial = driver.outside.get(driver.outside.size() - 1);
        // Action and number are joined into one string so a single assertion compares both.
        assertEquals(Intent.ACTION_DIAL + " tel:900000000", dial.getAction() + " " + dial.getData());

        driver.tap(home.findViewById(R.id.contactoMotivoSelector));
        // Position 2 of the reason list is the reason the expected mail text names below.
        shadowOf(((AlertDialog) AppDriver.dialog()).getListView()).performItemClick(2);
        driver.settle();
        driver.type(R.id.mail, "ana@correo.test");
        driver.type(R.id.missatge, "¿Cuándo llega mi cupón?");
        driver.tap(home.findViewById(R.id.iniciar));

        assertTrue(driver.visibleText(), driver.visibleText().contains("Tu mensaje se ha enviado. Te responderemos pronto."));
        JsonObject mail = supportMails().get(0).getAsJsonObject();
        assertEquals("ana@correo.test", mail.get("from").getAsString());
        // The mail text is "Motivo: ", the chosen reason, a newline and then the message.
        assertEquals("Motivo: Otras consultas\n¿Cuándo llega mi cupón?", mail.get("text").getAsString());
        closeDialog();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);

        // On this second visit no reason is picked, so the mail below carries the form's default
        // reason.
        driver.menu(R.id.contactolayout);
        driver.type(R.id.mail, "ana@correo.test");
        driver.type(R.id.missatge, "Otra pregunta");
        // performClick is used instead of tap so the rotation happens before the driver settles,
        // while the send is still under way; the mail must still arrive as the second entry.
        home.findViewById(R.id.iniciar).performClick();
        driver.rotate(); // the screen turns while the message is on its way
        assertEquals("Motivo: Problema con mi compra\nOtra pregunta", supportMails().get(1).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void aBadEmailIsRefusedFirstThenAnEmptyMessageAndNothingIsSent() throws Exception {
        // The address lacks an @, and it is checked before the empty message, so the first refusal
        // concerns the address.
        driver.type(R.id.mail, "ana.correo.test");
        driver.tap(home.findViewById(R.id.iniciar));
        assertTrue(driver.visibleText(), driver.visibleText().contains("Escribe un e-mail válido."));
        closeDialog();

        driver.type(R.id.mail, "ana@correo.test");
        driver.tap(home.findViewById(R.id.iniciar));
        assertTrue(driver.visibleText(), driver.visibleText().contains("Escribe tu mensaje."));
        closeDialog();
        // Null rather than an empty array, because neither refusal ever created the list on the
        // server.
        assertNull(supportMails());
    }
}
