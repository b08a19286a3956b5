/*
 * Checks the deal detail screen reached from a row of deals: its texts, collapsible sections,
 * image gallery, map, sharing, buying, option choices, the login gate and sold-out states.
 * openDeal searches the front screen's view tree for the horizontal row whose adapter holds a
 * product id, taps that card and returns the detail activity the driver lands on. openChild does
 * the same for one product of a multi-product deal's list. shownIn reads the page a visible web
 * view was loaded with, and messageOver reads the alert shown over a given screen.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.maps.model.LatLng;
import com.jalvetix.v4.adapters.LayoutAdapter;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.GalleryImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DealDetailTest {

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
    }

    @Test
    public void aDealFromHomeShowsItsDetailGalleryMapAndShareAndBuyOpensThePurchase() {
        AppDriver driver = new AppDriver();
        driver.startAtHome("Barcelona");
        DetalleDealActivity detail = openDeal(driver, "1001");
        String shown = driver.visibleText();
        // Each string must appear somewhere in the screen's visible text, so prices, discount,
        // sales count and validity dates are matched as the screen formats them.
        for (String s : new String[] {"Menú degustación de siete platos para dos en Can Mar", "34.90€", "70€", "50%", "(210)",
                "Válido del", "15 diciembre", "30 junio", "Comprar"}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }

        driver.tap(detail.findViewById(R.id.destacadosheaderlayout));
        // The web view holds the HTML as it was loaded, so the entity stays encoded; shownIn also
        // fails unless the header tap made the section visible.
        assertTrue(shownIn(detail, R.id.destacatoscontent).contains("<li>Reserva previa por tel&#233;fono</li>"));
        driver.tap(detail.findViewById(R.id.condicionesheaderlayout));
        assertTrue(shownIn(detail, R.id.condicionesvalue).contains("No acumulable a otras ofertas."));

        driver.tap(detail.findViewById(R.id.imatge));
        // The tap on the image opens the gallery screen, whose adapter holds the deal's three
        // images.
        assertEquals(3, ((Gallery) driver.current(GalleryImage.class).findViewById(R.id.detallegallery)).getAdapter().getCount());
        driver.back();

        driver.tap(detail.findViewById(R.id.mapaheaderlayout));
        assertTrue(driver.visibleText().contains("Passeig de Joan de Borbó 12, Barcelona"));
        // A tap at the deal's location on the detail map returns the marker hit there, and its
        // snippet carries the product id.
        assertEquals("1001", detail.mapa.tap(new LatLng(41.3797, 2.1896), false).getSnippet());
        driver.tap(detail.findViewById(R.id.ampliarbutton));
        driver.current(BigMapaActivity.class);
        driver.back();

        driver.tap(detail.findViewById(R.id.sharecompartirbutton));
        Intent share = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with the deal's page, whose path ends in the product id.
        assertEquals("Mira esta oferta de Jalvetix: http://www.shop.example/oferta/1001", share.getStringExtra(Intent.EXTRA_TEXT));

        driver.tap(detail.findViewById(R.id.layoutcomprar));
        // The purchase screen receives the whole Deal as the serializable "deal" extra.
        assertEquals("1001", ((Deal) driver.current(CompraActivity.class).getIntent().getSerializableExtra("deal")).getProductId());

        driver.back();
        // After rotation the detail activity is recreated, so it is looked up again and must still
        // buy the same deal.
        driver.rotate();
        driver.tap(driver.current(DetalleDealActivity.class).findViewById(R.id.layoutcomprar));
        assertEquals("1001", ((Deal) driver.current(CompraActivity.class).getIntent().getSerializableExtra("deal")).getProductId());
    }

    @Test
    public void buyingAsksFirstForEveryOptionAndForALogInBeforeATicket() {
        AppDriver driver = new AppDriver();
        driver.startAtHome("Barcelona");
        DetalleDealActivity detail = openDeal(driver, "1013");
        driver.tap(detail.findViewById(R.id.layoutcomprar));
        // This deal has options, and buying before any is chosen only shows a message; after
        // dismissing it the driver is still on the detail.
        assertTrue(driver.visibleText().contains("Elige todas las opciones antes de comprar."));
        AppDriver.dialog().dismiss();
        driver.current(DetalleDealActivity.class);

        // Options are chosen by tapping their exact labels, including spacing and surcharge.
        driver.tapText("60 minutos (15€ x cupón )");
        driver.tapText("Aromaterapia ( +5€ )");
        driver.tap(detail.findViewById(R.id.layoutcomprar));
        // The text is read before current asserts the purchase screen, so the summary is whatever
        // that screen shows.
        String summary = driver.visibleText();
        driver.current(CompraActivity.class);
        assertTrue(summary, summary.contains("Duración\n60 minutos\nExtra\nAromaterapia"));
        driver.back();
        // Two backs leave the purchase and the detail, returning to Home's row for the next
        // openDeal.
        driver.back();

        DetalleDealActivity ticket = openDeal(driver, "1015");
        // This deal's buy area reads "Continuar", and with no one logged in the tap leads to the
        // login screen instead of a purchase.
        assertTrue(driver.visibleText().contains("Continuar"));
        driver.tap(ticket.findViewById(R.id.layoutcomprar));
        driver.current(IdentificateActivity.class);
    }

    @Test
    public void soldOutDealsAndSoldOutProductsShowWhyAndCannotBeBought() {
        AppDriver driver = new AppDriver();
        driver.startAtHome("Barcelona");
        DetalleDealActivity detail = openDeal(driver, "1019");
        assertEquals("Esta oferta está agotada.", messageOver(detail));
        // performClick returns false when no click listener is set, which proves a sold-out deal
        // has no buy action at all.
        assertFalse(detail.findViewById(R.id.layoutcomprar).performClick());
        driver.back();

        // The multi-product deal sits in a category's row, so the category is opened first.
        driver.tapText("Salud y belleza");
        DetalleDealActivity multi = openDeal(driver, "1014");
        String children = driver.visibleText();
        // The list shows a heading, then each product's title, with the sold-out one labelled
        // above its title.
        assertTrue(children, children.contains("Elige un producto\nCorte y peinado") && children.contains("Agotado\nKeratina"));
        // The multi deal itself is not sold out, so no alert covers it.
        assertEquals(null, messageOver(multi));

        DetalleDealActivity keratina = openChild(driver, multi, "Keratina");
        assertEquals("Esta oferta está agotada.", messageOver(keratina));
        assertFalse(keratina.findViewById(R.id.layoutcomprar).performClick());
        driver.back();

        DetalleDealActivity corte = openChild(driver, multi, "Corte y peinado");
        assertTrue(driver.visibleText().contains("12€"));
        driver.tap(corte.findViewById(R.id.layoutcomprar));
        // The child product is bought under its own product id, not the parent's.
        assertEquals("10141", ((Deal) driver.current(CompraActivity.class).getIntent().getSerializableExtra("deal")).getProductId());
    }

    /** Taps the deal's card in a row of deals on the screen in front (Home's or a category's). */
    static DetalleDealActivity openDeal(AppDriver driver, String productId) {
        HorizontalListView row = rowWith(driver.current().getWindow().getDecorView(), productId);
        assertNotNull(productId + " is not on " + driver.current().getClass().getSimpleName(), row);
        int i = indexOf(row, productId);
        // The index serves as both position and row id of the click, then the driver settles so
        // the detail activity is in front.
        row.performItemClick(row.getChildAt(i), i, i);
        driver.settle();
        return driver.current(DetalleDealActivity.class);
    }

    private static DetalleDealActivity openChild(AppDriver driver, DetalleDealActivity multi, String title) {
        // Titles are compared exactly and the first matching product is opened; no match fails the
        // test.
        ListView list = (ListView) multi.findViewById(R.id.llistamulti);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Deal) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                shadowOf(list).performItemClick(i);
                driver.settle();
                return driver.current(DetalleDealActivity.class);
            }
        }
        throw new AssertionError(title + " is not a product of the deal");
    }

    private static int indexOf(HorizontalListView row, String productId) {
        // The adapter type is tested on every pass, so a row with another adapter yields -1 rather
        // than a cast failure.
        for (int i = 0; row.getAdapter() instanceof LayoutAdapter && i < row.getAdapter().getCount(); i++) {
            if (((LayoutAdapter) row.getAdapter()).getDeals().get(i).getProductId().equals(productId)) {
                return i;
            }
        }
        return -1;
    }

    private static HorizontalListView rowWith(View v, String productId) {
        // A row is returned only if it holds the product id, so rows for other deals are skipped
        // and the search goes on.
        if (v instanceof HorizontalListView && indexOf((HorizontalListView) v, productId) >= 0) {
            return (HorizontalListView) v;
        }
        // Depth first in child order; the loop never runs for a view that is not a ViewGroup,
        // which ends the recursion there.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            HorizontalListView found = rowWith(((ViewGroup) v).getChildAt(i), productId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page a web view of the screen shows, while it shows. */
    private static String shownIn(Activity screen, int id) {
        android.webkit.WebView web = (android.webkit.WebView) screen.findViewById(id);
        assertEquals(View.VISIBLE, web.getVisibility());
        // Robolectric's shadow records the last loadData call, so this is the HTML the section was
        // given.
        return shadowOf(web).getLastLoadData().data;
    }

    /** The message of the alert showing over the screen, if any. */
    private static String messageOver(Activity screen) {
        // getShownDialogs also lists dialogs dismissed earlier, hence the isShowing test below.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            // A dialog's context may wrap the activity in one or more ContextWrappers, so base
            // contexts are followed until the screen is reached or the chain ends.
            while (c != screen && c instanceof android.content.ContextWrapper) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            // Only an alert with a standard message view on this very screen counts; otherwise the
            // result is null.
            if (d.isShowing() && c == screen && d.findViewById(android.R.id.message) != null) {
                return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
            }
        }
        return null;
    }
}
