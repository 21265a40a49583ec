/*
 * Robolectric tests of bookmarks, which are stored as notes. The tests cover saving a bookmark
 * from a page's menu dialog, listing it in the bookmarks screen and opening the page from it, and
 * the navigation stack after Home. They also cover one note per page with update and delete in the
 * page dialog, and edit and delete from the list's context menu. notes() reads the table directly
 * so what was stored can be checked apart from what is shown.
 */
package de.dorvaza.quickandeasy;

import static de.dorvaza.quickandeasy.Host.list;
import static de.dorvaza.quickandeasy.Reader.menu;
import static de.dorvaza.quickandeasy.Reader.menuTitle;
import static de.dorvaza.quickandeasy.Host.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import de.dorvaza.quickandeasy.content.ContentViewFragment;
import de.dorvaza.quickandeasy.database.NotesTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /** The stored notes as "pagename: note". */
    private static List<String> notes(MainActivity main) {
        List<String> notes = new ArrayList<String>();
        // Columns 2 and 4 of NotesTable.COLUMNS are read as page name and note; an empty note
        // gives "pagename: " with a trailing space.
        Cursor c = NotesTable.queryAll(main, NotesTable.COLUMNS);
        while (c.moveToNext()) {
            notes.add(c.getString(2) + ": " + c.getString(4));
        }
        // Closed after reading, so each call leaves no cursor open.
        c.close();
        return notes;
    }

    @Test
    public void noteSavedOnAPageShowsInTheBookmarksAndOpensThatPage() throws Exception {
        MainActivity main = Reader.openPage("paragraphen");
        // The menu title switches between add and edit depending on whether the page has a note;
        // this pins the state before the first save.
        assertEquals(main.getString(R.string.add_bookmark), menuTitle(main, R.id.action_bookmark));
        menu(main, R.id.action_bookmark);
        Reader.typeNote("Fristen prüfen");
        Host.pressDialogButton(main.getString(R.string.bookmark_button_save));
        assertEquals(main.getString(R.string.edit_bookmark), menuTitle(main, R.id.action_bookmark));

        Reader.drawer(main, R.string.bookmarks);
        // A bookmark row shows the page title and the note text, joined by Host.rows with " | ".
        assertEquals(List.of("Paragraphen | Fristen prüfen"), Host.rows(list(main)));
        Host.clickItem(list(main), "Fristen prüfen");
        assertTrue(top(main) instanceof ContentViewFragment);
        assertEquals("paragraphen", Reader.page(main));
        assertEquals(main.getString(R.string.edit_bookmark), menuTitle(main, R.id.action_bookmark));
    }

    @Test
    public void homeInTheActionBarFromAPageOpenedFromTheBookmarksLeavesOnlyTheHomeLevel() throws Exception {
        MainActivity main = Reader.openPage("paragraphen");
        menu(main, R.id.action_bookmark);
        Host.pressDialogButton(main.getString(R.string.bookmark_button_save));
        Reader.drawer(main, R.string.bookmarks);
        Host.clickItem(list(main), "Paragraphen");
        menu(main, R.id.action_home);
        // After Home, both the fragment list and the back stack hold a single entry, so the
        // bookmarks and page levels were dropped.
        assertEquals(1, main.navigator.fragments.size());
        assertEquals(1, main.navigator.backStack.size());
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals(main.getString(R.string.navigation_home),
                ((DrawerItem) drawer.getItemAtPosition(drawer.getCheckedItemPosition())).title);
    }

    @Test
    public void pageDialogKeepsOneNoteAPageAndDeletesIt() throws Exception {
        MainActivity main = Reader.openPage("paragraphen");
        // an empty note still bookmarks the page
        menu(main, R.id.action_bookmark);
        Host.pressDialogButton(main.getString(R.string.bookmark_button_save));
        // The empty note is stored as an empty string rather than skipped.
        assertEquals(List.of("paragraphen: "), notes(main));

        // the second save updates that note instead of adding one
        menu(main, R.id.action_bookmark);
        Reader.typeNote("Fristen prüfen");
        Host.pressDialogButton(main.getString(R.string.bookmark_button_save));
        // The whole list is compared, so a second added row would fail here as well.
        assertEquals(List.of("paragraphen: Fristen prüfen"), notes(main));

        menu(main, R.id.action_bookmark);
        Host.pressDialogButton(main.getString(R.string.delete));
        assertEquals(List.of(), notes(main));
        // Deleting the page's only note also turns the menu title back to add.
        assertEquals(main.getString(R.string.add_bookmark), menuTitle(main, R.id.action_bookmark));
    }

    @Test
    public void bookmarkListEditsAndDeletesFromTheContextMenu() throws Exception {
        MainActivity main = Reader.openPage("paragraphen");
        menu(main, R.id.action_bookmark);
        Reader.typeNote("Fristen prüfen");
        Host.pressDialogButton(main.getString(R.string.bookmark_button_save));
        Reader.drawer(main, R.string.bookmarks);

        // A long press on the first row opens the context menu, from which Reader.pick chooses an
        // entry by its title.
        Reader.firstRow(list(main)).performLongClick();
        Reader.pick(main.getString(R.string.edit_bookmark));
        Reader.typeNote("Fristen gelten ab Zustellung");
        Host.pressDialogButton(main.getString(R.string.bookmark_button_save));
        assertEquals(List.of("Paragraphen | Fristen gelten ab Zustellung"), Host.rows(list(main)));

        Reader.firstRow(list(main)).performLongClick();
        Reader.pick(main.getString(R.string.delete_bookmark));
        // With no bookmarks left, the list has no adapter, and the screen's empty view shows the
        // no-bookmarks text instead.
        assertNull(list(main).getAdapter());
        assertEquals(main.getString(R.string.no_bookmarks_available),
                ((TextView) top(main).getView().findViewById(android.R.id.empty)).getText().toString());
    }
}
