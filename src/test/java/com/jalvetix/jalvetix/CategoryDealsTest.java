/*
 * Drives a category's deal list through the real screens under Robolectric, with the server data
 * reset and a new app process before each test. The first test simulates a GPS position, walks
 * from Home to the Restaurantes list, and checks each sort order, a price filter, a distance
 * filter, the reset and paging to the end. The second test starts with no position and checks that
 * distance order is not offered, that a filter no deal meets is reported, and that reset lists
 * everything again. The static helpers titles, scrollToEnd and startLocatedAtHome are
 * package-private, so other classes in this package can call them.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvetix.v4.model.Deal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A category's deal list: orders, filters and paging, on the server's deals. */
@RunWith(RobolectricTestRunner.class)
public class CategoryDealsTest {

    /**
     * Runs before every test, so each one begins from the same server deals and a new app process.
     */
    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
    }

    @Test
    public void restaurantsListSortsFiltersAndPagesToTheEndOfTheServersList() {
        AppDriver d = new AppDriver();
        startLocatedAtHome(d);
        d.tapText("Restaurantes");
        d.tapText("Todas las ofertas de Restaurantes");
        DealsActivity deals = d.current(DealsActivity.class);
        ListView list = (ListView) deals.findViewById(R.id.dealsList);
        // The first page holds ten deals, and the default order puts the Can Mar tasting menu
        // first.
        assertEquals(10, titles(list).size());
        assertEquals("Menú degustación de siete platos para dos en Can Mar", titles(list).get(0));

        // Each order is picked through the Ordenar dialog, and only the top one or two titles are
        // checked, which is enough to tell the orders apart.
        order(d, "Novedades");
        assertEquals("Cata de vinos del Penedès con quesos", titles(list).get(1));
        order(d, "Precio");
        assertEquals(Arrays.asList("Brunch de domingo para dos en Poblenou", "Pizza napolitana y postre para dos"), titles(list).subList(0, 2));
        order(d, "Valoración");
        assertEquals("Cata de vinos del Penedès con quesos", titles(list).get(0));
        // Distance order uses the position set in startLocatedAtHome; without one, the option is
        // missing from the dialog, as the second test checks.
        order(d, "Distancia");
        assertEquals(Arrays.asList("Ramen y gyozas para dos en el Born", "Dim sum para dos en el Raval"), titles(list).subList(0, 2));
        // Going back to the default order brings back the same first deal as at the start.
        order(d, "Selección Jalvetix");
        assertEquals("Menú degustación de siete platos para dos en Can Mar", titles(list).get(0));

        // A price range of 20 to 30, both ends included, leaves six deals.
        Dialog filter = openFilter(d);
        ((EditText) filter.findViewById(R.id.filterPriceMin)).setText("20");
        ((EditText) filter.findViewById(R.id.filterPriceMax)).setText("30");
        d.tap(filter.findViewById(R.id.filterFiltrar));
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The special price is a string, parsed here as a double, and each deal is checked
            // against both bounds.
            double price = Double.parseDouble(((Deal) list.getAdapter().getItem(i)).getSpecialPrice());
            assertTrue(price >= 20 && price <= 30);
        }
        // Both price fields are cleared, so only the one-kilometre distance limit applies, and
        // exactly these two deals remain.
        filter = openFilter(d);
        ((EditText) filter.findViewById(R.id.filterPriceMin)).setText("");
        ((EditText) filter.findViewById(R.id.filterPriceMax)).setText("");
        ((EditText) filter.findViewById(R.id.filterDistanceMax)).setText("1");
        d.tap(filter.findViewById(R.id.filterFiltrar));
        assertEquals(Arrays.asList("Ramen y gyozas para dos en el Born", "Dim sum para dos en el Raval"), titles(list));
        // Restablecer drops the filter, and the first page of ten comes back.
        d.tap(openFilter(d).findViewById(R.id.filterRestablecer));
        assertEquals(10, titles(list).size());

        // Scrolling to the last row loads the rest of the list: the server has thirteen restaurant
        // deals, and the thirteenth is the wine tasting.
        scrollToEnd(d, list);
        assertEquals(13, titles(list).size());
        assertEquals("Cata de vinos del Penedès con quesos", titles(list).get(12));
        // A second scroll at the end must add no rows and open no dialog, because there is nothing
        // more to load.
        scrollToEnd(d, list);
        assertEquals(13, titles(list).size());
        assertNull(AppDriver.dialog());
    }

    @Test
    public void withoutAFixNoDistanceOrderAndAFilterNoDealMeetsSaysSoThenResetListsAllAgain() {
        AppDriver d = new AppDriver();
        // No GPS position is simulated here, so the app has no location to order by distance.
        d.startAtHome("Barcelona");
        d.tapText("Restaurantes");
        d.tapText("Cocina asiática");
        ListView list = (ListView) d.current(DealsActivity.class).findViewById(R.id.dealsList);
        // The Cocina asiática subcategory lists four deals.
        assertEquals(4, titles(list).size());

        d.tapText("Ordenar");
        // find returns null when no view in the dialog shows that text, so the assertion fails
        // only if a Distancia option exists.
        assertNull(AppDriver.find(AppDriver.dialog().getWindow().getDecorView(), "Distancia"));
        AppDriver.dialog().dismiss();

        Dialog filter = openFilter(d);
        ((EditText) filter.findViewById(R.id.filterPriceMax)).setText("5");
        // A maximum price of 5 leaves no deal, and a dialog with No hay resultados appears. It is
        // dismissed before the filter is opened again.
        d.tap(filter.findViewById(R.id.filterFiltrar));
        assertEquals(0, titles(list).size());
        assertTrue(d.visibleText().contains("No hay resultados"));
        AppDriver.dialog().dismiss();
        filter = openFilter(d);
        // The filter dialog keeps the value entered last time.
        assertEquals("5", ((EditText) filter.findViewById(R.id.filterPriceMax)).getText().toString());
        d.tap(filter.findViewById(R.id.filterRestablecer));
        assertEquals(4, titles(list).size());
        assertFalse(d.visibleText().contains("No hay resultados"));
        // After rotation the DealsActivity is looked up again, and the new one still lists all
        // four deals.
        d.rotate();
        assertEquals(4, titles((ListView) d.current(DealsActivity.class).findViewById(R.id.dealsList)).size());
    }

    // ---- helpers shared by this job's tests ----

    /** Starts the app on a device whose GPS has a fix in the centre of Barcelona, then Home for Barcelona. */
    static void startLocatedAtHome(AppDriver d) {
        // Enables the GPS provider on the shadow LocationManager, so the app finds it switched on.
        final LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.3851);
        fix.setLongitude(2.1734);
        fix.setTime(System.currentTimeMillis());
        // Posting to the main looper holds back the simulated position until queued main-thread
        // work runs, which is after the launch below has begun.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadowOf(lm).simulateLocation(fix);
            }
        });
        d.launch(SplashActivity.class);
        // The start may land on the city list; Barcelona is then picked there before Home is
        // expected.
        if (d.current() instanceof CiudadesActivity) {
            d.pickCity("Barcelona");
        }
        d.current(HomeActivity.class);
    }

    /** The titles of the deals in the list, as the user reads them scrolling down. */
    static List<String> titles(ListView list) {
        // Items that are not Deal objects are skipped, so any other row the adapter holds adds no
        // title.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Deal) {
                titles.add(((Deal) item).getTitle());
            }
        }
        return titles;
    }

    static void scrollToEnd(AppDriver d, ListView list) {
        // Selecting the last adapter position scrolls the list to its end, and settle lets the app
        // react to that scroll. An empty adapter gives position -1.
        list.setSelection(list.getAdapter().getCount() - 1);
        d.settle();
    }

    /**
     * Opens the Ordenar dialog and taps the option by its visible label.
     */
    private static void order(AppDriver d, String option) {
        d.tapText("Ordenar");
        d.tapText(option);
    }

    /**
     * Returns the dialog that is open after Filtrar is tapped, which is the filter dialog.
     */
    private static Dialog openFilter(AppDriver d) {
        d.tapText("Filtrar");
        return AppDriver.dialog();
    }
}
