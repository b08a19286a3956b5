/*
 * Feeds tags straight into HomeActivity.pushTag and checks what each does. A CD? tag keeps a promo
 * code in promocodes.bin, a DEAL/ tag opens the deal detail, and a CATEGORY/ tag puts a
 * DetalleCategoryFragment in Home's content frame. The second test sends unusable tags and expects
 * only the valid code to be kept, with no dialog shown.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvetix.v4.fragment.DetalleCategoryFragment;
import com.jalvetix.v4.model.PromoCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTagTest {

    private AppDriver driver;
    private HomeActivity home;

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
        driver = new AppDriver();
        home = driver.startAtHome("Barcelona");
    }

    /** The promo codes the app keeps for the next purchase. */
    @SuppressWarnings("unchecked")
    private static List<String> keptCodes() throws Exception {
        // If nothing was kept, the file is missing and openFileInput throws, which fails the test.
        ObjectInputStream in = new ObjectInputStream(AppDriver.app().openFileInput("promocodes.bin"));
        List<String> codes = new ArrayList<String>();
        for (PromoCode p : (ArrayList<PromoCode>) in.readObject()) {
            // Each code becomes its idname and discount: BIENVENIDA5 with a discount of 5 prints
            // as "BIENVENIDA5 5.0", so the list reads [BIENVENIDA5 5.0].
            codes.add(p.getIdname() + " " + p.getDiscount());
        }
        in.close();
        return codes;
    }

    @Test
    public void pushTagsKeepAPromoCodeOpenADealAndOpenACategory() throws Exception {
        home.pushTag("CD?BIENVENIDA5");
        driver.settle();
        assertEquals("[BIENVENIDA5 5.0]", keptCodes().toString());

        home.pushTag("DEAL/JV1013/10");
        driver.settle();
        driver.current(DetalleDealActivity.class);
        assertTrue(driver.visibleText(), driver.visibleText().contains("Masaje a elegir"));
        driver.back();

        driver.current(HomeActivity.class);
        home.pushTag("CATEGORY/273");
        driver.settle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DetalleCategoryFragment);
        assertTrue(driver.visibleText(), driver.visibleText().contains("Restaurantes"));
    }

    @Test
    public void unknownOrOutOfDateCodesAreNotKeptAndAnUnknownDealOpensNothing() throws Exception {
        // All four tags go in before one settle; of the three codes only BIENVENIDA5 may be kept,
        // and the unknown deal must neither open a screen nor leave a dialog.
        home.pushTag("CD?BIENVENIDA5");
        home.pushTag("CD?NOEXISTE");
        home.pushTag("CD?VERANO2026");
        home.pushTag("DEAL/JV9999/10");
        driver.settle();
        assertEquals("[BIENVENIDA5 5.0]", keptCodes().toString());
        driver.current(HomeActivity.class);
        assertNull(AppDriver.dialog());
    }
}
