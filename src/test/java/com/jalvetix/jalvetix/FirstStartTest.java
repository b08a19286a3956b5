package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.jalvetix.v4.model.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
    }

    /** Picks the position of a city in the list by its name. */
    static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Store) list.getAdapter().getItem(i)).getStoreName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    @Test
    public void firstStartAsksForTheCityThenHomeOpensForItAndLaterStartsGoStraightHome() {
        AppDriver driver = new AppDriver();
        driver.launch(SplashActivity.class);

        CiudadesActivity cities = driver.current(CiudadesActivity.class);
        String shown = driver.visibleText();
        assertTrue(shown, shown.contains("Barcelona") && shown.contains("Madrid") && shown.contains("Sevilla"));
        ListView list = (ListView) cities.findViewById(R.id.llistaCiutats);
        shadowOf(list).performItemClick(position(list, "Madrid"));
        driver.tap(cities.findViewById(R.id.aceptar_ciudades));

        driver.current(HomeActivity.class);
        assertEquals("11", com.jalvetix.v4.webservice.JalvetixConfig.getInstance().getCurrentStore(AppDriver.app()).getStoreId());
        String home = driver.visibleText();
        assertTrue(home, home.contains("Restaurantes"));

        AppDriver.newProcess();
        AppDriver again = new AppDriver();
        again.launch(SplashActivity.class);
        again.current(HomeActivity.class);
        assertEquals("11", com.jalvetix.v4.webservice.JalvetixConfig.getInstance().getCurrentStore(AppDriver.app()).getStoreId());
    }
}
