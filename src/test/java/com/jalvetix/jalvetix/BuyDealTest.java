/*
 * Each test drives the app from Home in Barcelona through a deal's buy bar and the purchase
 * screens, and asserts on the visible text. setUp gives every test a fresh stub server that
 * refuses payments, clears the app's singletons and builds a new driver, so no login or purchase
 * state carries over. Tests switch payment acceptance on midway to see both answers from the same
 * screen. PostingWebView records the address the payment page posts to, and server() asks the
 * stub's API directly what a purchase stored.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalvetix.stubserver.StubServer;
import com.jalvetix.v4.adapters.LayoutAdapter;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.PayPalWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Buying a deal: from the deal's buy button through the purchase screens to the thank-you screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuyDealTest.PostingWebView.class)
public class BuyDealTest {

    private AppDriver d;

    @Before
    public void setUp() {
        // A fresh server per test starts order numbering over, which is why several tests expect
        // the same order number for their first order.
        AppDriver.freshServer();
        AppDriver.newProcess();
        d = new AppDriver();
    }

    @Test
    public void quantityOffersOnlyTheDealsMultiplesWithinItsLimits() {
        buyBar("5002");
        Spinner quantity = (Spinner) d.current(CompraActivity.class).findViewById(R.id.spinnerquantitat);
        // The deal offers three quantities; setSelection(1) picks the second, 4.
        assertEquals(3, quantity.getAdapter().getCount());
        assertEquals("2 4 6", quantity.getAdapter().getItem(0) + " " + quantity.getAdapter().getItem(1) + " " + quantity.getAdapter().getItem(2));
        quantity.setSelection(1);
        // settle runs the main looper, so the spinner's selection reaches the app before the total
        // is read.
        d.settle();
        assertTrue(d.visibleText(), d.visibleText().contains("Total\n96 €"));
    }

    @Test
    public void cardPurchaseAsksToLogInFirstAddsTheInsuranceAndTheBankRefusesUntilItAccepts() {
        buyBar("1017");
        d.tapText("Comprar");
        // Buying while logged out opens the login screen; after logging in, the app comes back to
        // the purchase screen.
        logIn();
        CompraActivity compra = d.current(CompraActivity.class);
        // Insurance is charged per unit: 3.50 € and 42.50 € for one, 7 € and 85 € for two. That
        // makes 39 € a unit, the total seen when the insurance is off.
        assertTrue(d.visibleText(), d.visibleText().contains("Garantía de servicio\n3.50 €\nTotal\n42.50 €"));
        ((Spinner) compra.findViewById(R.id.spinnerquantitat)).setSelection(1);
        d.settle();
        assertTrue(d.visibleText(), d.visibleText().contains("Garantía de servicio\n7 €\nTotal\n85 €"));
        d.tapText("Comprar");
        d.tapText("Tarjeta de crédito");
        d.tapText("Aceptar");
        fillCard("4111111111111111", "123", 2028, 2);
        d.tapText("Pagar");
        // The server still refuses payments, so the first attempt must show the bank's refusal.
        assertTrue(d.visibleText(), d.visibleText().contains("El banco ha denegado el pago con esta tarjeta"));
        d.tapText("Aceptar");

        // The flag is static on the stub server the app talks to. Only the card number is typed
        // again; the date and code stay from before.
        StubServer.setPaymentsAccepted(true);
        d.type(R.id.numerotextview, "4111111111111111");
        d.tapText("Pagar");
        d.current(GraciasActivity.class);
        assertTrue(d.visibleText(), d.visibleText().contains("Kayak en la Costa Brava\nCantidad: 2\nTotal: 85 €\nNúmero de pedido: 100000201"));
    }

    @Test
    public void promoCodeInDateTakesItsDiscountAndOneOutOfDateIsRefused() {
        buyBar("1001");
        d.type(R.id.editText1, "VERANO2026");
        d.tapText("Comprobar");
        // The first code is refused as out of date. Its dialog must be dismissed before the next
        // code goes in.
        assertTrue(d.visibleText(), d.visibleText().contains("El código promocional no está vigente"));
        d.tapText("Aceptar");
        d.type(R.id.editText1, "BIENVENIDA5");
        d.tapText("Comprobar");
        assertTrue(d.visibleText(), d.visibleText().contains("Descuento cheque regalo\n-5 €"));
        // 29.90 € after 5 € off, so 1001 costs 34.90 € here.
        assertTrue(d.visibleText(), d.visibleText().contains("Total\n29.90 €"));
    }

    @Test
    public void optionPricesStayInTheTotalWhileAPromoCodeComesAndGoes() {
        d.startAtHome("Barcelona");
        openDeal("1013");
        d.tapText("60 minutos (15€ x cupón )");
        d.tapText("Aromaterapia ( +5€ )");
        d.tap(d.current().findViewById(R.id.layoutcomprar));
        // The total with the chosen options must return unchanged once the code is removed with
        // the cross, so the option prices survive the discount being recomputed.
        assertTrue(d.visibleText(), d.visibleText().contains("Total\n45 €"));
        d.type(R.id.editText1, "BIENVENIDA5");
        d.tapText("Comprobar");
        assertTrue(d.visibleText(), d.visibleText().contains("Total\n40 €"));
        d.tap(d.current().findViewById(R.id.icocruz));
        assertTrue(d.visibleText(), d.visibleText().contains("Total\n45 €"));
    }

    @Test
    public void promoCodeMinimumCountsTheInsuranceOnlyIfChosenAndIsCheckedAgainWhenTheQuantityDrops() {
        buyBar("1017");
        CompraActivity compra = d.current(CompraActivity.class);
        ((CheckBox) compra.findViewById(R.id.checkinsurance)).setChecked(false);
        d.settle();
        // Without insurance one unit is 39 €, below AVENTURA10's minimum. Two units make 78 €,
        // which reaches it, and 78 − 10 = 68 €.
        assertTrue(d.visibleText(), d.visibleText().contains("Total\n39 €"));
        d.type(R.id.editText1, "AVENTURA10");
        d.tapText("Comprobar");
        assertTrue(d.visibleText(), d.visibleText().contains("No llegas a la compra mínima de este descuento."));
        d.tapText("Aceptar");
        ((Spinner) compra.findViewById(R.id.spinnerquantitat)).setSelection(1);
        d.settle();
        d.tapText("Comprobar");
        assertTrue(d.visibleText(), d.visibleText().contains("Descuento cheque regalo\n-10 €") && d.visibleText().contains("Total\n68 €"));
        ((Spinner) compra.findViewById(R.id.spinnerquantitat)).setSelection(0);
        // Dropping back to one unit checks the code's minimum again and asks whether to drop the
        // code; Sí drops it, leaving 39 €.
        d.settle();
        assertTrue(d.visibleText(), d.visibleText().contains("Con esta cantidad no llegas al mínimo del cheque regalo."));
        d.tapText("Sí");
        assertTrue(d.visibleText(), d.visibleText().contains("Total\n39 €"));
    }

    @Test
    public void voucherFromTheCustomersVouchersTakesItsAmountAndOneBelowItsMinimumIsRefused() {
        buyBar("1001");
        // Choosing a voucher needs a login too; after it, the customer's voucher list opens.
        d.tapText("Usar un cheque regalo");
        logIn();
        d.tapText("Cheque regalo");
        tapRow(R.id.llistacheques, "Cheque de bienvenida de 10 €");
        // The 10 € voucher's minimum is above this 34.90 € purchase, so only the 5 € voucher
        // applies.
        assertTrue(d.visibleText(), d.visibleText().contains("No llegas a la compra mínima de este descuento."));
        d.tapText("Aceptar");
        tapRow(R.id.llistacheques, "Cheque regalo de 5 €");
        d.current(CompraActivity.class);
        assertTrue(d.visibleText(), d.visibleText().contains("Descuento cheque regalo\n-5 €"));
        assertTrue(d.visibleText(), d.visibleText().contains("Total\n29.90 €"));
    }

    @Test
    public void deliveryFormChargesShippingByProvinceAndBillsTheSameAddress() {
        buyBar("5001");
        d.tapText("Usar un cheque regalo");
        logIn();
        d.tapText("Cheque regalo");
        tapRow(R.id.llistacheques, "Cheque regalo de 5 €");
        d.tapText("Comprar");
        FormulariosActivity form = d.current(FormulariosActivity.class);
        // Billing defaults to the delivery address, so the billing section is gone.
        assertTrue(((CheckBox) form.findViewById(R.id.mismodatoscheckbox)).isChecked());
        assertEquals(View.GONE, form.findViewById(R.id.addressbilling).getVisibility());
        // 39.85 = product − 5 + 4.95, so the product costs 39.90 €. Islas Baleares raises shipping
        // to 9.95 € and the total by the same 5 €.
        assertTrue(d.visibleText(), d.visibleText().contains("Cheque regalo\n-5.0 €\nGastos de envío\n4.95 €\nTotal\n39.85 €"));
        Spinner province = (Spinner) form.findViewById(R.id.spinnerprovincia);
        for (int i = 0; i < province.getAdapter().getCount(); i++) {
            if (province.getAdapter().getItem(i).equals("Islas Baleares")) {
                province.setSelection(i);
            }
        }
        d.settle();
        assertTrue(d.visibleText(), d.visibleText().contains("Gastos de envío\n9.95 €\nTotal\n44.85 €"));
        ((CheckBox) form.findViewById(R.id.mismodatoscheckbox)).setChecked(false);
        // With "same data" unticked, an empty address must stop Continuar with a message. The
        // address typed afterwards holds a comma and double quotes.
        d.type(R.id.direcciontext, "");
        d.tapText("Continuar");
        assertTrue(d.visibleText(), d.visibleText().contains("Escribe la dirección de envío."));
        d.tapText("Aceptar");
        ((CheckBox) form.findViewById(R.id.mismodatoscheckbox)).setChecked(true);
        d.type(R.id.direcciontext, "Carrer de Mallorca 200, \"Can Pons\"");
        d.tapText("Continuar");
        assertTrue(d.visibleText(), d.visibleText().contains("Elige la forma de pago\nPayPal\nTarjeta de crédito"));
        d.tapText("Tarjeta de crédito");
        d.tapText("Aceptar");
        StubServer.setPaymentsAccepted(true);
        fillCard("4111111111111111", "123", 2028, 2);
        d.tapText("Pagar");
        d.current(GraciasActivity.class);
    }

    @Test
    public void storePickUpShowsWhereToCollectThenThePaymentChoice() {
        buyBar("1018");
        d.tapText("Comprar");
        logIn();
        d.tapText("Comprar");
        d.current(RecogidaEnTiendaActivity.class);
        // 1018 is collected in store, so the pick-up screen comes up instead of the delivery form.
        assertTrue(d.visibleText(), d.visibleText().contains("Recogida en el obrador: Carrer de Tamarit 88, Barcelona, de 9 a 20 h.\nTotal\n18 €"));
        d.tapText("Continuar");
        assertTrue(d.visibleText(), d.visibleText().contains("Elige la forma de pago\nPayPal\nTarjeta de crédito"));
    }

    @Test
    public void travellerFormRefusesAWrongDniThenGoesOnToPayByCard() {
        buyBar("6001");
        d.tapText("Comprar");
        logIn();
        d.tapText("Comprar");
        d.current(ExtraFormActivity.class);
        // 12345678A fails the DNI check and 12345678Z passes, since the last letter is the check
        // letter of the number.
        d.type(R.id.dniextra, "12345678A");
        d.tapText("Continuar");
        assertTrue(d.visibleText(), d.visibleText().contains("El DNI/NIE no es válido."));
        d.tapText("Aceptar");
        d.type(R.id.dniextra, "12345678Z");
        d.tapText("Continuar");
        d.tapText("Tarjeta de crédito");
        d.tapText("Aceptar");
        d.current(PagoTarjetaActivity.class);
        assertTrue(d.visibleText(), d.visibleText().contains("Total\n119€"));
    }

    @Test
    public void dealPaidOnlyByPayPalOpensTheProviderPageWhoseCancelPageClosesIt() {
        buyBar("6002");
        d.tapText("Comprar");
        logIn();
        d.tapText("Comprar");
        // 6002 is paid only through the web page, so Comprar opens the web view at once. With
        // payments refused, the page posts to the cancel address.
        WebView page = (WebView) d.current(PayPalWebView.class).findViewById(R.id.webview);
        assertEquals("http://www.shop.example/ko.html", PostingWebView.posted);
        WebViewClient provider = Shadows.shadowOf(page).getWebViewClient();
        // Loading the cancel address through the page's own client makes the app close the web
        // view and return to the deal.
        provider.shouldOverrideUrlLoading(page, PostingWebView.posted);
        d.settle();
        d.current(DetalleDealActivity.class);

        StubServer.setPaymentsAccepted(true);
        // The customer is still logged in, so this second purchase goes straight to the page.
        d.tap(d.current().findViewById(R.id.layoutcomprar));
        d.tapText("Comprar");
        page = (WebView) d.current(PayPalWebView.class).findViewById(R.id.webview);
        // An accepted payment posts to the success address with the order number; onPageStarted on
        // it leads to the thank-you screen.
        assertEquals("http://www.shop.example/ok.html?incrementId=100000201", PostingWebView.posted);
        Shadows.shadowOf(page).getWebViewClient().onPageStarted(page, PostingWebView.posted, null);
        d.settle();
        d.current(GraciasActivity.class);
        assertTrue(d.visibleText(), d.visibleText().contains("Hotel en Sevilla\nCantidad: 1\nTotal: 79 €\nNúmero de pedido: 100000201"));
    }

    @Test
    public void freeDealIsBoughtForRealAndItsCouponIsTheCustomers() throws IOException {
        d.startAtHome("Barcelona");
        d.tapText("Cursos");
        openDeal("1016");
        d.tap(d.current().findViewById(R.id.layoutcomprar));
        d.tapText("Comprar");
        logIn();
        d.tapText("Comprar");
        d.current(GraciasActivity.class);
        assertTrue(d.visibleText(), d.visibleText().contains("Yoga gratis\nCantidad: 1\nTotal: 0 €\nNúmero de pedido: 100000201"));
        // Asks the server itself whether the free order left a coupon for the product, filtering
        // by member and order number.
        assertTrue(server("getAllCustomerCoupons", "{\"memberId\":\"100001\",\"filterByIncrementId\":\"100000201\"}")
                .contains("\"productId\":\"1016\""));
    }

    @Test
    public void ticketDealLogsInThenIsBoughtForRealAndOpensItsInstructions() throws IOException {
        d.startAtHome("Barcelona");
        openDeal("1015");
        d.tap(d.current().findViewById(R.id.layoutcomprar));
        logIn();
        d.current(DetalleDealActivity.class);
        // The ticket deal skips the purchase screens and opens its instructions in another app;
        // the driver records that intent instead of opening it.
        assertEquals("http://tickets.example/canjear", d.outside.get(0).getDataString());
        String coupons = server("getAllCustomerCoupons", "{\"memberId\":\"100001\",\"filterByIncrementId\":\"100000201\"}");
        assertTrue(coupons, coupons.contains("\"productId\":\"1015\"") && coupons.contains("\"couponIdPool\":\"RL-4821-A\""));
    }

    @Test
    public void refusalsOnTheWayToPay() {
        buyBar("1012");
        d.type(R.id.editText1, "BIENVENIDA5");
        d.tapText("Comprobar");
        // 1012 is below BIENVENIDA5's minimum, unlike 1001.
        assertTrue(d.visibleText(), d.visibleText().contains("No llegas a la compra mínima de este descuento."));
        d.tapText("Aceptar");
        d.tapText("Comprar");
        logIn();
        d.tapText("Comprar");
        d.tapText("Tarjeta de crédito");
        d.tapText("Aceptar");
        // A number failing the card's check digit is refused with a message. The second attempt,
        // with a valid number, is refused for its expiry date.
        fillCard("4111111111111112", "123", 2028, 2);
        d.tapText("Pagar");
        assertTrue(d.visibleText(), d.visibleText().contains("El número de tarjeta no es válido."));
        d.tapText("Aceptar");
        fillCard("4111111111111111", "123", 2026, 10);
        d.tapText("Pagar");
        assertTrue(d.visibleText(), d.visibleText().contains("La fecha de caducidad no es correcta."));
    }

    // ---------------------------------------------------------------- what the user does

    /** From Home in Barcelona, opens the deal and taps its buy bar. */
    private void buyBar(String productId) {
        d.startAtHome("Barcelona");
        openDeal(productId);
        d.tap(d.current(DetalleDealActivity.class).findViewById(R.id.layoutcomprar));
    }

    /** Taps the deal in a deal strip of the screen in front (Home, a category). */
    private void openDeal(String productId) {
        // Finds the strip whose LayoutAdapter holds the product and clicks its position, passing a
        // null view and the position as the id.
        AdapterView<?> strip = strip(d.current().getWindow().getDecorView(), productId);
        java.util.List<Deal> deals = ((LayoutAdapter) strip.getAdapter()).getDeals();
        for (int i = 0; i < deals.size(); i++) {
            if (deals.get(i).getProductId().equals(productId)) {
                strip.performItemClick(null, i, i);
            }
        }
        d.settle();
        d.current(DetalleDealActivity.class);
    }

    /**
     * Depth-first, hidden views included; returns the first strip holding the product, or null if
     * none does.
     */
    private static AdapterView<?> strip(View v, String productId) {
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() instanceof LayoutAdapter) {
            for (Deal deal : ((LayoutAdapter) ((AdapterView<?>) v).getAdapter()).getDeals()) {
                if (deal.getProductId().equals(productId)) {
                    return (AdapterView<?>) v;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> found = strip(((ViewGroup) v).getChildAt(i), productId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Logs the known customer in on the login screen the purchase opened. */
    private void logIn() {
        // Asserts first that the purchase really opened the login screen.
        d.current(IdentificateActivity.class);
        d.logIn(AppDriver.CUSTOMER, AppDriver.PASSWORD);
    }

    private void fillCard(String number, String cvv, int year, int month) {
        d.type(R.id.numerotextview, number);
        d.type(R.id.ccvtextview, cvv);
        d.tap(d.current().findViewById(R.id.fechacaducidadtextview));
        // Tapping the date field must show a DatePickerDialog. updateDate takes a zero-based
        // month, so month 2 is March, and the day is always 1.
        DatePickerDialog picker = (DatePickerDialog) AppDriver.dialog();
        picker.updateDate(year, month, 1);
        // Pressing OK through tap settles, so the app's date callback runs.
        d.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Taps the row of a list whose text holds the given text. */
    private void tapRow(int listId, String text) {
        ListView list = (ListView) d.current().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter to read its text, so rows off screen are
            // found too; the click goes by position.
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.find(row, text) != null) {
                Shadows.shadowOf(list).performItemClick(i);
                d.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Asks the shop's server directly (what it holds after a purchase). */
    private static String server(String method, String json) throws IOException {
        // A raw POST of the JSON to the stub's API, outside the app, to see what the server
        // stored.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppDriver.PORT + "/api/" + method).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        // The \A delimiter makes the whole response body a single token.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The device's web view records the page posted to, as a browser would open it. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so it keeps the last posted address across web views and tests in the JVM until
         * the next post replaces it.
         */
        static String posted;

        /**
         * Records the address and loads nothing; the tests then drive the page's WebViewClient by
         * hand.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posted = url;
        }
    }
}
