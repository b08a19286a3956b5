/*
 * Checks that a first start from the splash screen offers the cities, that picking one stores it
 * as the current store and opens Home, and that a later start in a new process skips the choice
 * and keeps the same store.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void firstStartAsksForTheCityThenHomeOpensForItAndLaterStartsGoStraightHome() {
        AppDriver driver = new AppDriver();
        driver.launch(SplashActivity.class);
        String shown = driver.visibleText();
        assertTrue(shown, shown.contains("Barcelona") && shown.contains("Madrid") && shown.contains("Sevilla"));
        driver.pickCity("Madrid");
        // The store id that the stub data gives the chosen city.
        assertEquals("11", com.jalvetix.v4.webservice.JalvetixConfig.getInstance().getCurrentStore(AppDriver.app()).getStoreId());
        String home = driver.visibleText();
        assertTrue(home, home.contains("Restaurantes"));

        // Only the process is renewed, not the server, so what survives is the choice the app
        // saved.
        AppDriver.newProcess();
        AppDriver again = new AppDriver();
        again.launch(SplashActivity.class);
        again.current(HomeActivity.class);
        assertEquals("11", com.jalvetix.v4.webservice.JalvetixConfig.getInstance().getCurrentStore(AppDriver.app()).getStoreId());
    }
}
