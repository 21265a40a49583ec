/*
 * Helpers for the page, menu and dialog steps used by the bookmark, history and settings tests.
 * They work on one MainActivity set up by openPage or Host.login. The main looper is idled before
 * reading menus or dialogs, because the app builds them in posted work.
 */
package de.dorvaza.quickandeasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.dorvaza.quickandeasy.content.ContentViewFragment;

import org.robolectric.shadows.ShadowDialog;

/** Steps on the main screen that the tests of bookmarks, history and settings share. */
final class Reader {

    /**
     * Only static helpers, so no instance is made.
     */
    private Reader() {
    }

    /** The laid out view of the first row of the list, for a tap or a long press. */
    static View firstRow(ListView list) {
        // Rows exist only once the list has been laid out, so this waits for the first child
        // instead of reading the adapter.
        Host.waitUntil("list rows", () -> list.getChildCount() > 0, 5);
        return list.getChildAt(0);
    }

    /** The page name shown by the page screen on top. */
    static String page(MainActivity main) {
        // Throws a ClassCastException if the screen on top is not a page view.
        return ((ContentViewFragment) Host.top(main)).getCurrentContent().info.fileName;
    }

    /** Logs in, installs the product recht and opens its page. */
    static MainActivity openPage(String pageName) throws Exception {
        MainActivity main = Host.login();
        Host.install(main, "recht");
        // The empty third argument opens the page with nothing more given.
        main.openProductPage("recht", pageName, "");
        // Runs the posted work so the page screen is on top when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Picks the item of the options menu as the app built it. */
    static void menu(MainActivity main, int id) {
        // Idling first lets the app rebuild the options menu. Idling after runs whatever the
        // picked action posts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title of the options menu item as the app built it last. */
    static String menuTitle(MainActivity main, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // findItem gives null for an id the menu lacks, which ends in a NullPointerException here.
        return shadowOf(main).getOptionsMenu().findItem(id).getTitle().toString();
    }

    /** Taps the drawer entry with the caption. */
    static void drawer(MainActivity main, int caption) {
        Host.clickItem(main.findViewById(R.id.left_drawer), main.getString(caption));
    }

    /** Picks the entry of the showing context menu. */
    static void pick(String title) {
        // Works only while the newest dialog is an AlertDialog with a list, such as a context
        // menu.
        Host.clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), title);
    }

    /** Types the note into the showing bookmark dialog. */
    static void typeNote(String text) {
        // Lets the dialog show and inflate its layout before the field is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.bookmark)).setText(text);
    }
}
