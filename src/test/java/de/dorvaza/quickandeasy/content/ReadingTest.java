/*
 * Drives the app's reading screens end to end under Robolectric. A logged-in main screen installs
 * a product and walks its table of contents by tapping rows. Pages are read in a swipeable pager
 * of WebViews, and links are followed by handing their URLs to the WebView client. Every helper
 * that acts like a user ends with settle(), so posted work has finished before the next assertion.
 * The helpers pager, webView, shown and loaded only work while a ContentViewFragment is on top.
 * Application state such as preferences, directories and the billing client's purchases outlives a
 * test, so forgetPurchases empties the recorded purchases after each one.
 */
package de.dorvaza.quickandeasy.content;

import static de.dorvaza.quickandeasy.Host.top;
import static de.dorvaza.quickandeasy.Host.list;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.dorvaza.quickandeasy.BookmarksFragment;
import de.dorvaza.quickandeasy.CategoryFragment;
import de.dorvaza.quickandeasy.Host;
import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.PagesTable;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.list.TocCursorAdapter;
import de.dorvaza.quickandeasy.list.TocFragment;
import de.dorvaza.quickandeasy.update.UpdateManagerService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /** Lets the main looper run a while, as the screen does between two taps. */
    private static void settle() {
        // Fifteen rounds of 20 ms give about 300 ms of both wall-clock and looper time. The sleep
        // lets background threads move on, and idleFor runs the main-looper tasks that fall due in
        // that window.
        for (int i = 0; i < 15; i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Taps the row and waits until the list that it opens is filled. */
    private static void open(MainActivity main, String row) {
        Host.clickItem(list(main), row);
        settle();
        // Only a new contents level is waited for, because its adapter is set once its rows are
        // loaded; a content page on top skips the wait.
        if (top(main) instanceof TocFragment) {
            Host.waitUntil("contents", () -> list(main).getAdapter() != null, 20);
        }
    }

    /** Swipes the shown page view to the page at the position and lets it settle. */
    private static void swipe(MainActivity main, int position) {
        ((ContentViewFragment) top(main)).viewPager.setCurrentItem(position);
        // Lets the pager's page-change work load the new page's WebView before shown or loaded
        // reads it.
        settle();
    }

    /** Logs in, installs quick and opens its table of contents from its row. */
    private static MainActivity openQuick() throws Exception {
        // Login and install leave the home list on top. Two taps follow: the category row, then
        // the product row, which opens the product's top contents level.
        MainActivity main = Host.login();
        Host.install(main, "quick");
        open(main, "Ratgeber");
        open(main, "Quick & Easy Kompakt");
        return main;
    }

    private static ContentPagerAdapter pager(MainActivity main) {
        // Throws ClassCastException when the top fragment is not a content view, so call it only
        // while a page is shown.
        return (ContentPagerAdapter) ((ContentViewFragment) top(main)).getPagerAdapter();
    }

    private static WebView webView(MainActivity main) {
        return pager(main).getCurrentWebView();
    }

    /** The page name of the shown product page and the content loaded into its WebView. */
    private static String shown(MainActivity main) {
        // Joins the page's file name and its loaded HTML. Tests can then check startsWith("name:
        // ") for which page is shown and contains for its text, and a failing assertion prints
        // both.
        return pager(main).getCurrentContentPage().info.fileName + ": "
                + shadowOf(webView(main)).getLastLoadDataWithBaseURL().data;
    }

    /** The address loaded into the shown WebView. */
    private static String loaded(MainActivity main) {
        // The last loadUrl call, which also records javascript: calls, so it reports script
        // injections as well as page loads.
        return shadowOf(webView(main)).getLastLoadedUrl();
    }

    /** Follows a link of the shown page as the WebView hands it to its client. */
    private static void follow(MainActivity main, String url) {
        WebView view = webView(main);
        // The client must claim the link by returning true, so the WebView never navigates by
        // itself and all handling comes from the app's client.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        settle();
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        settle();
    }

    private static String highlighted(MainActivity main) {
        // Returns the column-1 label of the row whose column-0 id equals the adapter's
        // highlightedId, or null when no row of the shown level is marked.
        TocCursorAdapter adapter = (TocCursorAdapter) list(main).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            if (row.getInt(0) == adapter.highlightedId) {
                return row.getString(1);
            }
        }
        return null;
    }

    private static String file(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String staticUrl(String name) {
        // The same file: URL form the app uses for static pages, so assertions compare whole
        // strings.
        return "file://" + new File(XaverApplication.staticDir, name).getAbsolutePath();
    }

    private static void waitForDialog(String text) {
        // Checks only the latest dialog, and only while it is showing, so an earlier dialog
        // holding the same text does not satisfy the wait.
        Host.waitUntil(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text), 20);
    }

    private static Intent nextStarted() {
        // getNextStartedActivity removes the intent from the recorded queue, so successive calls
        // return successive starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @After
    public void forgetPurchases() throws Exception {
        // ownedPurchases is a static field (it is read with a null receiver). It is emptied
        // through reflection so a purchase added in one test does not make modules look bought in
        // later tests.
        Field owned = BillingClient.class.getDeclaredField("ownedPurchases");
        owned.setAccessible(true);
        ((List<?>) owned.get(null)).clear();
    }

    @Test
    public void tableOfContentsOpensItsLevelsAndBackReturnsUpThem() throws Exception {
        MainActivity main = openQuick();
        assertEquals(List.of("Grundlagen", "Praxis"), Host.rows(list(main)));
        open(main, "Grundlagen");
        // the child level bears the chain of its parents' labels as its title
        assertTrue(Host.texts(top(main).getView()).contains("Quick & Easy Kompakt\n Grundlagen"));
        assertEquals(List.of("Einleitung", "Erste Schritte", "Punktwerte"), Host.rows(list(main)));
        open(main, "Einleitung");
        // The ampersand of the product name arrives escaped in the HTML handed to the WebView.
        assertTrue(shown(main), shown(main).contains("Willkommen bei Quick &amp; Easy!"));

        // Each back press climbs one level; the level returned to marks the page that was last
        // read.
        back(main);
        assertEquals(List.of("Einleitung", "Erste Schritte", "Punktwerte"), Host.rows(list(main)));
        assertEquals("Einleitung", highlighted(main));
        back(main);
        assertEquals(List.of("Grundlagen", "Praxis"), Host.rows(list(main)));
        back(main);
        assertTrue(top(main) instanceof CategoryFragment);
    }

    @Test
    public void pagesFollowOnASwipeInTheProductsOrderAndTheContentsKeepInStep() throws Exception {
        MainActivity main = openQuick();
        open(main, "Grundlagen");
        open(main, "Erste Schritte");
        // the pager holds the whole chain, at the page that was opened
        assertEquals(5, pager(main).getCount());
        // The opened page sits at position 1 of the five, so swiping to 2 moves out of Grundlagen
        // into the Praxis branch.
        assertTrue(shown(main).startsWith("schritte: "));
        swipe(main, 2);
        assertTrue(shown(main).startsWith("abrechnung: "));
        assertTrue(shown(main).contains("Für die Abrechnung wird die einfache Gebühr"));
        swipe(main, 1);
        assertTrue(shown(main).startsWith("schritte: "));
        swipe(main, 4);
        // the module page stays in its teaser while the module is not bought
        assertTrue(shown(main), shown(main).startsWith("spezial: ") && shown(main).contains("<body class=\"body_h\">"));

        // back shows the level of the page last read, with its entry marked
        back(main);
        // After swiping to position 4, back shows the Praxis level, not the Grundlagen level where
        // reading began.
        assertEquals(List.of("Abrechnung", "Gebührenrechner", "Spezialwissen (Modul)"), Host.rows(list(main)));
        assertEquals("Spezialwissen (Modul)", highlighted(main));
        back(main);
        assertEquals("Praxis", highlighted(main));
        back(main);
        assertTrue(top(main) instanceof CategoryFragment);
    }

    @Test
    public void drawerOpensItsScreenFromAPageSwipedIntoAnotherBranch() throws Exception {
        MainActivity main = swipedIntoPraxis();
        // Taps the bookmarks entry by its label in the navigation drawer.
        Host.clickItem(main.findViewById(R.id.left_drawer), main.getString(R.string.bookmarks));
        settle();
        assertTrue(top(main) instanceof BookmarksFragment);
        // Exactly two fragments remain, so the contents levels and the page are not kept under the
        // bookmarks screen.
        assertEquals(2, main.navigator.fragments.size());
    }

    @Test
    public void homeInTheActionBarReturnsToTheHomeListFromAPageSwipedIntoAnotherBranch() throws Exception {
        MainActivity main = swipedIntoPraxis();
        // Runs the home item of the options menu as a tap on it would.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_home, 0);
        settle();
        // One fragment and one back-stack entry: everything above the home list has been dropped,
        // and the home list is shown again.
        assertEquals(1, main.navigator.fragments.size());
        assertEquals(1, main.navigator.backStack.size());
        assertTrue(top(main).isVisible());
    }

    /** Opens "Erste Schritte" from the contents and swipes on to "Abrechnung", a page under Praxis. */
    private MainActivity swipedIntoPraxis() throws Exception {
        MainActivity main = openQuick();
        open(main, "Grundlagen");
        open(main, "Erste Schritte");
        swipe(main, 2);
        assertTrue(shown(main).startsWith("abrechnung: "));
        return main;
    }

    @Test
    public void contentsBuiltForADeeperPageBearTheirParentsLabelsInOrder() throws Exception {
        // The row is inserted before Praxis is opened, so every contents level built afterwards
        // reads it.
        MainActivity main = openQuick();
        // a third level below "Gebührenrechner", on the page that follows "Abrechnung"
        DatabaseManager.getInstance().getProductDatabase().execSQL("INSERT INTO pquick_toc (id, display, page_id, parent) VALUES (9, 'Im Detail', ?, 7)",
                new Object[] {PagesTable.getPageKey("quick", "rechner")});
        open(main, "Praxis");
        open(main, "Abrechnung");
        // Abrechnung sits at position 2, so position 3 is the rechner page, which now has the new
        // third-level entry.
        swipe(main, 3);
        back(main);
        // The title puts each ancestor on its own line, indented one more space per level.
        assertTrue(Host.texts(top(main).getView()).contains("Quick & Easy Kompakt\n Praxis\n  Gebührenrechner"));
        assertEquals("Im Detail", highlighted(main));
        back(main);
        assertTrue(Host.texts(top(main).getView()).contains("Quick & Easy Kompakt\n Praxis"));
        assertEquals("Gebührenrechner", highlighted(main));
    }

    @Test
    public void pageMenuSetsTheTextSizeAndStepsBackInTheHistory() throws Exception {
        MainActivity main = openQuick();
        open(main, "Grundlagen");
        open(main, "Einleitung");
        swipe(main, 1);
        // A fresh MenuBuilder passed to onCreatePanelMenu shows which items the page menu offers.
        // Back is possible because of the swipe; forward is not.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.large_sized));
        assertNotNull(menu.findItem(R.id.history_back_possible));
        assertNotNull(menu.findItem(R.id.history_forward_impossible_item));

        shadowOf(main).clickMenuItem(R.id.large_sized);
        // The size is stored as 130 and applied to the shown page at once through its Zoom script.
        assertEquals(130, XaverApplication.preferences.getInt("pref_font_size", 0));
        assertEquals("javascript:Zoom(130)", loaded(main));
        // a page loaded later gets the stored size
        WebView next = pager(main).pageViews.get(2).findViewById(R.id.xaverWebView);
        shadowOf(next).getWebViewClient().onPageFinished(next, "file:///page");
        assertEquals("javascript:Zoom(130)", shadowOf(next).getLastLoadedUrl());

        // The history step goes back to the page before the swipe, einleitung.
        shadowOf(main).clickMenuItem(R.id.history_back_possible);
        settle();
        assertTrue(shown(main).startsWith("einleitung: "));

        shadowOf(main).clickMenuItem(R.id.switch_content_to_pdf);
        assertTrue(XaverApplication.preferences.getBoolean("showPDFView", false));
    }

    @Test
    public void linksInsidePagesOpenPagesOrHandThemOn() throws Exception {
        MainActivity main = openQuick();
        open(main, "Grundlagen");
        open(main, "Einleitung");
        // pagename selects the page. The part after # stays on the base URL, which is the product
        // id followed by the page name, so the anchor can be reached.
        follow(main, "xaver://localhost/text.xav?pagename=schritte#punktwerte");
        assertTrue(shown(main).startsWith("schritte: "));
        assertTrue(shadowOf(webView(main)).getLastLoadDataWithBaseURL().baseUrl.endsWith("/quickschritte#punktwerte"));

        // a page in a popup, and back to the page that held the link
        follow(main, "xaver://localhost/popup.xav?pagename=rechner");
        assertTrue(shown(main).startsWith("rechner: "));
        back(main);
        assertTrue(shown(main).startsWith("schritte: "));

        // type=static loads a file from the static directory instead of a product page.
        follow(main, "xaver://localhost/popup.xav?pagename=start&type=static");
        assertEquals(staticUrl("start.html"), loaded(main));
        follow(main, "xaver://localhost/info.xav?module_ids=modul1,modul2");
        // The store page opens at the anchor of the first listed module id.
        assertEquals(staticUrl("store.html") + "#modul1", loaded(main));

        // the purchased modules go back to the page's script
        follow(main, "js2ios://%7B%22functionname%22%3A%22getListOfActiveModules%22%2C%22success%22%3A%22zeige%22%7D");
        assertEquals("javascript:zeige({\"result\":[]});", loaded(main));

        follow(main, "xaver://localhost/popup.xav?pagename=tabelle.pdf");
        Intent pdf = nextStarted();
        assertEquals("application/pdf", pdf.getType());
        // A .pdf name is handed to another app as application/pdf, pointing at the file in the
        // static directory.
        assertEquals("file://" + XaverApplication.staticDir.getAbsolutePath() + "/tabelle.pdf", pdf.getDataString());
        follow(main, "xaver://localhost/popup.xav?pagename=Ansage.mp3&type=audio");
        Intent audio = nextStarted();
        assertEquals("audio/mp3", audio.getType());
        // The audio name is lowercased, so Ansage.mp3 becomes ansage.mp3 in the documents
        // directory.
        assertEquals(new File(XaverApplication.documentsDir, "ansage.mp3").getAbsolutePath(), audio.getData().getPath());
        follow(main, "https://www.publisher.example/quickandeasy");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.publisher.example/quickandeasy", browser.getDataString());

        // a video plays in the app's player, which closes when the file is missing
        follow(main, "xaver://localhost/popup.xav?pagename=Film&type=video");
        // Film resolves to film.mp4 in the videos directory and opens the app's own player.
        Intent video = nextStarted();
        assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(VideoViewer.class, video).setup().get().isFinishing());
        File film = new File(XaverApplication.videosDir, "film.mp4");
        // A single byte is enough for the player to find the file, stay open and set its path.
        Files.write(film.toPath(), new byte[] {0});
        VideoViewer player = Robolectric.buildActivity(VideoViewer.class, video).setup().get();
        assertFalse(player.isFinishing());
        assertEquals(film.getAbsolutePath(), shadowOf((android.widget.VideoView) player.findViewById(R.id.surface_view)).getVideoPath());
    }

    @Test
    public void feeCalculatorComputesTheAmountOrTheFactorAndItsHintShowsOnce() throws Exception {
        MainActivity main = openQuick();
        open(main, "Praxis");
        open(main, "Gebührenrechner");
        follow(main, "xaver://showHintForCalc.xav");
        // The first request shows the hint dialog, and answering yes stores
        // showHintForCalcEachStart as true.
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.calculator_hint_message)));
        Host.pressDialogButton(main.getString(R.string.yes));
        assertTrue(XaverApplication.preferences.getBoolean("showHintForCalcEachStart", false));
        follow(main, "xaver://showHintForCalc.xav");
        // A second request leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // 100 points at 5,62421 cent give 5,62421 euro for the factor 1; amounts are rounded to cents
        follow(main, "xaver://localhost/calc.xav?punktwert=5,62421&punktzahl=100&title=Eingehende%20Untersuchung&f1=1,0&f2=2,3&f3=3,5");
        android.view.View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> texts = Host.texts(dialog);
        // Worked values: 5,62421 € × 2,3 = 12,935683 → 12,94 €, and × 3,5 = 19,684735 → 19,68 €.
        assertTrue(texts.toString(), texts.containsAll(List.of("Eingehende Untersuchung", "100", "5,62 €", "12,94 €", "19,68 €")));
        android.widget.EditText factor = dialog.findViewById(R.id.et_factor);
        android.widget.EditText charge = dialog.findViewById(R.id.et_charge_per_euro);
        // A factor filled in computes the charge from it.
        factor.setText("2,3");
        Host.pressDialogButton(main.getString(R.string.calculate));
        assertEquals("12,94", charge.getText().toString());
        // An empty factor with a charge computes the factor: 20 / 5,62421 = 3,556… → 3,56.
        factor.setText("");
        charge.setText("20");
        Host.pressDialogButton(main.getString(R.string.calculate));
        assertEquals("3,56", factor.getText().toString());
        // the factor found is a number that computes again
        Host.pressDialogButton(main.getString(R.string.calculate));
        // The rounded factor computes again: 5,62421 × 3,56 = 20,0222 → 20,02, not the 20 that was
        // entered.
        assertEquals("20,02", charge.getText().toString());

        // 12,4 x 50 / 100 x 1,2 is 7,44 though the double falls just below it
        Host.pressDialogButton(main.getString(R.string.cancel));
        follow(main, "xaver://localhost/calc.xav?punktwert=12,4&punktzahl=50&title=Beratung&f1=1,0&f2=2,3&f3=3,5");
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((android.widget.EditText) dialog.findViewById(R.id.et_factor)).setText("1,2");
        Host.pressDialogButton(main.getString(R.string.calculate));
        assertEquals("7,44", ((android.widget.EditText) dialog.findViewById(R.id.et_charge_per_euro)).getText().toString());
    }

    @Test
    public void boughtModuleShowsItsContent() throws Exception {
        MainActivity main = openQuick();
        open(main, "Praxis");
        open(main, "Spezialwissen (Modul)");
        // body_h marks the teaser shown while the module is not bought.
        assertTrue(shown(main).contains("<body class=\"body_h\">"));

        // The purchase is recorded in the billing client before a second main screen starts.
        BillingClient.addPurchase(new Purchase("agv1_modul1"));
        // the next start of the main screen asks the store for the purchases
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        settle();
        // The purchase is known by its SKU agv1_modul1, while the page script receives the module
        // id modul1.
        assertEquals(List.of("agv1_modul1"), XaverApplication.getPurchasedItemSKUs());
        open(again, "Ratgeber");
        open(again, "Quick & Easy Kompakt");
        open(again, "Praxis");
        open(again, "Spezialwissen (Modul)");
        // With the purchase known, the module page is shown in its full body_d form.
        assertTrue(shown(again).contains("<body class=\"body_d\">"));
        follow(again, "js2ios://{\"functionname\":\"getListOfActiveModules\",\"success\":\"zeige\"}");
        assertEquals("javascript:zeige({\"result\":[\"modul1\"]});", loaded(again));
    }

    @Test
    public void configurationChangeRestartsOnTheSamePage() throws Exception {
        MainActivity main = openQuick();
        open(main, "Grundlagen");
        open(main, "Einleitung");
        swipe(main, 2);
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A turn to landscape finishes the activity instead of redrawing it in place.
        main.onConfigurationChanged(landscape);
        assertTrue(main.isFinishing());

        // The restarted screen opens the same page, position 2, and rebuilds the contents levels
        // above it.
        MainActivity again = Host.startNext(MainActivity.class);
        settle();
        assertTrue(shown(again).startsWith("abrechnung: "));
        // the contents below the page are built up to its level
        back(again);
        assertEquals(List.of("Abrechnung", "Gebührenrechner", "Spezialwissen (Modul)"), Host.rows(list(again)));
        assertEquals("Abrechnung", highlighted(again));
        back(again);
        assertEquals("Praxis", highlighted(again));
    }

    @Test
    public void bookmarkDialogOpenWhenTheSystemEndsTheAppIsDroppedOnItsRestart() throws Exception {
        MainActivity main = openQuick();
        open(main, "Grundlagen");
        open(main, "Einleitung");
        shadowOf(main).clickMenuItem(R.id.action_bookmark);
        waitForDialog(main.getString(R.string.add_bookmark));
        // the system keeps the screen's state and starts it again from that state in a new process
        Bundle state = new Bundle();
        // callActivityOnSaveInstanceState fills the bundle exactly as the system would before
        // ending the process.
        new Instrumentation().callActivityOnSaveInstanceState(main, state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).visible().get();
        settle();
        // The bookmark dialog is not restored from the saved state.
        assertNull(again.getFragmentManager().findFragmentByTag(MessageDialog.TAG));
    }

    @Test
    public void startDownloadsTheStaticPagesAndIconsAndTheStartPageOpens() throws Exception {
        MainActivity main = Host.login();
        File start = new File(XaverApplication.staticDir, "start.html");
        File icon = new File(XaverApplication.productIconsDir, "quick.png");
        // Login alone starts the downloads of the static pages and of the product icons.
        Host.waitUntil("downloads", () -> start.exists() && icon.exists()
                && new File(XaverApplication.productIconsDir, "recht.png").exists(), 20);
        assertTrue(file(XaverApplication.staticDir, "start.html").contains("<h1>Willkommen</h1>"));
        // The stored icon is byte for byte the file the server delivers for the product.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/products/quick/icon.png").toPath()),
                Files.readAllBytes(icon.toPath()));

        Host.clickItem(list(main), main.getString(R.string.startpage_label));
        settle();
        // The start page row loads the downloaded file by its file: URL.
        assertEquals("file://" + start.getAbsolutePath(), loaded(main));
        back(main);
        Host.clickItem(list(main), main.getString(R.string.publisher_label));
        // The publisher row opens the publisher's website in another app.
        assertEquals("https://www.publisher.example", nextStarted().getDataString());

        assertTrue(start.delete());
        Host.clickItem(list(main), main.getString(R.string.startpage_label));
        // Once start.html is gone, the row shows a toast instead of loading the page.
        assertEquals(main.getString(R.string.static_file_not_downloaded_yet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kioskShowsTheProductsAndInstallsOneFromItsDetailPage() throws Exception {
        Host.enableKiosk();
        MainActivity main = Host.login();
        File built = new File(XaverApplication.staticDir, "kiosk.html");
        Host.waitUntil("kiosk and its files", () -> built.exists() && new File(XaverApplication.staticDir, "quick.html").exists()
                && new File(XaverApplication.productIconsDir, "quick.png").exists(), 20);
        String page = file(XaverApplication.staticDir, "kiosk.html");
        // Each product gets a div whose class shows its state (available here), a link to its
        // detail page and its icon by a relative path.
        assertTrue(page, page.contains("<div class=\"produkt available\" id=\"produkt_quick\">\n"
                + "<a href=\"xaver://localhost/kioskDetailPage.xav?productid=quick\"><img src=\"../product_icons/quick.png\" alt=\"\"/></a>\n"
                + "<div class=\"titel\">Quick & Easy Kompakt</div>"));
        assertTrue(page.contains("<h2>Ratgeber</h2>") && page.contains("id=\"produkt_recht\""));
        assertFalse(page.contains("Noch keine Produkte geladen"));

        main.openStaticPage("kiosk.html", null);
        settle();
        follow(main, "xaver://localhost/kioskDetailPage.xav?productid=archiv");
        // A product without a downloaded detail page gives a toast instead.
        assertEquals(main.getString(R.string.kiosk_detail_not_yet_available), ShadowToast.getTextOfLatestToast());
        follow(main, "xaver://localhost/kioskDetailPage.xav?productid=quick");
        assertEquals(staticUrl("quick.html"), loaded(main));

        // the update link checks the login: a product the login no longer delivers is not loaded
        follow(main, "xaver://localhost/update?productid=archiv");
        // The update link checks the login first. For a product the login no longer delivers, it
        // shows the expired message and then reloads the kiosk.
        waitForDialog(main.getString(R.string.product_or_login_expired));
        Host.pressDialogButton(main.getString(R.string.got_it));
        assertEquals(staticUrl("kiosk.html"), loaded(main));
        // a delivered one is installed as from its row
        follow(main, "xaver://localhost/kioskDetailPage.xav?productid=quick");
        follow(main, "xaver://localhost/update?productid=quick");
        // The intent is peeked rather than consumed, so it can later be passed to receiveResult as
        // the finished controller.
        Host.waitUntil("update controller", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20);
        Intent controller = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        UpdateManagerService service = Host.startUpdater();
        waitForDialog(main.getString(R.string.yes));
        Host.pressDialogButton(main.getString(R.string.yes));
        // A currentVersion above 0 means the product is installed; the wait then ends only when
        // the service has stopped itself.
        Host.waitUntil("install", () -> ProductStore.getProductById("quick").currentVersion > 0, 30);
        Host.waitUntil("updater to finish", () -> shadowOf(service).isStoppedBySelf(), 30);
        // Delivering the controller's result, even canceled, is what sets off the kiosk rebuild
        // that is checked next.
        shadowOf(main).receiveResult(controller, Activity.RESULT_CANCELED, null);

        // the kiosk is built again and shown, and the shown kiosk page is reloaded
        Host.waitUntil("kiosk reload", () -> pager(main) != null && pager(main).currentPosition == 0
                && shadowOf(webView(main)).getReloadInvocations() > 0, 20);
        assertEquals(staticUrl("kiosk.html"), loaded(main));
        // The rebuilt kiosk marks the product's div as installed.
        assertTrue(file(XaverApplication.staticDir, "kiosk.html").contains("<div class=\"produkt installed\" id=\"produkt_quick\">"));
    }
}
