/*
 * Robolectric tests of the reading history. Opening a page and swiping to the next one records
 * both, and the history screen lists them newest first and opens a page from a row. Clearing asks
 * first, and Cancel keeps the rows. In a scrolled list, the tapped row is the one coloured as
 * selected. Reading the latest page again right away updates its time instead of adding a row,
 * while a later visit to an earlier page adds a new one. history() formats the stored rows the way
 * the list is expected to, so screen and table can be compared.
 */
package de.dorvaza.quickandeasy;

import static de.dorvaza.quickandeasy.Host.list;
import static de.dorvaza.quickandeasy.Reader.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import de.dorvaza.quickandeasy.content.ContentViewFragment;
import de.dorvaza.quickandeasy.database.HistoryTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** The history rows, newest first, as the list shows them: title | date. */
    private static List<String> history(Context context) {
        // A full date with a short time; the shown rows must use the same format for the
        // comparison to match.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
        List<String> rows = new ArrayList<String>();
        Cursor c = HistoryTable.queryAll(context, HistoryTable.COLUMNS);
        while (c.moveToNext()) {
            // Columns 3 and 4 of HistoryTable.COLUMNS are read as the title and the visit time in
            // milliseconds.
            rows.add(c.getString(3) + " | " + format.format(new Date(c.getLong(4))));
        }
        c.close();
        return rows;
    }

    @Test
    public void readPagesShowInTheHistoryWhichOpensThemAndIsClearedAfterAsking() throws Exception {
        MainActivity main = Reader.openPage("paragraphen");
        // swiping to the next page of the book records it too
        ((ContentViewFragment) Host.top(main)).viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        Reader.drawer(main, R.string.navigation_history);
        // newest first, each with the time it was read
        List<String> rows = Host.rows(list(main));
        // Equality with the stored rows shows that the list displays both title and date and keeps
        // the table's newest-first order.
        assertEquals(history(main), rows);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Begründung | ") && rows.get(1).startsWith("Paragraphen | "));
        Host.clickItem(list(main), "Paragraphen");
        assertEquals("paragraphen", Reader.page(main));

        Reader.drawer(main, R.string.navigation_history);
        menu(main, R.id.action_delete_history);
        Host.pressDialogButton(main.getString(R.string.cancel));
        // Opening Paragraphen from the history recorded a third visit after Begründung, so Cancel
        // leaves three rows: 2 + 1.
        assertEquals(3, list(main).getAdapter().getCount());
        menu(main, R.id.action_delete_history);
        Host.pressDialogButton(main.getString(R.string.delete));
        assertNull(list(main).getAdapter());
    }

    @Test
    public void theTappedRowOfAScrolledHistoryIsTheOneMarked() throws Exception {
        MainActivity main = Reader.openPage("paragraphen");
        for (int i = 1; i <= 12; i++) {
            // The 2 ms pauses give each visit its own timestamp, so the newest-first order is
            // fixed.
            Thread.sleep(2);
            // Alternating pages means no visit repeats the one before, so all twelve become rows;
            // Seite 12 is newest at position 0.
            HistoryTable.recordVisit(main, "recht", i % 2 == 0 ? "paragraphen" : "begruendung", "Seite " + i);
        }
        Reader.drawer(main, R.string.navigation_history);
        ListView list = list(main);
        list.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        // newest first: "Seite 3" is at position 9
        Host.clickItem(list, "Seite 3");
        // List children are counted from the first visible row; for example, with first at 4,
        // position 9 is child 5.
        TextView tapped = list.getChildAt(9 - first).findViewById(R.id.main_text);
        assertEquals("Seite 3", tapped.getText().toString());
        // The tapped row's text takes the article_selected colour, proving the marking follows the
        // tap and not the child index.
        assertEquals(main.getColor(R.color.article_selected), tapped.getCurrentTextColor());
    }

    @Test
    public void aPageReadAgainRightAwayKeepsOneRowWithTheNewTimeAndLaterGetsANewOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HistoryTable.recordVisit(app, "recht", "paragraphen", "Paragraphen");
        Thread.sleep(2);
        HistoryTable.recordVisit(app, "recht", "begruendung", "Begründung");
        Thread.sleep(2);
        // Taken before the repeated visit, so a latest time at or after it shows the row's time
        // was refreshed.
        long again = System.currentTimeMillis();
        HistoryTable.recordVisit(app, "recht", "begruendung", "Begründung");
        Cursor latest = HistoryTable.queryLatest(app, HistoryTable.COLUMNS);
        latest.moveToFirst();
        assertTrue(latest.getLong(4) >= again);
        latest.close();
        Thread.sleep(2);
        HistoryTable.recordVisit(app, "recht", "paragraphen", "Paragraphen");

        List<String> titles = new ArrayList<String>();
        for (String row : history(app)) {
            titles.add(row.split(" \\| ")[0]);
        }
        // Three titles, not four: the repeated Begründung merged into one row, while Paragraphen,
        // read after another page, got a row of its own.
        assertEquals(List.of("Paragraphen", "Begründung", "Paragraphen"), titles);
    }
}
