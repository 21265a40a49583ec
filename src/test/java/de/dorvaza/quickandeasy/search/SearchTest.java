/*
 * Runs the search page end to end in a logged-in MainActivity under Robolectric. A product is
 * installed through the Host helpers, and a query is typed into the first field editor. The test
 * then waits for the search task and checks which fragment is on top and which rows its list
 * holds. Opening a hit loads the page into the web view, whose last loaded data and base URL show
 * the highlighting. The helpers idle the main looper after each step, because fragment changes and
 * task results arrive as posted messages.
 */
package de.dorvaza.quickandeasy.search;

import static de.dorvaza.quickandeasy.Host.top;
import static de.dorvaza.quickandeasy.Host.list;
import static de.dorvaza.quickandeasy.Host.inLexicon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.dorvaza.quickandeasy.Host;
import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.database.DatabaseManager;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Markup the highlighter puts before the first hit on a page; the tests look for it directly
     * in front of the hit word.
     */
    private static final String HIT = "<a name=\"dtXaverPlayer4iPhoneSearchHitLink\"><span class=\"dtXaverPlayer4iPhoneSearchHit\">";

    private static MainActivity installQuick() throws Exception {
        // The lexicon is filled after the install, so waiting for a known word keeps searches from
        // running against an empty index.
        MainActivity main = Host.login();
        Host.install(main, "quick");
        Host.waitUntil("word index", () -> inLexicon("leitfaden"), 20);
        return main;
    }

    private static SearchFragment openSearch(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // Idling runs the pending fragment transaction, so that top returns the new search page.
        shadowOf(Looper.getMainLooper()).idle();
        return (SearchFragment) top(main);
    }

    /** Opens the search page from the menu, enters the text and presses the enter key. */
    private static SearchFragment search(MainActivity main, String text) {
        SearchFragment search = openSearch(main);
        search.fieldEditors.get(0).setText(text);
        search.fieldEditors.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A query that starts no task leaves searchTask null, which counts as done. The looper is
        // then idled again so the task's posted result is shown before the caller reads the list.
        Host.waitUntil("search", () -> search.searchTask == null || search.searchTask.getStatus() == AsyncTask.Status.FINISHED, 20);
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    private static String page(MainActivity main) {
        Host.waitUntil("page", () -> main.findViewById(R.id.xaverWebView) != null, 20);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((android.webkit.WebView) main.findViewById(R.id.xaverWebView)).getLastLoadDataWithBaseURL();
        // The base URL ends in the hit anchor's name, so the loaded page opens at the first marked
        // hit.
        assertTrue(loaded.baseUrl.endsWith("#dtXaverPlayer4iPhoneSearchHitLink"));
        return loaded.data;
    }

    private static String message(SearchFragment search) {
        TextView message = search.getView().findViewById(R.id.search_message);
        // Returns null while the message view is hidden, so a test can tell a shown message from
        // none.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    @Test
    public void wordOnAnInstalledPageFindsItAndOpensItHighlighted() throws Exception {
        MainActivity main = installQuick();
        MultiAutoCompleteTextViewCustom editor = (MultiAutoCompleteTextViewCustom) openSearch(main).fieldEditors.get(0);
        // The text is inserted at the cursor, as typing would do, so the suggestion adapter
        // filters on "leit" and offers exactly one word.
        editor.getText().insert(editor.getSelectionEnd(), "leit");
        Host.waitUntil("suggestion", () -> editor.getAdapter().getCount() == 1, 10);
        // the host's window has no focus, which the drop-down waits for
        editor.showDropDown();
        // Choosing the suggestion replaces the typed word and starts the search by itself, without
        // the enter key. A result from one product goes straight to the hits list rather than the
        // groups.
        Host.clickItem(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), "leitfaden");
        assertEquals("leitfaden", editor.getText().toString());
        Host.waitUntil("hits", () -> top(main) instanceof SearchHitsFragment, 20);
        assertEquals(List.of("Einleitung"), Host.rows(list(main)));

        Host.clickItem(list(main), "Einleitung");
        String page = page(main);
        // The hit keeps its case inside the marked span, and the root gains a lang attribute next
        // to xml:lang.
        assertTrue(page.contains("Dieser " + HIT + "Leitfaden</span></a> erklärt"));
        assertTrue(page.contains("<html xml:lang=\"de\" lang=\"de\""));

        // A query without hits stays on the search page and shows the not-found message instead of
        // opening a list.
        SearchFragment search = search(main, "xyzzy");
        assertTrue(top(main) == search);
        assertEquals(main.getString(R.string.search_found_nothing), message(search));
    }

    @Test
    public void searchAppliesItsOperatorsAndListsHitsByProduct() throws Exception {
        MainActivity main = installQuick();
        // The feeds' words reach the lexicon separately from the product's words, so the test also
        // waits for one of them.
        Host.waitUntil("feed words", () -> inLexicon("implantatabrechnung"), 20);

        // every word must stand on the page (AND), and a leading asterisk looks inside words
        search(main, "goz leitfaden");
        assertEquals(List.of("Einleitung"), Host.rows(list(main)));
        search(main, "*faden");
        assertEquals(List.of("Einleitung"), Host.rows(list(main)));
        // a number is looked up as a whole word, and its product hits end the search
        search(main, "2");
        assertEquals(List.of("Abrechnung"), Host.rows(list(main)));

        search(main, "goz");
        // Hits from both the product and the news feed are grouped under headers, and each entry
        // shows its hit count after a bar.
        assertTrue(top(main) instanceof SearchGroupsFragment);
        assertEquals(List.of("Werke", "Quick & Easy Kompakt | 3", "Nachrichten", "Neuigkeiten | 1"), Host.rows(list(main)));
        Host.clickItem(list(main), "Quick & Easy Kompakt");
        assertEquals(List.of("Abrechnung", "Einleitung", "Erste Schritte"), Host.rows(list(main)));
        // Going back returns to the group list, which still holds the news entry.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Host.clickItem(list(main), "Neuigkeiten");
        Host.clickItem(list(main), "Punktwert unverändert");
        assertTrue(page(main).contains("Der Punktwert der " + HIT + "GOZ</span></a> bleibt"));

        // the other fields' suggestions: words of the installed products and the feeds
        Cursor words = new TermSuggestAdapter(main, XaverApplication.getConfiguration().searchConfig.searchFields.get(0)).runQueryOnBackgroundThread("impl");
        // The first field's suggestion adapter is queried directly on the test thread. The words
        // in the cursor's first column go into a sorted set, so their order does not matter.
        Set<String> suggested = new TreeSet<String>();
        while (words.moveToNext()) {
            suggested.add(words.getString(0));
        }
        words.close();
        assertEquals(Set.of("implantatabrechnung", "implantologie"), suggested);
    }

    @Test
    public void pageWithoutTitleIsListedWithTheOtherHits() throws Exception {
        // The title is cleared in the installed product's pages table, so no new install is
        // needed.
        MainActivity main = installQuick();
        // a page that came without a title
        DatabaseManager.getInstance().getProductDatabase().execSQL("UPDATE pquick_pages SET pagetitle = NULL WHERE pagename = 'schritte'");
        search(main, "kapitel");
        assertTrue(top(main) instanceof SearchHitsFragment);
        // The page without a title is listed as an empty row in its place among the others, not
        // dropped.
        assertEquals(List.of("Einleitung", "", "Spezialwissen"), Host.rows(list(main)));
    }

    @Test
    public void searchFieldKeepsItsTermAndTimesOut() throws Exception {
        // Only a login is needed here, since no hits are expected.
        MainActivity main = Host.login();
        search(main, "xyzzy");
        SearchFragment again = openSearch(main);
        // Opening the search page again restores the term entered before.
        assertEquals("xyzzy", again.fieldEditors.get(0).getText().toString());
        again.getView().findViewById(R.id.clear_button).performClick();
        // Clearing stores an empty string rather than removing the key, and drops the
        // highlighter's query, so later pages are shown unmarked.
        assertEquals("", XaverApplication.preferences.getString("searchfield.0.enteredSearchTerm", null));
        assertNull(XaverApplication.getPageHighLighter().query);
        again.fieldEditors.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Pressing enter on the emptied field starts no task.
        assertNull(again.searchTask);

        boolean[] fired = {false};
        // The task sleeps for five seconds, longer than the watcher's limit of 1 given below, so
        // the watcher has to fire before the task ends.
        AsyncTask<Void, Void, Void> slow = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The watcher gets the running task and its limit. The overridden onTimeout only records
        // the call, replacing the search page's own reaction.
        new SearchFragment.TimeoutWatcher(slow, 1) {
            @Override
            public void onTimeout(AsyncTask<?, ?, ?> task) {
                fired[0] = true;
            }
        }.execute();
        Host.waitUntil("time-out", () -> fired[0], 10);
        // The task is assigned before it runs, so the wait below reads the same task. Setting
        // timedOut beforehand makes it finish with the time-out message checked at the end.
        again.searchTask = again.new SearchTask();
        again.searchTask.timedOut = true;
        again.searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Host.waitUntil("search", () -> again.searchTask.getStatus() == AsyncTask.Status.FINISHED, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.search_timed_out), message(again));
    }
}
