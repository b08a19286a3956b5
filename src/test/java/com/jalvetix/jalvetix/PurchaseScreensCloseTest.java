package com.jalvetix.jalvetix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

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

        long left = SystemClock.uptimeMillis();
        toBackground(driver);
        ShadowLooper clock = shadowOf(Looper.getMainLooper());
        clock.idleFor(Duration.ofMillis(left + 19999 - SystemClock.uptimeMillis()));
        assertFalse(compra.isFinishing() || detail.isFinishing());
        clock.idleFor(Duration.ofMillis(1));
        assertTrue(compra.isFinishing() && detail.isFinishing());
        driver.settle();
        driver.current(HomeActivity.class);
    }

    /**
     * The user leaves the app with the Home key: the launcher's task comes on top, and the screen
     * in front is paused and stopped, as the host does.
     */
    private static void toBackground(AppDriver driver) throws Exception {
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        ActivityManager am = (ActivityManager) AppDriver.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(launcher));
        Field stackField = AppDriver.class.getDeclaredField("stack");
        stackField.setAccessible(true);
        List<?> stack = (List<?>) stackField.get(driver);
        Object front = stack.get(stack.size() - 1);
        Field controller = front.getClass().getDeclaredField("controller");
        controller.setAccessible(true);
        ((ActivityController<?>) controller.get(front)).pause().stop();
        driver.settle();
    }
}
