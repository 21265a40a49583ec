/*
 * Checks the settings screen and the full reset. Each test reaches settings through the drawer
 * from a logged-in main screen. The reset test installs ProcessEnd before confirming the dialog,
 * so the app's System.exit call is recorded instead of stopping the test JVM. Then it runs
 * onCreate again to start as a fresh process. The finally block removes the manager again, so
 * later tests are not affected.
 */
package de.dorvaza.quickandeasy;

import static de.dorvaza.quickandeasy.Host.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import de.dorvaza.quickandeasy.content.ContentPagerAdapter;
import de.dorvaza.quickandeasy.content.ContentViewFragment;
import de.dorvaza.quickandeasy.database.HistoryTable;
import de.dorvaza.quickandeasy.database.ProductStore;

import java.security.Permission;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Stands in for the end of the process: System.exit records its status and ends the task that
     * called it, as the end of the process would, while the test JVM goes on.
     */
    private static final class ProcessEnd extends SecurityManager {
        /**
         * Written on the thread that calls exit and read by the test thread while it waits, hence
         * volatile.
         */
        volatile Integer status;

        /**
         * Allowing every other permission check keeps the installed manager from blocking the rest
         * of the test.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // The exception unwinds the caller of System.exit, so the code after that call does
            // not run.
            throw new SecurityException("process ended");
        }
    }

    /**
     * Closes the cursor after counting, so every call releases its query.
     */
    private static int historyCount(Context context) {
        Cursor c = HistoryTable.queryAll(context, HistoryTable.COLUMNS);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void settingsShowTheVersionAndStoreLoginDataClearHistoryAndSetTheTextSizeOfPages() throws Exception {
        // Opening the page adds one history entry, which gives the clear-history step something to
        // delete.
        MainActivity main = Reader.openPage("paragraphen");
        Reader.drawer(main, R.string.navigation_settings);
        View settings = top(main).getView();
        assertTrue(Host.texts(settings).containsAll(List.of(main.getString(R.string.version), "1.0")));

        CheckBox saveLogin = settings.findViewById(R.id.save_login_data);
        assertTrue(saveLogin.isChecked());
        // The click unchecks the box. Reading with true as the default makes the check fail if
        // nothing was written.
        saveLogin.performClick();
        assertFalse(XaverApplication.preferences.getBoolean("pref_save_logindata", true));

        assertEquals(1, historyCount(main));
        settings.findViewById(R.id.clear_history).performClick();
        // History is only cleared after the confirm dialog is accepted.
        Host.pressDialogButton(main.getString(R.string.delete));
        assertEquals(0, historyCount(main));

        assertEquals(main.getString(R.string.fontsize_normal), Host.texts(settings.findViewById(R.id.current_text_size)).get(0));
        settings.findViewById(R.id.textsize_selector_layout).performClick();
        Reader.pick(main.getString(R.string.fontsize_large));
        assertEquals(main.getString(R.string.fontsize_large), Host.texts(settings.findViewById(R.id.current_text_size)).get(0));
        // The large text size is stored as 130.
        assertEquals(130, XaverApplication.preferences.getInt("pref_font_size", 0));

        // a page applies the stored size once it has loaded
        main.openProductPage("recht", "begruendung", "");
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = ((ContentPagerAdapter) ((ContentViewFragment) top(main)).getPagerAdapter()).getCurrentWebView();
        // The host WebView never finishes loading on its own, so the finish callback is called by
        // hand to start the zoom.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///begruendung");
        assertEquals("javascript:Zoom(130)", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aDeletedProductIsListedAndRestoredByATap() throws Exception {
        MainActivity main = Host.login();
        Host.install(main, "recht");
        // The null second argument means nothing is passed in for that part of the delete.
        main.deleteProduct("recht", null);
        // The test waits for the product to be listed as deleted and for the progress dialog to
        // close, because the deletion runs in the background.
        Host.waitUntil("deletion", () -> XaverApplication.getDeletedProductIds().contains("recht")
                && main.getFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null, 20);
        Reader.drawer(main, R.string.navigation_settings);
        View restore = top(main).getView().findViewById(R.id.deleted_product_list_container);
        assertEquals(View.VISIBLE, restore.getVisibility());
        ListView deleted = top(main).getView().findViewById(R.id.deletedProductList);
        assertEquals(List.of("Gebührenrecht kurz"), Host.rows(deleted));
        // One tap restores the product and empties the list, which hides the section.
        Host.rowView(deleted, "Gebührenrecht kurz").performClick();
        assertEquals(View.GONE, restore.getVisibility());
        assertEquals(List.of(), XaverApplication.getDeletedProductIds());
        Reader.drawer(main, R.string.navigation_home);
        // The restored product shows up on the home list again.
        Host.rowView(Host.list(main), "Gebührenrecht kurz");
    }

    @Test
    public void resetClearsAllDataAndTheAppStartsAsForTheFirstTime() throws Exception {
        MainActivity main = Reader.openPage("paragraphen");
        assertEquals(1, historyCount(main));
        Reader.drawer(main, R.string.navigation_settings);
        top(main).getView().findViewById(R.id.reset_application).performClick();
        // The manager is installed only after the reset button is clicked, so only the confirmed
        // reset's exit is caught.
        ProcessEnd end = new ProcessEnd();
        System.setSecurityManager(end);
        try {
            Host.pressDialogButton(main.getString(R.string.reset));
            assertTrue(main.isFinishing());
            Host.startNext(LoginSplashActivity.class);
            // The exit comes from a task started by the reset, not from the dialog click itself.
            Host.waitUntil("the end of the process", () -> end.status != null, 20);
        } finally {
            System.setSecurityManager(null);
        }
        // The reset ends with exit status 0.
        assertEquals(0, (int) end.status);
        assertEquals(List.of(), List.of(XaverApplication.baseDir.list()));
        assertEquals(List.of(), List.of(main.databaseList()));
        assertTrue(XaverApplication.preferences.getAll().isEmpty());
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The reset schedules an alarm whose intent starts the splash screen again after the
        // process ends.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LoginSplashActivity.class.getName(), relaunch.getComponent().getClassName());

        // the relaunch starts a new process
        RuntimeEnvironment.getApplication().onCreate();
        // After the wipe, the start counts as a version change, like a first install.
        assertTrue(XaverApplication.isAppVersionChanged());
        LoginSplashActivity splash = Host.startSplash();
        assertEquals(View.GONE, splash.findViewById(R.id.login_skip_button).getVisibility());
        assertNull(ProductStore.getProductById("recht"));
        assertEquals(0, historyCount(splash));
    }
}
