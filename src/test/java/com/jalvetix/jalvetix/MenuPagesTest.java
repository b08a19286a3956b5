/*
 * Drives the app under Robolectric from a Home screen started for Barcelona, with AppDriver
 * opening menu entries, tapping views and reporting which activity is in front. One test changes
 * the notification choices, leaves and reopens that screen, and expects the new choices back. The
 * other opens the FAQ, how-it-works, promoted and legal pages in turn and checks what each one
 * loads or shows. loaded and row are lookups shared by both tests: the URL a WebView last loaded,
 * and a notification check box found by its label.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

    /**
     * Made anew in setUp for every test; home is the activity startAtHome returns, kept so later
     * steps can still find Home's views after other screens were opened.
     */
    private AppDriver driver;
    private HomeActivity home;

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
        driver = new AppDriver();
        home = driver.startAtHome("Barcelona");
    }

    private static String loaded(android.app.Activity a, int webView) {
        // Robolectric's ShadowWebView records the URL of the last loadUrl call, so the test checks
        // which page was asked for without rendering it.
        return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
    }

    /** The check boxes of the notification list, by the name they show. */
    private static CheckBox row(NotificacionesActivity screen, String name) {
        // Only the rows the ListView holds as children are searched, not the whole adapter, so a
        // label whose row has not been made ends in the AssertionError below.
        ListView list = (ListView) screen.findViewById(R.id.llista);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.notificacion_check);
            // The match is on the exact text, accents included, so a name such as "Ofertas del
            // día" must be spelled as the row shows it.
            if (box.getText().toString().equals(name)) {
                return box;
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    @Test
    public void notificationChoicesAreKeptBetweenVisits() {
        driver.menu(R.id.notificacionesMenuLayout);
        NotificacionesActivity screen = driver.current(NotificacionesActivity.class);
        assertTrue(((CheckBox) screen.findViewById(R.id.checksi)).isChecked());
        assertTrue(row(screen, "Ofertas del día").isChecked() && row(screen, "Restaurantes").isChecked());
        // The later asserts hold only if choosing no clears every row: the tap on the already
        // ticked Restaurantes then ticks it again, and Ofertas del día ends unticked though it is
        // never tapped.
        driver.tap(screen.findViewById(R.id.checkno));
        driver.tap(row(screen, "Restaurantes"));
        driver.tap(screen.findViewById(R.id.back_navbar));
        driver.current(HomeActivity.class);

        // Reopening builds a new screen, so the asserts below read what was kept, not the views
        // that were tapped.
        driver.menu(R.id.notificacionesMenuLayout);
        screen = driver.current(NotificacionesActivity.class);
        assertTrue(((CheckBox) screen.findViewById(R.id.checkno)).isChecked());
        assertTrue(!((CheckBox) screen.findViewById(R.id.checksi)).isChecked());
        assertTrue(row(screen, "Restaurantes").isChecked());
        assertTrue(!row(screen, "Ocio").isChecked() && !row(screen, "Ofertas del día").isChecked());
    }

    @Test
    public void helpPagesAndThePromotedPageOpenFromTheMenu() {
        driver.menu(R.id.faqslayout);
        FaqsActivity faq = driver.current(FaqsActivity.class);
        assertEquals("file:///android_asset/faq_es.html", loaded(faq, R.id.faqwebview));
        driver.tap(faq.findViewById(R.id.back_navbar));

        driver.menu(R.id.comofuncionalayout);
        ComoFuncionaActivity how = driver.current(ComoFuncionaActivity.class);
        assertTrue(driver.visibleText().contains("Cómo funciona"));
        // getCreatedFromResId gives the resource id the drawable was made from, which lets the
        // test tell which image the ImageView holds.
        assertEquals(R.drawable.comofunciona1_es,
                shadowOf(((ImageView) how.findViewById(R.id.comofunciona_img1)).getDrawable()).getCreatedFromResId());
        driver.tap(how.findViewById(R.id.back_navbar));

        // Taken from Home's menu layout while the menu is still closed; the first dynamic entry is
        // expected to be the promoted one.
        View promoted = ((ViewGroup) home.findViewById(R.id.menuDinamicLayout)).getChildAt(0);
        assertEquals("Ofertas de la semana", ((TextView) promoted.findViewById(R.id.menuCategoryName)).getText().toString());
        driver.tap(home.findViewById(R.id.navbarLeftButton)); // Robolectric never draws the menu sliding open
        driver.tap(promoted);
        MenuOptionWebViewActivity page = driver.current(MenuOptionWebViewActivity.class);
        assertEquals("http://localhost:8765/promo.html", loaded(page, R.id.menuOptionWebView));
        driver.tap(page.findViewById(R.id.menuOptionsClose));

        driver.menu(R.id.registrolayout);
        // acepto is looked up in home, so the registration view opened from the menu is expected
        // inside Home, and the legal page is the activity it starts.
        driver.tap(home.findViewById(R.id.acepto));
        CondicionesActivity legal = driver.current(CondicionesActivity.class);
        assertEquals("file:///android_asset/legales.html", loaded(legal, R.id.condiciones));
        driver.tap(legal.findViewById(R.id.closex));
        driver.current(HomeActivity.class);
    }
}
