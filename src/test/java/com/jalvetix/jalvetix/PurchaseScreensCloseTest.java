/*
 * Checks that the deal detail and purchase screens finish exactly 20 seconds after the app goes to
 * the background, by moving Robolectric's main-looper clock by hand and reading isFinishing on
 * both screens.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensCloseTest {

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
    }

    @Test
    public void thePurchaseScreensCloseTwentySecondsAfterTheAppGoesToTheBackground() throws Exception {
        AppDriver driver = new AppDriver();
        driver.startAtHome("Barcelona");
        DetalleDealActivity detail = DealDetailTest.openDeal(driver, "1001");
        driver.tap(detail.findViewById(R.id.layoutcomprar));
        CompraActivity compra = driver.current(CompraActivity.class);

        // Taken before toBackground, so the idle below counts from just before the app left and
        // subtracts any time toBackground used: with left at 1000 and the clock at 1200
        // afterwards, idleFor gets 19799 and stops at 20999, one millisecond short.
        long left = SystemClock.uptimeMillis();
        driver.toBackground();
        ShadowLooper clock = shadowOf(Looper.getMainLooper());
        clock.idleFor(Duration.ofMillis(left + 19999 - SystemClock.uptimeMillis()));
        assertFalse(compra.isFinishing() || detail.isFinishing());
        clock.idleFor(Duration.ofMillis(1));
        assertTrue(compra.isFinishing() && detail.isFinishing());
        driver.settle();
        driver.current(HomeActivity.class);
    }
}
