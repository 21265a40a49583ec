/*
 * Exercises the news feed product. It is listed among the favourites with its unread count and
 * opens into a pager of all, read and unread tabs. Its items open as articles, and the feed can be
 * deleted and restored. The download tests parse RSS into the feed table and the word lexicon.
 * serveFeed starts a local HttpServer and points the feed's URL at it, and the feed field chooses
 * each answer. download waits for the word index, syncs, and waits for loadTask to clear, so every
 * check sees a finished download.
 */
package de.dorvaza.quickandeasy.feed;

import static de.dorvaza.quickandeasy.Host.top;
import static de.dorvaza.quickandeasy.Host.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.dorvaza.quickandeasy.Host;
import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.SettingsFragment;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.content.ContentViewFragment;
import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.FeedTable;
import de.dorvaza.quickandeasy.database.WordLexicon;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private HttpServer server;

    /** The feed the test's own server answers with; null answers 404. */
    private String feed;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Logs in and waits for the feed download that the main screen starts. */
    private static MainActivity login() throws Exception {
        MainActivity main = Host.login();
        // The main screen clears loadTask when its feed download ends, so null means the first
        // download has finished.
        Host.waitUntil("feed download", () -> main.loadTask == null, 30);
        return main;
    }

    /** The date header of an item the stand-in dated the given days before now. */
    private static String header(int days) {
        // The long literal matters: 150 days × 86 400 000 ms is about 1.3 × 10^10, beyond int
        // range.
        return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    /** The list of the feed pager's tab (0 all, 1 read, 2 unread), as the pager shows it. */
    private static ListView tab(FeedPagerFragment feed, int position) {
        // Switches without smooth scrolling and idles so the pager lays out. Neighbouring tabs'
        // lists are children too, so the shown list is the one whose left edge equals the pager's
        // scroll offset.
        feed.pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < feed.pager.getChildCount(); i++) {
            View child = feed.pager.getChildAt(i);
            if (child instanceof ListView && child.getLeft() == feed.pager.getScrollX()) {
                return (ListView) child;
            }
        }
        throw new AssertionError("no list for tab " + position);
    }

    private static ListView listIn(View view) {
        // Searches depth first and returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void feedShowsItsItemsAndAnItemOpensAsArticleAndIsThenRead() throws Exception {
        MainActivity main = login();
        Host.clickItem(list(main), "Favoriten");
        // The row joins title, subtitle and unread count with " | "; all four items are unread
        // before any is opened.
        assertEquals("Neuigkeiten | Meldungen aus der Redaktion | 4", Host.rows(list(main)).get(1));
        Host.clickItem(list(main), "Neuigkeiten");
        FeedPagerFragment feed = (FeedPagerFragment) top(main);
        // Rows alternate a date header and a title, newest first.
        assertEquals(List.of(header(1), "Neue Ausgabe erschienen", header(20), "Punktwert unverändert",
                header(60), "Seminar im Herbst", header(150), "App-Update"), Host.rows(tab(feed, 0)));
        // the feed's stylesheet is stored for the articles
        assertTrue(new String(Files.readAllBytes(new File(XaverApplication.cssDir, "product_news.css").toPath()),
                StandardCharsets.UTF_8).contains("#e65100"));

        Host.clickItem(tab(feed, 0), "Punktwert unverändert");
        ContentViewFragment content = (ContentViewFragment) top(main);
        String page = shadowOf((android.webkit.WebView) content.getView().findViewById(R.id.xaverWebView))
                .getLastLoadDataWithBaseURL().data;
        // The article links the stylesheet by a relative css/ path, so the page loads it from the
        // stored file.
        assertTrue(page, page.contains("href=\"css/product_news.css\""));
        assertTrue(page, page.contains("<h1>Punktwert unverändert</h1>"));
        assertTrue(page, page.contains("<div class=\"content\"><p>Der Punktwert der GOZ bleibt auch im kommenden Jahr unverändert.</p>"));
        assertTrue(page, page.contains("<a href=\"https://www.publisher.example/news/punktwert\">"));

        shadowOf(main).clickMenuItem(R.id.action_share);
        // The share action starts a chooser; the ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a blank line, then the item's link.
        assertEquals("Punktwert unverändert\n\nhttps://www.publisher.example/news/punktwert", send.getStringExtra(Intent.EXTRA_TEXT));

        // back in the feed, the item has moved from the unread to the read tab
        main.onBackPressed();
        assertEquals(List.of(header(20), "Punktwert unverändert"), Host.rows(tab(feed, 1)));
        assertEquals(List.of(header(1), "Neue Ausgabe erschienen", header(60), "Seminar im Herbst", header(150), "App-Update"),
                Host.rows(tab(feed, 2)));
        main.onBackPressed();
        // Opening one item lowers the favourites count from 4 to 3.
        assertEquals("Neuigkeiten | Meldungen aus der Redaktion | 3", Host.rows(list(main)).get(1));
    }

    @Test
    public void feedIsDeletedFromItsRowAndRestoredInTheSettings() throws Exception {
        MainActivity main = login();
        Host.clickItem(list(main), "Favoriten");
        ListView favourites = list(main);
        // Long-pressing the feed row opens its context menu as a dialog.
        favourites.showContextMenuForChild(favourites.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(menu.getWindow().getDecorView()).contains("„Neuigkeiten“ löschen"));
        Host.clickItem(listIn(menu.getWindow().getDecorView()), main.getString(R.string.delete));
        // Deleting records news among the deleted product ids and drops its pnews_feed table.
        Host.waitUntil("delete", () -> XaverApplication.getDeletedProductIds().contains("news")
                && !DatabaseManager.Database.hasTable(DatabaseManager.getInstance().getFeedDatabase(), "pnews_feed"), 20);
        Host.waitUntil("list without the feed", () -> !Host.rows(list(main)).contains("Favoriten")
                && !Host.rows(list(main)).contains("Neuigkeiten | Meldungen aus der Redaktion | 4"), 20);

        Host.clickItem(main.findViewById(R.id.left_drawer), main.getString(R.string.navigation_settings));
        SettingsFragment settings = (SettingsFragment) top(main);
        // Tapping the feed in the deleted list takes it out of the deleted ids. The wait checks
        // that the download runs again and brings back all four unread items.
        Host.rowView(settings.getView().findViewById(R.id.deletedProductList), "Neuigkeiten").performClick();
        assertFalse(XaverApplication.getDeletedProductIds().contains("news"));
        Host.waitUntil("restored feed", () -> main.loadTask == null && FeedTable.countUnread("news") == 4, 30);
    }

    /** Points the feed product at the test's own server, which answers with the field feed. */
    private void serveFeed() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the feed URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = feed == null ? new byte[0] : feed.getBytes(StandardCharsets.UTF_8);
            // With no feed, the server answers 404 with length -1, which means no body follows;
            // otherwise it answers 200 with the body's byte length.
            exchange.sendResponseHeaders(feed == null ? 404 : 200, feed == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        DatabaseManager.getInstance().getAccountDatabase().execSQL("UPDATE products SET feedurl = ? WHERE id = 'news'",
                new Object[] {"http://localhost:" + server.getAddress().getPort() + "/feed.xml"});
    }

    private static String rss(String... items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>T</title>"
                + String.join("", items) + "</channel></rss>";
    }

    private static String item(String guid, String title, String pubDate, String description) {
        return "<item><title>" + title + "</title><guid>" + guid + "</guid><pubDate>" + pubDate + "</pubDate><description>"
                + description + "</description></item>";
    }

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        // Locale.US keeps the day and month names English whatever the default locale is, as RSS
        // dates use them.
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(day.getTime());
    }

    /** Guid and title of the test's items (guids "t..."), newest first, as the feed table holds them. */
    private static List<String> items() {
        Cursor c = FeedTable.queryFeed("news", new String[] {"guid", "title"});
        List<String> items = new ArrayList<String>();
        while (c.moveToNext()) {
            // Items from the login's download are skipped, so the test's own items can be compared
            // as a list.
            if (c.getString(0).startsWith("t")) {
                items.add(c.getString(0) + " " + c.getString(1));
            }
        }
        c.close();
        return items;
    }

    private static void download(MainActivity main) {
        // The lexicon build of the previous download must have ended before the next sync starts.
        Host.waitUntil("word index", () -> !WordLexicon.building, 20);
        main.syncProducts(true);
        Host.waitUntil("feed download", () -> main.loadTask == null, 30);
    }

    @Test
    public void downloadParsesDatesStopsAtTheFirstKnownItemCleansUpAndSurvivesAFailure() throws Exception {
        MainActivity main = login();
        serveFeed();
        feed = rss(item("t1", "Gestern", daysAgo(1), "eins"), item("t2", "Vor zwei Jahren", daysAgo(730), "zwei"),
                item("t3", "Ohne Datum", "gestern", "drei"));
        // t2 is 730 days old and t3's date "gestern" cannot be parsed.
        download(main);
        // the older than a year and the one without a readable date (stored as 0) are cleaned up
        assertEquals(List.of("t1 Gestern"), items());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // The stored date is local midnight of the item's day, in seconds. MILLISECOND is left as
        // it was, but dividing by 1000 drops it.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Cursor c = FeedTable.queryByGuid("news", new String[] {"date"}, "t1");
        c.moveToFirst();
        assertEquals(day.getTimeInMillis() / 1000, c.getLong(0));
        c.close();

        // newest first: reading stops at the first item already stored
        feed = rss(item("t4", "Heute", daysAgo(0), "vier"), item("t1", "Gestern geändert", daysAgo(1), "eins"),
                item("t5", "Nach dem bekannten", daysAgo(2), "fünf"));
        download(main);
        assertEquals(List.of("t4 Heute", "t1 Gestern"), items());

        // With no feed the server answers 404; the download fails and leaves the stored items as
        // they were.
        feed = null;
        download(main);
        assertEquals(List.of("t4 Heute", "t1 Gestern"), items());
    }

    @Test
    public void contentIsUnescapedCleanedAndItsWordsIndexed() throws Exception {
        MainActivity main = login();
        serveFeed();
        // escaped twice: the parser undoes one level, the feed update the second
        feed = rss(item("t1", "Hinweis", daysAgo(1), "&amp;lt;p&amp;gt;Zweifach &amp;lt;b&amp;gt;maskiert&amp;lt;/b&amp;gt;&amp;lt;/p&amp;gt;"
                + "&lt;p&gt;Absatzende&lt;/p&gt;&lt;p&gt;Absatzanfang&lt;br&gt;offen&lt;/p&gt;"));
        download(main);
        Cursor c = FeedTable.queryByGuid("news", new String[] {"content"}, "t1");
        c.moveToFirst();
        // Each paragraph ends up on its own line, and the open br is closed as <br
        // clear="none"></br>.
        assertEquals("<p>Zweifach <b>maskiert</b></p>\n<p>Absatzende</p>\n<p>Absatzanfang<br clear=\"none\"></br>offen</p>",
                c.getString(0).trim());
        c.close();
        // the plain text separates the words at element borders
        Host.waitUntil("word index", () -> lexicon().containsAll(List.of("hinweis", "zweifach", "maskiert", "absatzende",
                "absatzanfang", "offen")), 20);
        // The words on either side of a paragraph border stay separate in the index.
        assertFalse(lexicon().toString(), lexicon().contains("absatzendeabsatzanfang"));
    }

    @Test
    public void itemWithoutDescriptionIsStoredWithAnEmptyContent() throws Exception {
        MainActivity main = login();
        serveFeed();
        feed = rss(item("t1", "Mit Text", daysAgo(1), "eins"),
                "<item><title>Nur Titel</title><guid>t2</guid><pubDate>" + daysAgo(2) + "</pubDate></item>");
        download(main);
        assertEquals(List.of("t1 Mit Text", "t2 Nur Titel"), items());
        Cursor c = FeedTable.queryByGuid("news", new String[] {"content"}, "t2");
        c.moveToFirst();
        // The missing description is stored as empty content, and the item keeps its place in date
        // order.
        assertEquals("", c.getString(0).trim());
        c.close();
    }

    private static List<String> lexicon() {
        // Column 0 of the lexicon cursor holds the indexed word.
        Cursor words = FeedTable.queryLexikonWords();
        List<String> lexicon = new ArrayList<String>();
        while (words.moveToNext()) {
            lexicon.add(words.getString(0));
        }
        words.close();
        return lexicon;
    }
}
