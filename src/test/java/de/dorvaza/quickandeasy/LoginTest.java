/*
 * Drives the app end to end through the Host helpers: the splash screen, the login form, the home
 * list, the drawer and the kiosk page. Most tests use Host.login to reach MainActivity and then
 * read the rows of the top fragment's list by their texts. Some tests change the stored data
 * directly and then move away and back, so the list is rebuilt from that data. Waits poll with a
 * limit because logins, feed fetches and kiosk builds run off the main thread.
 */
package de.dorvaza.quickandeasy;

import static de.dorvaza.quickandeasy.Host.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.UserDataStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Finds the list by the platform id android.R.id.list, so it works for every list fragment
     * that is shown on top.
     */
    private static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(android.R.id.list);
    }

    @Test
    public void firstStartSetsUpTheDataAndASecondStartKeepsIt() throws Exception {
        // The first start creates or copies the account, product and feed databases, and the loop
        // below checks that each table is there.
        Host.startSplash();
        DatabaseManager.Database db = DatabaseManager.getInstance();
        for (String table : List.of("products", "userdata", "updates")) {
            assertTrue(table, DatabaseManager.Database.hasTable(db.getAccountDatabase(), table));
        }
        assertTrue(DatabaseManager.Database.hasTable(db.getProductDatabase(), "ww_lexikon"));
        assertTrue(DatabaseManager.Database.hasTable(db.getFeedDatabase(), "lexikon"));
        // After a start the stored app version matches the running one, so the next start is not
        // treated as an update.
        assertFalse(XaverApplication.isAppVersionChanged());

        // The marker is written to the account database and only survives if the second start
        // leaves that database in place.
        UserDataStore.setUserValue("marker", "kept");
        Host.startSplash();
        // the account database was not copied from the assets again
        assertEquals("kept", UserDataStore.getUserValue("marker"));
    }

    @Test
    public void loginShowsTheUsersProductsOnTheHomeScreen() throws Exception {
        // Host.login returns once the main screen is up after the demo login.
        MainActivity main = Host.login();
        // the main screen stays: the login is kept for the configured time
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        List<String> rows = Host.rows(list(top(main)));
        // the start-page entries, then a section per type: a product without category as its own
        // row, the categories after the "all" entry, and the feed's category, the favourites
        assertEquals(List.of("Allgemein", "Startseite", "Verlag", "Werke", "Gebührenrecht kurz | Paragraphen im Überblick",
                "Alle Produkte", "Ratgeber", "Nachrichten", "Favoriten"), rows);
        // The display name comes from the product store filled in by the login, not from the list
        // row.
        assertEquals("Quick & Easy Kompakt", ProductStore.getDisplayName("quick"));
        // the expired, uninstalled product is dropped at login
        assertNull(ProductStore.getProductById("archiv"));

        // a type that comes again after another type has its rows in its own section
        DatabaseManager.getInstance().getAccountDatabase().execSQL("UPDATE products SET type = 0 WHERE id = 'recht'");
        Host.clickItem(list(top(main)), "Ratgeber");
        main.onBackPressed();
        assertEquals(List.of("Allgemein", "Startseite", "Verlag", "Nachrichten", "Gebührenrecht kurz | Paragraphen im Überblick",
                "Favoriten", "Werke", "Alle Produkte", "Ratgeber"), Host.rows(list(top(main))));
    }

    @Test
    public void wrongPasswordShowsTheCheckLoginDataMessage() throws Exception {
        // The splash screen holds the login form when no login is kept.
        LoginSplashActivity splash = Host.startSplash();
        Host.enterLogin(splash, "demo", "wrong");
        TextView status = splash.findViewById(R.id.splash_text);
        String expected = splash.getString(R.string.please_check_login_data);
        // The check waits for the text to change, because the login answer comes back on another
        // thread.
        Host.waitUntil("error message", () -> expected.equals(status.getText().toString()), 20);
        // After a failed login the button is enabled again, so the user can retry.
        assertTrue(splash.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void secondStartKeepsTheLoginAndLogsInAgainWithTheSavedData() throws Exception {
        Host.login();
        // within the time the login state is kept, the start opens the main screen directly
        LoginSplashActivity splash = Robolectric.buildActivity(LoginSplashActivity.class).setup().get();
        Host.waitUntil("main screen", splash::isFinishing, 20);
        Host.startNext(MainActivity.class);
        // later, the saved login data log in again
        UserDataStore.resetLastLogin();
        splash = Host.startSplash();
        Host.waitUntil("automatic login", splash::isFinishing, 20);
        Host.startNext(MainActivity.class);
        assertTrue(XaverApplication.isLoggedIn(splash));
    }

    /**
     * Logs in as demo on the login form without keeping the login data, then starts again after
     * the kept login time; returns the login form of that start.
     */
    private static LoginSplashActivity loginUnsavedAndStartAgain(LoginSplashActivity first) throws Exception {
        ((CheckBox) first.findViewById(R.id.save_login_data)).setChecked(false);
        // The box is unchecked before the login, so only this one login goes without the saved
        // data.
        Host.enterLogin(first, "demo", "demo");
        Host.waitUntil("main screen", first::isFinishing, 20);
        Host.startNext(MainActivity.class);

        UserDataStore.resetLastLogin();
        return Host.startSplash();
    }

    @Test
    public void skipOpensTheMainScreenAfterAnEarlierLogin() throws Exception {
        LoginSplashActivity first = Host.startSplash();
        // The skip button stays hidden until some login has succeeded.
        assertEquals(View.GONE, first.findViewById(R.id.login_skip_button).getVisibility());
        LoginSplashActivity splash = loginUnsavedAndStartAgain(first);
        splash.findViewById(R.id.login_skip_button).performClick();
        Host.startNext(MainActivity.class);
    }

    @Test
    public void anotherUsersLoginReplacesTheOldUsersDataAndStaysLoggedIn() throws Exception {
        // The first user demo logged in without saved data, and the form is then used by gast.
        LoginSplashActivity splash = loginUnsavedAndStartAgain(Host.startSplash());
        Host.enterLogin(splash, "gast", "gast");
        Host.waitUntil("main screen", splash::isFinishing, 20);
        MainActivity main = Host.startNext(MainActivity.class);
        // The product quick belongs to demo, and it is gone after gast logs in.
        assertNull(ProductStore.getProductById("quick"));
        Host.install(main, "recht");
        // The installed product starts at version 1.
        assertEquals(1, ProductStore.getProductById("recht").currentVersion);
        // Installing starts an update check, and the test waits for it so that it does not run on
        // into the next test.
        Host.waitUntil("the check after the install", () -> main.updateTask.getStatus() == AsyncTask.Status.FINISHED, 20);
    }

    @Test
    public void kioskPageBuiltFromTheTemplateOfTheLoginKeepsItsUmlauts() throws Exception {
        // The kiosk page is built only once kiosk mode is on, so this must run before the login.
        Host.enableKiosk();
        String template = new String(Files.readAllBytes(Paths.get("stubs/server/data/statics/kiosk_template.html")), StandardCharsets.UTF_8);
        // head is everything before the kiosk data marker, and the greeting is placed right after
        // it.
        String head = template.substring(0, template.indexOf("<!--DT_NO_KIOSKDATA_START-->"));
        // the ü of the greeting takes the bytes 1023 and 1024
        String greeting = "<p>" + " ".repeat(1018 - head.getBytes(StandardCharsets.UTF_8).length) + "Grüße aus dem Verlag</p>\n";
        // The try-with-resources block closes the template server even when an assertion fails.
        try (FakeServer statics = new FakeServer()) {
            statics.answer("/statics/kiosk_template.html", 200, (head + greeting + template.substring(head.length())).getBytes(StandardCharsets.UTF_8));
            // Only the static files come from this server; the login still goes to the configured
            // server.
            XaverApplication.getConfiguration().updates.statics.baseUrl = statics.url("/statics");
            Host.login();
            File built = new File(XaverApplication.staticDir, "kiosk.html");
            // The closing html tag shows the file has been written to its end, not only created.
            Host.waitUntil("kiosk", () -> built.exists() && read(built).contains("</html>"), 20);
            assertTrue(read(built).contains("Grüße aus dem Verlag"));
        }
    }

    /**
     * Turns a failed read into an unchecked exception, so callers such as the wait condition need
     * not declare IOException.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void forgotPasswordOpensTheConfiguredAddress() throws Exception {
        LoginSplashActivity splash = Host.startSplash();
        splash.findViewById(R.id.forgot_password).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The address is on port 8765, the same port as StubServer.PORT.
        assertEquals("http://localhost:8765/forgot-password", browser.getDataString());
    }

    @Test
    public void allProductsListsProductsWithAndWithoutCategory() throws Exception {
        // Both products are installed first, so All products lists rows for a product with a
        // category and one without.
        MainActivity main = Host.login();
        Host.install(main, "recht");
        Host.install(main, "quick");
        Host.clickItem(list(top(main)), "Alle Produkte");
        // the product without a category comes in the untitled section, before the categories
        assertEquals(List.of("Gebührenrecht kurz | Paragraphen im Überblick", "Ratgeber", "Quick & Easy Kompakt | Abrechnung leicht gemacht"),
                Host.rows(list(top(main))));
        // Going back returns to the home list before the category row is tapped.
        main.onBackPressed();
        Host.clickItem(list(top(main)), "Ratgeber");
        assertEquals(List.of("Ratgeber", "Quick & Easy Kompakt | Abrechnung leicht gemacht"), Host.rows(list(top(main))));
    }

    @Test
    public void categoryRowsOpenTheirLists() throws Exception {
        MainActivity main = Host.login();
        Host.clickItem(list(top(main)), "Ratgeber");
        // Each row opens its own screen type, checked by the class of the fragment on top.
        assertTrue(top(main) instanceof CategoryFragment);
        main.onBackPressed();
        Host.clickItem(list(top(main)), "Favoriten");
        assertTrue(top(main) instanceof FavoritesFragment);
        // the feed fetch after the login may still run: once done, its four items are unread
        Host.waitUntil("feed fetch", () -> Host.rows(list(top(main)))
                .equals(List.of("Nachrichten", "Neuigkeiten | Meldungen aus der Redaktion | 4")), 20);
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        // The drawer stays in the activity, so one ListView is used for all the taps, and home is
        // tapped last to return to the product list.
        MainActivity main = Host.login();
        ListView drawer = main.findViewById(R.id.left_drawer);
        Host.clickItem(drawer, main.getString(R.string.bookmarks));
        assertTrue(top(main) instanceof BookmarksFragment);
        Host.clickItem(drawer, main.getString(R.string.navigation_history));
        assertTrue(top(main) instanceof HistoryFragment);
        Host.clickItem(drawer, main.getString(R.string.navigation_search));
        assertTrue(top(main) instanceof de.dorvaza.quickandeasy.search.SearchFragment);
        Host.clickItem(drawer, main.getString(R.string.navigation_settings));
        assertTrue(top(main) instanceof SettingsFragment);
        Host.clickItem(drawer, main.getString(R.string.navigation_home));
        assertTrue(top(main) instanceof ProductListFragment);
    }
}
