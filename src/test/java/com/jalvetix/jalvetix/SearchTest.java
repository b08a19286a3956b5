/*
 * Drives the search screen reached from Home's search field and checks the deals list it opens. It
 * also checks how past searches are filtered, and that they survive a newProcess restart through
 * SplashActivity. type fills the field with homeSearchEdit's id on whichever screen is in front
 * and then settles; search also taps that screen's search button.
 */
package com.jalvetix.jalvetix;

import static com.jalvetix.jalvetix.CategoryDealsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Search by text: results from the server, category chips, and the history kept between uses. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
    }

    @Test
    public void searchFromHomeShowsResultsWithCategoryChipsAndIsOfferedAgainAfterARestart() {
        AppDriver d = new AppDriver();
        HomeActivity home = d.startAtHome("Barcelona");
        d.tap(home.findViewById(R.id.homeSearchEdit));
        search(d, "para dos");
        ListView list = (ListView) d.current(DealsActivity.class).findViewById(R.id.dealsList);
        assertEquals(12, titles(list).size());
        String shown = d.visibleText();
        for (String chip : Arrays.asList("Todas", "Restaurantes", "Salud y belleza", "Viajes")) {
            // The added newline makes the chip name end a line of the shown text, so the same
            // words in the middle of a deal title do not count.
            assertTrue(chip + " in\n" + shown, shown.contains(chip + "\n"));
        }
        // Sorting by price and then choosing the Salud y belleza chip narrows the 12 results to
        // one; Todas brings all 12 back.
        d.tapText("Ordenar");
        d.tapText("Precio");
        d.tapText("Salud y belleza");
        assertEquals(Arrays.asList("Circuito spa de lujo para dos"), titles(list));
        d.tapText("Todas");
        assertEquals(12, titles(list).size());

        // A new process launched from SplashActivity has only what the app stored, so the history
        // below must come from the saved file.
        AppDriver.newProcess();
        AppDriver again = new AppDriver();
        again.launch(SplashActivity.class);
        again.tap(again.current(HomeActivity.class).findViewById(R.id.homeSearchEdit));
        // "dos" is part of the saved "para dos", so one entry is expected; clicking it repeats
        // that search and gives the same 12 results.
        type(again, "dos");
        ListView history = (ListView) again.current(BuscadorActivity.class).findViewById(R.id.searchHistoryList);
        assertEquals(1, history.getAdapter().getCount());
        assertTrue(again.visibleText().contains("para dos"));
        shadowOf(history).performItemClick(0);
        again.settle();
        assertEquals(12, titles((ListView) again.current(DealsActivity.class).findViewById(R.id.dealsList)).size());
    }

    @Test
    public void shortTextIsRefusedNoMatchSaysNoResultsAndHistorySkipsTheTypedTextItself() {
        AppDriver d = new AppDriver();
        d.tap(d.startAtHome("Barcelona").findViewById(R.id.homeSearchEdit));
        // Two characters are refused with or without surrounding spaces: the search screen stays
        // in front and no history file is written.
        search(d, "ab");
        search(d, "  ab  ");
        d.current(BuscadorActivity.class);
        assertFalse(new File(AppDriver.app().getFilesDir(), "jalvetixSearchHistory.bin").exists());

        search(d, "Zzzzz");
        d.current(DealsActivity.class);
        assertTrue(d.visibleText().contains("No hay resultados"));
        AppDriver.dialog().dismiss();
        d.tapText("Cancelar");
        search(d, "Paella");
        d.back();
        // Entries show lowercased (Paella shows as paella). Typing zzzzz hides the entry equal to
        // the typed text, z leaves only zzzzz because paella has no z, and empty text shows both,
        // newest first.
        type(d, "zzzzz");
        ListView history = (ListView) d.current(BuscadorActivity.class).findViewById(R.id.searchHistoryList);
        assertEquals(0, history.getAdapter().getCount());
        type(d, "z");
        assertEquals(1, history.getAdapter().getCount());
        type(d, "");
        assertEquals(2, history.getAdapter().getCount());
        assertTrue(d.visibleText().indexOf("paella") < d.visibleText().indexOf("zzzzz"));
    }

    private static void type(AppDriver d, String text) {
        d.type(R.id.homeSearchEdit, text);
        d.settle();
    }

    private static void search(AppDriver d, String text) {
        type(d, text);
        d.tap(d.current().findViewById(R.id.homeSearchButton));
    }
}
