/*
 * Tests changing the city from Home's side menu, and the location settings with their effect on
 * the city list, with the server data reset and a new app process before each test. The first test
 * picks Madrid from the city list and checks that Home's tiles, menu categories, best sellers and
 * city label all follow it. The other tests use fixAt to queue a simulated GPS position before
 * starting, then open the settings screen through the side menu with openSettings. They check that
 * distance order sorts cities by kilometres from that position and that alphabetical order
 * restores the plain list. They also check that with no position and automatic location off, a
 * later start keeps the saved store. shows repeats settle for content loaded on another thread.
 */
package com.jalvetix.jalvetix;

import static com.jalvetix.jalvetix.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.jalvetix.v4.webservice.JalvetixConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Changing the city inside Home, and the location settings with their effect on the city list. */
@RunWith(RobolectricTestRunner.class)
public class ChangeCityTest {

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
    }

    @Test
    public void aCityPickedFromTheSideMenuReloadsHomeWithItsCategoriesAndDeals() {
        AppDriver d = new AppDriver();
        HomeActivity home = d.startAtHome("Barcelona");
        // Barcelona's side menu has Cursos and Madrid's does not, so the later check can tell
        // which city is loaded.
        assertTrue(text(home.findViewById(R.id.menuCategoriesLayout)).contains("Cursos"));
        // Opens the city selector from the side menu, picks Madrid in the list and confirms with
        // the accept button.
        d.menu(R.id.seleccionatuciudadlayout);
        pick(home, "Madrid");
        d.tap(home.findViewById(R.id.aceptar_ciudades));

        String tiles = text(home.findViewById(R.id.homeCategoriesLayout));
        String menu = text(home.findViewById(R.id.menuCategoriesLayout));
        // Best sellers arrive on a thread the driver does not wait for, so shows settles up to
        // twenty times until Cochinillo appears.
        String sold = shows(d, home.findViewById(R.id.homeMasVendidosLayout), "Cochinillo");
        assertEquals("Salud y belleza\nRestaurantes\nOcio\nShopping\nMás categorías\n", tiles);
        assertTrue(menu, menu.contains("Viajes") && !menu.contains("Cursos"));
        // Can Mar belongs to Barcelona's deals, so its absence shows the old city's best sellers
        // were replaced.
        assertTrue(sold, sold.contains("Cochinillo asado para dos en el centro") && !sold.contains("Can Mar"));
        assertEquals("Ciudad: Madrid", text(home.findViewById(R.id.txmodificatuciudad)).trim());
    }

    @Test
    public void locationSettingsOrderTheCityListByDistance() {
        // The position is queued before the start and reaches the app half a second after launch.
        fixAt(37.88, -4.78); // Córdoba
        AppDriver d = new AppDriver();
        HomeActivity home = d.startAtHome("Barcelona");
        openSettings(d, home);
        // distancebuttoncity selects distance order, and navbarLeftButton leaves settings and goes
        // back to Home.
        d.tap(d.current(ConfigurarUbicacionActivity.class).findViewById(R.id.distancebuttoncity));
        d.tap(d.current().findViewById(R.id.navbarLeftButton));

        String list = text(home.findViewById(R.id.llistaCiutats));
        // Distances are measured from Córdoba: each row shows the city and then its distance.
        // Sevilla at 119 km comes first and Barcelona at 711 km is further down.
        assertTrue(list, list.startsWith("Sevilla\n119 km\nMadrid\n296 km\nValencia\n") && list.contains("Barcelona\n711 km"));

        openSettings(d, home); // the system back key keeps the choice too
        d.tap(d.current(ConfigurarUbicacionActivity.class).findViewById(R.id.alfabeticobutton));
        // Leaving with the system back key instead of the navbar button must also apply the
        // alphabetical choice, which gives names without distances.
        d.back();
        d.current(HomeActivity.class);
        assertEquals("Barcelona\nMadrid\nSevilla\nValencia\n", text(home.findViewById(R.id.llistaCiutats)));
    }

    @Test
    public void withoutAFixDistanceOrderIsRefusedAndWithAutomaticLocationOffALaterStartOpensTheSavedCity() {
        AppDriver d = new AppDriver();
        HomeActivity home = d.startAtHome("Barcelona");
        openSettings(d, home);
        // No position was queued in this test, so the distance choice is refused and the list
        // stays alphabetical.
        d.tap(d.current().findViewById(R.id.distancebuttoncity));
        d.current().findViewById(R.id.utilizarcheckbox).performClick(); // a check box toggles without a listener
        d.tap(d.current().findViewById(R.id.navbarLeftButton));
        assertEquals("Barcelona\nMadrid\nSevilla\nValencia\n", text(home.findViewById(R.id.llistaCiutats)));
        // countrychanged is the config singleton's flag and must still be false after these
        // settings.
        assertFalse("the country stayed", JalvetixConfig.getInstance().countrychanged);

        // A new process with a position near Madrid: with automatic location off, the start goes
        // straight to Home with the saved store.
        AppDriver.newProcess();
        fixAt(40.42, -3.70); // Madrid, where the app would otherwise offer Madrid
        AppDriver later = new AppDriver();
        later.launch(SplashActivity.class);
        later.current(HomeActivity.class);
        // The location was received, shown by getLocation not being null, yet the current store id
        // is still 10.
        assertTrue(JalvetixConfig.getInstance().getLocation() != null);
        assertEquals("10", JalvetixConfig.getInstance().getCurrentStore(AppDriver.app()).getStoreId());
    }

    /** The device reports a GPS fix half a second (app clock) after the next start. */
    static void fixAt(double lat, double lon) {
        // Unlike startLocatedAtHome, this neither enables the GPS provider nor stamps the position
        // with a time.
        final LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // postDelayed by 500 ms on the main looper, so the runnable runs only once the app clock
        // passes that point, after the next start has begun.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                shadowOf(lm).simulateLocation(fix);
            }
        }, 500);
    }

    private static void openSettings(AppDriver d, HomeActivity home) {
        // The settings screen opens from the city selector's right navbar button.
        d.menu(R.id.seleccionatuciudadlayout);
        d.tap(home.findViewById(R.id.navbarRightButton));
    }

    private static void pick(HomeActivity home, String city) {
        ListView list = (ListView) home.findViewById(R.id.llistaCiutats);
        // Only rows currently laid out are searched. Matching the name plus a newline keeps a city
        // from matching a longer name that starts with it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).startsWith(city + "\n")) {
                // Child indexes count from the first visible row, so the adapter position is that
                // row's position plus i.
                shadowOf(list).performItemClick(list.getFirstVisiblePosition() + i);
                return;
            }
        }
        // Fails with the visible list text when the city is not among the laid-out rows.
        throw new AssertionError(city + " is not in " + text(list));
    }

    /** Ion loads deals on a thread the driver does not wait for: lets the app run until the view shows the part. */
    static String shows(AppDriver d, View v, String part) {
        // At most twenty settles. If the part never shows, the current text is returned anyway and
        // the caller's assertion prints it.
        for (int i = 0; i < 20 && !text(v).contains(part); i++) {
            d.settle();
        }
        return text(v);
    }
}
