/*
 * Tests the logged-in customer's coupons and vouchers, reached from Home's side menu, with the
 * server data reset and a new app process before each test. Tests go from the grouped coupon list
 * into a coupon's detail, with its web pages, map, share and PDF actions, and on to the redemption
 * screen. There a four-digit PIN is typed one digit per field, and three wrong tries close the PIN
 * panel. The helpers read screens as newline-joined text. listed builds every adapter row through
 * collect, page reads what the web view was given, and tapText scrolls the coupon list until the
 * wanted text exists before tapping it. atCoupon combines start, login and opening one coupon, and
 * most tests begin with it.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** My coupons, a coupon's detail, redeeming it with its PIN, and my vouchers, from Home's side menu. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
    }

    @Test
    public void myCouponsShowTheAvailableGroupThenTheExpiredAndUsedGroupsAsTheirHeadersOpen() {
        AppDriver d = new AppDriver();
        HomeActivity home = d.startAtHome("Barcelona");
        // The side menu is the first child of menuinclude. Before login it offers Accede and has
        // no coupons entry.
        View sideMenu = ((ViewGroup) home.findViewById(R.id.menuinclude)).getChildAt(0);
        assertNotNull(AppDriver.find(sideMenu, "Accede"));
        assertNull("a logged-out user has no coupons entry", AppDriver.find(sideMenu, "Mis cupones"));

        d.logIn();
        d.menu(R.id.miscupones);
        // At first only the Disponibles group is open: three coupons, each shown as title, end
        // date and state, followed by the closed Caducados header.
        String shown = listed(d);
        assertTrue(shown, shown.startsWith("Disponibles\nMasaje a elegir\nhasta 30/06/2037\nDisponible\n"
                + "Sushi libre para dos\nhasta 30/06/2037\nDisponible\nHotel en Sevilla\nhasta 30/06/2037\nDisponible\nCaducados\n"));
        assertFalse(shown, shown.contains("Brunch") || shown.contains("Ruta de tapas"));

        // Opening Caducados shows the expired brunch, followed by the still-closed Utilizados
        // header. The used tapas route stays hidden.
        tapText(d, "Caducados");
        shown = listed(d);
        assertTrue(shown, shown.contains("Caducados\nBrunch para dos\nhasta 30/11/2026\nCaducado\nUtilizados\n"));
        assertFalse(shown, shown.contains("Ruta de tapas"));

        // Opening Utilizados shows the used tapas route as the last row of the whole list.
        tapText(d, "Utilizados");
        shown = listed(d);
        assertTrue(shown, shown.endsWith("Utilizados\nRuta de tapas\nhasta 31/03/2037\nUtilizado\n"));

        // After rotation Home must be in front with no dialog open.
        d.rotate();
        d.current(HomeActivity.class);
        assertNull(AppDriver.dialog());
    }

    @Test
    public void couponDetailShowsItsDataPagesMapShareAndPdfAndItsDealsType() throws Exception {
        AppDriver d = atCoupon("Sushi libre para dos");
        DetalleCupon detail = d.current(DetalleCupon.class);
        String shown = d.visibleText();
        // Each string must appear somewhere in the visible text. A label and its value are
        // separated by a newline, as in Estado followed by Disponible.
        for (String s : new String[] {"Lucía García Pons", "Estado:\nDisponible", "Desde 01/12/2026 hasta 30/06/2037",
                "100000101", "JV1003-7K2M", "Tipo de oferta:\nPermanent",
                "Carrer del Consell de Cent 310, Barcelona; Carrer de Sardenya 320, Barcelona", "Validar cupón"}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }

        d.tap(detail.findViewById(R.id.condiciones));
        // The conditions page is compared as the raw HTML given to the web view, with character
        // references such as &#243; left undecoded.
        assertTrue(page(d).contains("Imprescindible presentar el cup&#243;n"));
        d.back();
        d.tap(detail.findViewById(R.id.informacion));
        assertTrue(d.visibleText().contains("Información"));
        assertTrue(page(d).contains("<li>Reserva previa por tel&#233;fono</li>"));
        d.back();

        d.tap(detail.findViewById(R.id.direccionlayout));
        GoogleMap map = ((SupportMapFragment) d.current(BigMapaActivity.class).getSupportFragmentManager()
                .findFragmentById(R.id.bigMap)).getMap();
        // Tapping each shop address's coordinates finds a marker whose snippet is 1003, the same
        // number that ends the deal's link checked below.
        assertEquals("1003", map.tap(new LatLng(41.3917, 2.1649), false).getSnippet());
        assertEquals("1003", map.tap(new LatLng(41.4036, 2.1744), false).getSnippet());
        d.back();

        // The first intent sent outside the app carries the mail intent in EXTRA_INTENT, as a
        // chooser does, so the mail is read from there.
        d.tap(detail.findViewById(R.id.buttoncompartirdeal));
        d.tap(detail.findViewById(R.id.correolayout));
        Intent mail = d.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Sushi libre para dos"));

        d.tap(detail.findViewById(R.id.imprimirlayout));
        Intent print = d.current(PrintDialogActivity.class).getIntent();
        assertEquals("application/pdf", print.getType());
        // The PDF is read from the file the print screen was given. ISO-8859-1 turns every byte
        // into one char, so the %PDF header and the coupon code can be searched as text.
        String pdf = new String(Files.readAllBytes(new File(print.getData().getPath()).toPath()), "ISO-8859-1");
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("JV1003-7K2M"));
        d.back();
        // Sending by mail is the second intent sent outside. It attaches the same PDF URI the
        // print used, and its text is the deal link.
        d.tap(detail.findViewById(R.id.enviarmaillayout));
        Intent send = d.outside.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(print.getData(), (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("http://www.shop.example/oferta/1003", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPdfThatCannotBeDownloadedIsNeitherPrintedNorSentAndTheUserIsTold() {
        AppDriver d = atCoupon("Sushi libre para dos");
        DetalleCupon detail = d.current(DetalleCupon.class);
        // The server goes offline only after the detail has loaded. Printing then shows the
        // connection message, and sending starts nothing outside, leaving the detail in front.
        AppDriver.offline();
        d.tap(detail.findViewById(R.id.buttoncompartirdeal));
        d.tap(detail.findViewById(R.id.imprimirlayout));
        assertTrue(d.visibleText(), d.visibleText().contains("No hay conexión con el servidor."));
        AppDriver.dialog().dismiss();
        d.tap(detail.findViewById(R.id.enviarmaillayout));
        d.current(DetalleCupon.class);
        assertTrue(d.outside.isEmpty());
    }

    @Test
    public void theRightPinRedeemsTheCouponOnTheServerAndInItsDetail() {
        AppDriver d = atCoupon("Sushi libre para dos");
        d.tap(d.current(DetalleCupon.class).findViewById(R.id.validarbutton));
        CouponRedemptionActivity redemption = d.current(CouponRedemptionActivity.class);
        // The redemption screen shows the number 8437001000111 before any PIN is typed.
        assertTrue(d.visibleText().contains("8437001000111"));
        d.tap(redemption.findViewById(R.id.pin_button));
        // 1234 is accepted for this coupon. The success alert appears, and after it closes the
        // detail shows the coupon as used.
        pin(d, "1234");
        assertTrue(d.visibleText().contains("Cupón validado\nEl cupón se ha canjeado correctamente."));
        d.tap(redemption.findViewById(R.id.pin_alert_button));
        String shown = d.visibleText();
        assertTrue(shown, shown.contains("Estado:\nUtilizado") && shown.contains("Cupón utilizado"));

        // Back in My coupons, the sushi coupon has left the available group and shows under
        // Utilizados once that header is opened.
        d.back();
        d.menu(R.id.miscupones);
        assertFalse(listed(d).contains("Sushi"));
        tapText(d, "Utilizados");
        assertTrue(listed(d).contains("Utilizados\nSushi libre para dos\nhasta 30/06/2037\nUtilizado\n"));
    }

    @Test
    public void myVouchersShowTheUnexpiredOnes() {
        AppDriver d = new AppDriver();
        d.startAtHome("Barcelona");
        d.logIn();
        d.menu(R.id.chequesregalo);
        d.current(ChequesActivity.class);
        String shown = d.visibleText();
        // Two vouchers are listed, each with its title, validity date and amount; the welcome
        // voucher also shows its minimum purchase.
        assertTrue(shown, shown.contains("Cheques regalo\nCheque regalo de 5 €\nVálido hasta: 31/1/2037\n5 €\n"
                + "Cheque de bienvenida de 10 €\nCompra mínima: 40 €\nVálido hasta: 31/3/2037\n10 €"));
        // A voucher whose text mentions verano must not be listed at all.
        assertFalse(shown, shown.contains("verano"));
    }

    @Test
    public void wrongPinsShowTheirMessageAndTheThirdClosesThePanelAndACouponWithoutPinIsRefused() {
        AppDriver d = atCoupon("Sushi libre para dos");
        d.tap(d.current().findViewById(R.id.validarbutton));
        CouponRedemptionActivity redemption = d.current(CouponRedemptionActivity.class);
        d.tap(redemption.findViewById(R.id.pin_button));
        // Three wrong PINs in a row: after the first two the wrong-PIN message shows and the PIN
        // panel stays open. The third shows the too-many-attempts message, and the panel is hidden
        // once the alert closes.
        for (int attempt = 1; attempt <= 3; attempt++) {
            pin(d, "9999");
            assertTrue(d.visibleText().contains("Cupón no validado\n" + (attempt < 3
                    ? "El PIN no es correcto." : "Has superado el número de intentos. Inténtalo más tarde.")));
            d.tap(redemption.findViewById(R.id.pin_alert_button));
            assertEquals(attempt < 3, redemption.findViewById(R.id.pin_layout).isShown());
        }
        d.back();
        // Failed attempts leave the coupon available.
        assertTrue(d.visibleText().contains("Estado:\nDisponible"));
        d.back();

        // For Masaje a elegir, even 1234 is refused with the message that the account has no
        // redemption PIN.
        tapText(d, "Masaje a elegir");
        d.tap(d.current().findViewById(R.id.validarbutton));
        d.tap(d.current().findViewById(R.id.pin_button));
        pin(d, "1234");
        assertTrue(d.visibleText().contains("Cupón no validado\nEsta cuenta no tiene PIN de canje."));
    }

    @Test
    public void expiredAndUsedCouponsCannotBeRedeemedAndACouponWithoutLocationsOpens() {
        AppDriver d = atCoupon("Hotel en Sevilla");
        String shown = d.visibleText();
        assertTrue(shown, shown.contains("JV6002-3N6D") && shown.contains("Estado:\nDisponible"));
        // This coupon has no shop locations, so its address row is hidden, yet the detail still
        // opens with its code and state.
        assertFalse(d.current(DetalleCupon.class).findViewById(R.id.direccionlayout).isShown());
        d.back();

        tapText(d, "Caducados");
        tapText(d, "Brunch para dos");
        shown = d.visibleText();
        assertTrue(shown, shown.contains("Estado:\nCaducado") && shown.contains("Cupón caducado"));
        // performClick returns false when no click listener ran, so the validate button of an
        // expired coupon does nothing.
        assertFalse(d.current().findViewById(R.id.validarbutton).performClick());
        d.back();
        tapText(d, "Utilizados");
        tapText(d, "Ruta de tapas");
        shown = d.visibleText();
        assertTrue(shown, shown.contains("Estado:\nUtilizado") && shown.contains("Cupón utilizado"));
        // The same holds for a used coupon: the state reads Utilizado and the validate button has
        // no listener.
        assertFalse(d.current().findViewById(R.id.validarbutton).performClick());
    }

    /** Types a PIN one character per field, as the screen asks. */
    private static void pin(AppDriver d, String pin) {
        int[] fields = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
        // Field i gets character i of the PIN. Only the first four characters are used, and a
        // shorter PIN makes substring throw.
        for (int i = 0; i < 4; i++) {
            ((EditText) d.current().findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
        // settle lets the screen react to the full PIN, which shows the result alert.
        d.settle();
    }

    /** What the coupon list shows, row after row, as the user scrolls through it. */
    private static String listed(AppDriver d) {
        ListView list = (ListView) d.current().findViewById(R.id.listacupones);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds every row fresh, so rows scrolled off screen
            // are read too, in adapter order.
            collect(list.getAdapter().getView(i, null, list), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Only visible TextViews with non-empty text add a line, taken depth-first in child order.
        // Hidden views and empty labels add nothing.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        // The instanceof test comes before the cast in the loop condition, so leaf views stop the
        // recursion.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The page the web view of the screen in front shows: a page given by loadData is a data URL, cut at its first '#'. */
    private static String page(AppDriver d) {
        WebView web = (WebView) d.current(CondicionesActivity.class).findViewById(R.id.condiciones);
        // Text given by loadDataWithBaseURL is used when present. Otherwise the text given by
        // loadData is used.
        return shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data
                : shadowOf(web).getLastLoadData().data.split("#")[0];
    }

    /** The customer, logged in in Barcelona, opens one of their coupons from My coupons. */
    private static AppDriver atCoupon(String title) {
        AppDriver d = new AppDriver();
        d.startAtHome("Barcelona");
        d.logIn();
        d.menu(R.id.miscupones);
        // tapText scrolls the coupon list until the title is found, so coupons further down can be
        // opened too.
        tapText(d, title);
        return d;
    }

    /** Taps the row or button that shows the text, scrolling the coupon list to it if needed. */
    private static void tapText(AppDriver d, String text) {
        ListView list = (ListView) d.current().findViewById(R.id.listacupones);
        // Moves the selection one row at a time, settling after each, until the text appears or
        // the list ends. With no coupon list in front, it taps at once.
        for (int i = 0; d.find(text) == null && list != null && i < list.getCount(); i++) {
            list.setSelection(i);
            d.settle();
        }
        d.tapText(text);
    }
}
