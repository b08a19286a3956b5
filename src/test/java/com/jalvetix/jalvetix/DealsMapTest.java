/*
 * Checks the map screens: the deals listed for a category drawn as markers that cluster, and one
 * deal's big map with a marker for each location. Each test reaches a list by tapping texts, opens
 * its map and takes the GoogleMap from the SupportMapFragment. Taps at fixed coordinates return
 * what was hit there or null. In the tests a tap with false picks a marker or cluster, and a
 * following tap with true at the same point opens the deal's detail.
 */
package com.jalvetix.jalvetix;

import static com.jalvetix.jalvetix.CategoryDealsTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The listed deals on a map, and a deal's locations on the big map. */
@RunWith(RobolectricTestRunner.class)
public class DealsMapTest {

    /**
     * Locations of deals in the stub data, used as tap points.
     */
    private static final LatLng CAN_MAR = new LatLng(41.3797, 2.1896);
    private static final LatLng CATA_DE_VINOS = new LatLng(41.395, 2.161);
    private static final LatLng SANT_ANTONI = new LatLng(41.3786, 2.1617);

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
    }

    @Test
    public void listedDealsBecomeClustersAndAnInfoWindowOpensItsDealThenTheBackAreaReturnsToTheList() {
        AppDriver d = new AppDriver();
        d.startAtHome("Barcelona");
        d.tapText("Restaurantes");
        d.tapText("Todas las ofertas de Restaurantes");
        // Scrolling to the end loads the list's later pages, so their deals are also on the map.
        scrollToEnd(d, (ListView) d.current(DealsActivity.class).findViewById(R.id.dealsList));
        d.tapText("Mapa");
        assertTrue(d.visibleText().contains("Ofertas en el mapa"));
        GoogleMap map = map(d.current(DealsMapActivity.class), R.id.mapFragment);

        // Can Mar and its neighbour share one cluster; a tap on it zooms in to them.
        float zoom = map.getCameraPosition().zoom;
        // The first deal and a neighbour share one cluster, so the tap hits something and the
        // camera zooms in.
        assertNotNull(map.tap(CAN_MAR, false));
        d.settle();
        assertTrue(map.getCameraPosition().zoom > zoom);
        // Once zoomed in the deal's own marker is hit, and the second tap opens its detail.
        map.tap(CAN_MAR, false);
        map.tap(CAN_MAR, true);
        d.settle();
        assertTrue(d.current(DetalleDealActivity.class) != null
                && d.visibleText().contains("Menú degustación de siete platos para dos en Can Mar"));
        d.back();

        // A deal of the list's second page is on the map too.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(CATA_DE_VINOS, 18));
        d.settle();
        map.tap(CATA_DE_VINOS, false);
        map.tap(CATA_DE_VINOS, true);
        d.settle();
        assertTrue(d.visibleText().contains("Cata de vinos del Penedès con quesos"));
        d.back();

        d.tap(d.current(DealsMapActivity.class).findViewById(R.id.mapsBackLayout));
        d.current(DealsActivity.class);
    }

    @Test
    public void aTapOnNineStallsAtOnePointAtTheClosestZoomsSpreadsThemApart() {
        AppDriver d = new AppDriver();
        d.startAtHome("Barcelona");
        d.tapText("Restaurantes");
        d.tapText("Tapas y vinos");
        d.tapText("Mapa");
        GoogleMap map = map(d.current(DealsMapActivity.class), R.id.mapFragment);
        // Nine stalls share one point; at zoom 18 the tap there hits their cluster.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(SANT_ANTONI, 18));
        d.settle();
        assertNotNull(map.tap(SANT_ANTONI, false));
        d.settle();
        // At zoom 21 the nine are spread apart, so the shared point itself is empty while a marker
        // sits just north of it.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(SANT_ANTONI, 21));
        d.settle();
        assertNull(map.tap(SANT_ANTONI, false));
        assertNotNull(map.tap(new LatLng(SANT_ANTONI.latitude + 0.000055, SANT_ANTONI.longitude), false));
    }

    @Test
    public void aDealsBigMapMarksEachOfItsLocationsAndItsXCloses() {
        AppDriver d = new AppDriver();
        d.startAtHome("Barcelona");
        d.tapText("Restaurantes");
        d.tapText("Cocina asiática");
        d.tapText("Sushi libre para dos en el Eixample");
        d.tapText("Mapa");
        d.tap(d.current(DetalleDealActivity.class).findViewById(R.id.ampliarbutton));
        GoogleMap big = map(d.current(BigMapaActivity.class), R.id.bigMap);
        // Both locations belong to the same deal, so each marker carries its product id, while
        // another deal's location has no marker on this map.
        assertEquals("1003", big.tap(new LatLng(41.3917, 2.1649), false).getSnippet());
        assertEquals("1003", big.tap(new LatLng(41.4036, 2.1744), false).getSnippet());
        assertNull(big.tap(CAN_MAR, false));
        d.tap(d.current().findViewById(R.id.closexmapa));
        d.current(DetalleDealActivity.class);
    }

    private static GoogleMap map(FragmentActivity screen, int id) {
        // The fragment found under the id is assumed to be a SupportMapFragment; getMap returns
        // the map it holds.
        return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(id)).getMap();
    }
}
