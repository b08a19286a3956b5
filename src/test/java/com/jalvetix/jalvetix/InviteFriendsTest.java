/*
 * Checks the invite-friends options of the side menu: sharing a sponsor link through WhatsApp,
 * mailing it to phone-book contacts, an empty friends screen when no Facebook session opens, and
 * refusal without login. Installed apps are faked through Robolectric's ShadowPackageManager, and
 * the phone book through an in-memory SQLite content provider registered under the contacts
 * authority. Both are prepared before Home starts, and homeLoggedIn then logs in through the side
 * menu so the invite entries act.
 */
package com.jalvetix.jalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

    /**
     * The sponsor link the stub data gives the logged-in user; every invite must carry it.
     */
    private static final String LINK = "http://www.shop.example/r/LGP7";
    private AppDriver driver;

    @Before
    public void setUp() {
        AppDriver.freshServer();
        AppDriver.newProcess();
        driver = new AppDriver();
    }

    /** The phone book: contacts, their phones and e-mails, answering the queries the app makes. */
    public static class PhoneBook extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, which lives as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, display_name TEXT, data1 TEXT)");
            // data2 holds the e-mail's type; add always stores 1.
            db.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT, data2 INTEGER)");
            return true;
        }

        /**
         * Each contact gets one phone, a fixed prefix followed by the id, and one e-mail row per
         * address given; with no addresses it has no e-mail rows.
         */
        void add(int id, String name, String... mails) {
            db.execSQL("INSERT INTO contacts VALUES (?, ?)", new Object[] {id, name});
            db.execSQL("INSERT INTO phones VALUES (?, ?, ?)", new Object[] {id, name, "60000000" + id});
            for (String mail : mails) {
                db.execSQL("INSERT INTO emails VALUES (?, ?, ?)", new Object[] {id, mail, 1});
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI path picks the table; the paths are those of the contacts, phones and
            // e-mails URIs under the contacts authority, and any other path gets a null cursor.
            String path = uri.getPath();
            String table = path.equals("/contacts") ? "contacts" : path.equals("/data/phones") ? "phones"
                    : path.equals("/data/emails") ? "emails" : null;
            // Projection, selection, arguments and order go straight to SQLite, so the app's
            // columns and clauses must fit these tables.
            return table == null ? null : db.query(table, projection, selection, args, null, null, order);
        }

        /**
         * Writes are not supported and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers a package and, when an activity is given, lets that activity accept ACTION_SEND of
     * text/plain, so a share for plain text resolves to it.
     */
    private static void install(String pkg, String activity) throws Exception {
        ShadowPackageManager pm = shadowOf(AppDriver.app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        // With a null activity only the package exists, and no share can resolve to it.
        if (activity != null) {
            ComponentName c = new ComponentName(pkg, activity);
            pm.addActivityIfNotPresent(c);
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            send.addDataType("text/plain");
            pm.addIntentFilterForActivity(c, send);
        }
    }

    /** Starts at Home and logs in through the side menu; the app leaves the menu open. */
    private HomeActivity homeLoggedIn() {
        driver.startAtHome("Barcelona");
        return driver.logIn();
    }

    private Intent lastOutside() {
        return driver.outside.get(driver.outside.size() - 1);
    }

    @Test
    public void whatsAppSharesTheSponsorLink() throws Exception {
        install("com.whatsapp", "com.whatsapp.ContactPicker");
        HomeActivity home = homeLoggedIn();
        // The row shows only because the package was installed; the last test sees it hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.whatsappshare).getVisibility());
        driver.tap(home.findViewById(R.id.whatsapplayout));
        Intent share = lastOutside();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share targets the picker component explicitly.
        assertEquals("com.whatsapp/com.whatsapp.ContactPicker", share.getComponent().flattenToString());
        // The invite text ends with a blank line followed by the link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + LINK));
    }

    @Test
    public void phoneBookFriendsWithEmailArePickedAndMailedTheLink() throws Exception {
        // Registered under ContactsContract.AUTHORITY, so the app's contacts queries reach this
        // provider.
        PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        book.add(1, "Bruno Díaz", "bruno@casa.test", "bruno@trabajo.test");
        book.add(2, "Ana Pons", "ana@correo.test");
        // A contact without e-mail is added to prove it is left off the list.
        book.add(3, "Carla Sin Correo");
        HomeActivity home = homeLoggedIn();
        driver.tap(home.findViewById(R.id.agendalayout));
        SeleccionaunamigoActivity friends = driver.current(SeleccionaunamigoActivity.class);
        String shown = driver.visibleText();
        assertTrue(shown, shown.contains("Ana Pons") && shown.contains("Bruno Díaz") && !shown.contains("Carla"));

        ListView list = (ListView) friends.findViewById(R.id.listacontactos);
        // The list's first two contacts are tapped; one has two addresses, and the hidden panel
        // then opens for choosing one.
        shadowOf(list).performItemClick(0);
        driver.settle();
        shadowOf(list).performItemClick(1);
        driver.settle();
        assertEquals(View.VISIBLE, friends.findViewById(R.id.menuocultlayout).getVisibility());
        // Position 1 picks that contact's second address.
        shadowOf((ListView) friends.findViewById(R.id.listacorreos)).performItemClick(1);
        driver.settle();
        driver.tap(friends.findViewById(R.id.siguiente));

        // The last intent carries the mail intent as its EXTRA_INTENT extra.
        Intent mail = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The BCC array has one element: both chosen addresses in one string, each followed by a
        // comma.
        assertEquals("[ana@correo.test,bruno@trabajo.test,]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_BCC)));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(LINK));
    }

    @Test
    public void facebookFriendsScreenStaysEmptyWhenNoSessionOpens() throws Exception {
        // Only the package is installed, with no share activity.
        install("com.facebook.katana", null);
        HomeActivity home = homeLoggedIn();
        driver.tap(home.findViewById(R.id.facebooklayout));
        SeleccionaunamigoActivity friends = driver.current(SeleccionaunamigoActivity.class);
        // No session opens, so no adapter is ever set and no dialog appears, yet the screen still
        // holds the sponsor link.
        assertNull(((ListView) friends.findViewById(R.id.listacontactos)).getAdapter());
        assertNull(AppDriver.dialog());
        assertEquals(LINK, friends.link);
    }

    @Test
    public void withoutLoginInvitesAreRefusedAndWithoutWhatsAppItsRowIsHidden() {
        HomeActivity home = driver.startAtHome("Barcelona");
        // Gone because no WhatsApp package is installed in this test.
        assertEquals(View.GONE, home.findViewById(R.id.whatsappshare).getVisibility());
        driver.menu(R.id.agendalayout);
        // Without login the phone-book entry only shows a message, and Home stays in front.
        assertTrue(driver.visibleText(), driver.visibleText().contains("Identifícate para invitar a tus amigos."));
        driver.current(HomeActivity.class);
    }
}
