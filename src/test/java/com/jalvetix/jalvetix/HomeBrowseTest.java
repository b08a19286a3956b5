/*
 * Walks Home and category browsing: category tiles, rows of deals, special banners, the side menu,
 * a category's page with its subcategories, and the list of all categories, checking what each
 * shows and where each tap leads. Expected texts come from text() over a view subtree, and the
 * expected strings show each text followed by a newline, with arrows of menu entries as lines of
 * their own. Rotation tests check that recreated screens keep their content and hold it only once.
 */
package com.jalvetix.jalvetix;

import static com.jalvetix.jalvetix.ChangeCityTest.shows;
import static com.jalvetix.jalvetix.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home (tiles, deal rows, banners, side menu) and browsing a category or all of them. */
@RunWith(RobolectricTestRunner.class)
public class HomeBrowseTest {

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
    }

    @Test
    public void homeShowsTilesDealRowsAndTheSideMenuCategories() {
        AppDriver d = new AppDriver();
        HomeActivity home = d.startAtHome("Barcelona");
        // Pinned tiles come first, ending with the tile that opens all categories.
        assertEquals("Salud y belleza\nRestaurantes\nOcio\nCursos\nMás categorías\n", text(home.findViewById(R.id.homeCategoriesLayout)));
        assertTrue(shows(d, home.findViewById(R.id.homeMasVendidosLayout), "Menú").startsWith("Las más vendidas\nMenú degustación de siete platos"));
        assertTrue(shows(d, home.findViewById(R.id.homeMasValoradosLayout), "Circuito").startsWith("Las mejor valoradas\nCircuito spa de lujo"));
        // The side menu lists every category of the city, each followed by its arrow.
        assertEquals("Restaurantes\n>\nSalud y belleza\n>\nOcio\n>\nCursos\n>\nShopping\n>\nViajes\n>\n", text(home.findViewById(R.id.menuCategoriesLayout)));

        // The menu is opened before its entry is tapped.
        d.tap(home.findViewById(R.id.navbarLeftButton));
        d.tapText(home.findViewById(R.id.menuCategoriesLayout), "Ocio");
        String ocio = shows(d, home.findViewById(R.id.content_frame), "Entradas");
        assertTrue(ocio, ocio.contains("Entradas para el musical") && ocio.contains("Espectáculos\n>\nAventura\n>\nTodas las ofertas de Ocio"));
        d.tap(home.findViewById(R.id.categoryBackLayout));
        // After visiting a category, Home's first row is headed as related deals instead of best
        // sellers.
        assertTrue(shows(d, home.findViewById(R.id.homeMasVendidosLayout), "relacionadas").startsWith("Ofertas relacionadas\n"));
    }

    @Test
    public void eachBannerOpensItsCategorySubcategoryWebPageOrSearch() {
        AppDriver d = new AppDriver();
        HomeActivity home = d.startAtHome("Barcelona");
        ViewGroup left = (ViewGroup) home.findViewById(R.id.homeEspecialBannersLeftLayout);
        ViewGroup right = (ViewGroup) home.findViewById(R.id.homeEspecialBannersRightLayout);
        // The trailing comments name the kind of link each banner carries: category, subcategory,
        // web page or search.
        d.tap(right.getChildAt(0)); // attr:273
        assertEquals("Restaurantes\n", text(d.current(DetalleCategoriaActivity.class).findViewById(R.id.categoryBackTitle)));
        d.back();
        d.tap(left.getChildAt(1)); // attr:151, a subcategory
        String hotels = shows(d, d.current(DealsActivity.class).getWindow().getDecorView(), "Hotel de");
        assertTrue(hotels, hotels.startsWith("Hoteles\n") && hotels.contains("Hotel de cuatro estrellas en Sevilla"));
        d.back();
        d.tap(right.getChildAt(1)); // url:
        // The web banner leaves the app with an intent whose data is its page.
        assertEquals("http://localhost:8765/promo.html", d.outside.get(d.outside.size() - 1).getDataString());
        d.tap(left.getChildAt(0)); // search:spa
        String spa = shows(d, d.current(DealsActivity.class).getWindow().getDecorView(), "Masaje");
        // The search results hold deals matching the word and exclude unrelated ones.
        assertTrue(spa, spa.contains("Circuito spa de lujo") && spa.contains("Masaje relajante") && !spa.contains("Sushi"));
    }

    @Test
    public void aCategoryTileShowsTopDealsAndSubcategoriesAndASubcategoryOpensItsDeals() {
        AppDriver d = new AppDriver();
        d.tapText(d.startAtHome("Barcelona").findViewById(R.id.homeCategoriesLayout), "Restaurantes");
        DetalleCategoriaActivity category = d.current(DetalleCategoriaActivity.class);
        assertTrue(shows(d, category.findViewById(R.id.categoryMasVendidasLayout), "Menú").startsWith("Las más vendidas\nMenú degustación de siete platos"));
        assertEquals("Cocina mediterránea\n>\nCocina asiática\n>\nTapas y vinos\n>\nTodas las ofertas de Restaurantes\n>\n",
                text(category.findViewById(R.id.categorySubCategoriesLayout)));
        // The recreated category screen must still list its subcategories from the top.
        d.rotate();
        category = d.current(DetalleCategoriaActivity.class);
        assertTrue(text(category.findViewById(R.id.categorySubCategoriesLayout)).startsWith("Cocina mediterránea\n"));
        d.tapText(category.findViewById(R.id.categorySubCategoriesLayout), "Cocina asiática");
        String asian = shows(d, d.current(DealsActivity.class).getWindow().getDecorView(), "Sushi");
        assertTrue(asian, asian.contains("Sushi libre para dos") && asian.contains("Cena india") && !asian.contains("Paella"));
        d.back();
        d.tap(d.current(DetalleCategoriaActivity.class).findViewById(R.id.categoryBackLayout));
        d.current(HomeActivity.class);
    }

    @Test
    public void allCategoriesListsTheCitysCategoriesAndTheOneOpenedThenLeadsTheTiles() {
        AppDriver d = new AppDriver();
        d.tap(d.startAtHome("Barcelona").findViewById(R.id.homeMasCategoriasLayout));
        ListView list = (ListView) d.current(AllCategoriesActivity.class).findViewById(R.id.categoriesList);
        assertEquals("Restaurantes\nSalud y belleza\nOcio\nCursos\nShopping\nViajes\n", text(list));
        // Position 5 is the sixth category, the last one listed.
        shadowOf(list).performItemClick(5);
        d.settle();
        assertEquals("Escapadas\n>\nHoteles\n>\nTodas las ofertas de Viajes\n>\n",
                text(d.current(DetalleCategoriaActivity.class).findViewById(R.id.categorySubCategoriesLayout)));
        // Two backs leave the category and the list; Home's tiles then include the category just
        // opened.
        d.back();
        d.back();
        // pinned categories first, then the one opened last
        assertEquals("Salud y belleza\nRestaurantes\nViajes\nOcio\nMás categorías\n", text(d.current(HomeActivity.class).findViewById(R.id.homeCategoriesLayout)));
    }

    @Test
    public void aCategoryAndADealListShowOnceAfterTheDeviceTurns() {
        AppDriver d = new AppDriver();
        HomeActivity home = d.startAtHome("Barcelona");
        d.tapText(home.findViewById(R.id.homeCategoriesLayout), "Restaurantes");
        d.rotate();
        // Exactly one child means the recreated screen did not add its content a second time.
        assertEquals(1, ((ViewGroup) d.current(DetalleCategoriaActivity.class).findViewById(R.id.categoryFrameLayout)).getChildCount());
        d.back();
        ViewGroup left = (ViewGroup) home.findViewById(R.id.homeEspecialBannersLeftLayout);
        for (int banner = 0; banner < 2; banner++) { // search:spa, then the subcategory Hoteles
            d.tap(left.getChildAt(banner));
            d.rotate();
            // The same one-child check for a deal list opened by search and by subcategory.
            assertEquals(1, ((ViewGroup) d.current(DealsActivity.class).findViewById(R.id.searchFrameLayout)).getChildCount());
            d.back();
        }
    }

    @Test
    public void aDealWithAWideImageShowsInHomesRows() {
        AppDriver d = new AppDriver();
        // Valencia's stub data has the deal whose wide image must not keep it out of the row.
        HomeActivity home = d.startAtHome("Valencia"); // its deal's image is 640x200
        assertTrue(shows(d, home.findViewById(R.id.homeMasVendidosLayout), "Paella").contains("Paella en la Albufera con paseo en barca"));
    }
}
