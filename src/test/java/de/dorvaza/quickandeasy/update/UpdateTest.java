/*
 * Drives installing, updating and deleting products through a logged-in MainActivity, the
 * UpdateManagerService, and the stored product and update records. A test usually waits for the
 * post-login update check to record an update, then starts a download from a product row or with
 * startDownload. It starts the service through Host.startUpdater, answers its dialogs, waits until
 * the service stops itself, and checks the stored version, the product's tables and the lists.
 * Where other server answers are needed, the configured update base URL is pointed at a
 * FakeServer, which either answers a path with fixed bytes or relays it to the test's update
 * server, optionally held back by a latch.
 */
package de.dorvaza.quickandeasy.update;

import static de.dorvaza.quickandeasy.Host.top;
import static de.dorvaza.quickandeasy.Host.list;
import static de.dorvaza.quickandeasy.Host.inLexicon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import de.dorvaza.quickandeasy.FakeServer;
import de.dorvaza.quickandeasy.Host;
import de.dorvaza.quickandeasy.LoginSplashActivity;
import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.HistoryTable;
import de.dorvaza.quickandeasy.database.NotesTable;
import de.dorvaza.quickandeasy.database.PagesTable;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.UpdateStore;
import de.dorvaza.quickandeasy.list.TocFragment;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void productIsInstalledFromItsRowAndOpensWithItsContents() throws Exception {
        MainActivity main = Host.login();
        // The update check runs on its own after login, so the test waits until it has recorded
        // this product's update.
        Host.waitUntil("update check", () -> UpdateStore.getUpdateForProduct("recht") != null, 20);
        // Refreshing the adapter redraws the row with the update icon from the stored update.
        main.findHomeFragment().refreshAdapter();
        View row = Host.rowView(list(main), "Gebührenrecht kurz");
        assertEquals(View.VISIBLE, row.findViewById(R.id.update_available).getVisibility());
        row.findViewById(R.id.update_available).performClick();
        Host.pressDialogButton(main.getString(R.string.single_update));
        // peek leaves the started controller intent in the queue; it is kept so a result can be
        // handed back once the service is done.
        Intent controller = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The service comes from Host.startUpdater. It reaches the size-and-space state before
        // asking whether to go on.
        UpdateManagerService service = Host.startUpdater();
        Host.waitUntil("size and space", () -> service.state == UpdateManagerService.STATE_UPDATE_INFO_AVAILABLE, 20);
        Host.pressDialogButton(main.getString(R.string.yes));
        Host.waitUntil("install", () -> shadowOf(service).isStoppedBySelf(), 30);
        // A cancelled result for the controller intent returns the activity to the state after the
        // controller is closed.
        shadowOf(main).receiveResult(controller, Activity.RESULT_CANCELED, null);

        // After the install, the product has version 1, its update record is gone and its pages
        // table exists. The lexicon is filled later, hence the wait.
        assertEquals(1, ProductStore.getProductById("recht").currentVersion);
        assertNull(UpdateStore.getUpdateForProduct("recht"));
        assertTrue(PagesTable.hasTable("recht"));
        Host.waitUntil("word index", () -> inLexicon("bemessung"), 20);

        Host.clickItem(list(main), "Gebührenrecht kurz");
        assertTrue(top(main) instanceof TocFragment);
        Host.waitUntil("contents", () -> list(main).getAdapter() != null, 20);
        // The contents list shows the product's top entries in their stored order.
        assertEquals(List.of("Paragraphen", "Begründung", "Analogberechnung"), Host.rows(list(main)));
    }

    @Test
    public void downloadThatFailsItsChecksumAsksForARetry() throws Exception {
        MainActivity main = Host.login();
        Host.waitUntil("update check", () -> UpdateStore.getUpdateForProduct("recht") != null, 20);
        try (FakeServer server = new FakeServer()) {
            // The compressed bytes are not a product database. fileSizeNeeded 12 is the UTF-8
            // length of "kein Produkt".
            byte[] file = zlib("kein Produkt".getBytes(StandardCharsets.UTF_8));
            // The info lists one full update to version 1 with a single file whose declared
            // checksum the download fails, as the test name says.
            server.answer("/updates/getUpdates.xml", 200, ("<getUpdates fileSizeTransfer=\"" + file.length + "\" fileSizeNeeded=\"12\">"
                    + "<product id=\"recht\"><update newVersion=\"1\" type=\"full\"><file id=\"recht.sqlite\" fileSizeTransfer=\""
                    + file.length + "\" fileSizeNeeded=\"12\" checksum=\"00000000000000000000000000000000\"/></update></product></getUpdates>")
                    .getBytes(StandardCharsets.UTF_8));
            server.answer("/updates/getFile", 200, file);
            // Pointing the base URL at the fake server sends both the info request and the file
            // request there.
            XaverApplication.getConfiguration().updates.interfaceUrl.baseUrl = server.url("/updates");

            // startDownload starts an activity whose intent names the product, while the service
            // itself comes from Host.startUpdater.
            main.startDownload("recht", 100);
            UpdateManagerService service = Host.startUpdater();
            Host.waitUntil("size and space", () -> service.state == UpdateManagerService.STATE_UPDATE_INFO_AVAILABLE, 20);
            Host.pressDialogButton(main.getString(R.string.yes));
            // Only the getFile requests are counted, whatever query string they carry.
            Host.waitUntil("download error", () -> service.state == UpdateManagerService.STATE_UPDATE_DOWNLOAD_ERROR, 30);
            // two attempts before the user is asked
            assertEquals(2, server.requests.stream().filter(r -> r.startsWith("/updates/getFile")).count());
            Host.waitForDialog(main.getString(R.string.errors_occured_during_downloading_updates), 20);
            // Declining the retry ends the updater without installing, so the version stays 0.
            Host.pressDialogButton(main.getString(android.R.string.no));
            Host.waitUntil("updater to finish", () -> shadowOf(service).isStoppedBySelf(), 20);
            assertEquals(0, ProductStore.getProductById("recht").currentVersion);
        }
    }

    @Test
    public void downloadRetriedAfterAnErrorInstallsTheProduct() throws Exception {
        MainActivity main = Host.login();
        Host.waitUntil("update check", () -> UpdateStore.getUpdateForProduct("recht") != null, 20);
        try (FakeServer server = new FakeServer()) {
            // The info comes unchanged from the test's update server, and a latch at zero lets it
            // pass at once. The file path fails with 404 and no body until the relay below
            // replaces that answer.
            server.relay("/updates/getUpdates.xml", "http://localhost:8765/updates/getUpdates.xml", new CountDownLatch(0));
            server.answer("/updates/getFile", 404, new byte[0]);
            XaverApplication.getConfiguration().updates.interfaceUrl.baseUrl = server.url("/updates");

            main.startDownload("recht", 100);
            UpdateManagerService service = Host.startUpdater();
            Host.waitForDialog(main.getString(R.string.yes), 20);
            Host.pressDialogButton(main.getString(R.string.yes));
            Host.waitForDialog(main.getString(R.string.errors_occured_during_downloading_updates), 30);
            // From here on the file is relayed too, so the retry can succeed.
            server.relay("/updates/getFile", "http://localhost:8765/updates/getFile", new CountDownLatch(0));
            // as on a busy device, the download thread goes on only after the first status tick
            synchronized (service.downloadTask.retryCondition) {
                // While the test thread holds retryCondition's monitor, any code that synchronizes
                // on it, as wait and notify require, cannot go on until the dialog press has
                // returned.
                Host.pressDialogButton(main.getString(android.R.string.yes));
            }
            Host.waitUntil("install", () -> shadowOf(service).isStoppedBySelf(), 30);
            // The retried download installs version 1.
            assertEquals(1, ProductStore.getProductById("recht").currentVersion);
        }
    }

    @Test
    public void updateInfoFetchedAgainAfterAnErrorIsForTheProductBeingUpdated() throws Exception {
        try (FakeServer server = new FakeServer()) {
            // the check after the login fails, so no update is known yet
            server.answer("/updates/getUpdates.xml", 500, new byte[0]);
            XaverApplication.getConfiguration().updates.interfaceUrl.baseUrl = server.url("/updates");
            MainActivity main = Host.login();
            // Waiting for the check's task makes sure the failed check is over before a download
            // is asked for.
            Host.waitUntil("update check", () -> main.updateTask.getStatus() == AsyncTask.Status.FINISHED, 20);

            main.startDownload("recht", 100);
            UpdateManagerService service = Host.startUpdater();
            // The service shows a dialog answered with OK, which stays open while the second
            // request arrives.
            Host.waitForDialog(main.getString(android.R.string.ok), 20);
            // meanwhile an update of another product is asked for
            main.startDownload("quick", 100);
            // getNextStartedActivity takes the intent of the request for quick off the queue. Its
            // extras go to the running service as a second start, with start id 2.
            Intent other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            service.onStartCommand(new Intent(main, UpdateManagerService.class).putExtras(other), 0, 2);

            // The info path now reaches the test's update server, so the fetch after OK succeeds.
            server.relay("/updates/getUpdates.xml", "http://localhost:8765/updates/getUpdates.xml", new CountDownLatch(0));
            Host.pressDialogButton(main.getString(android.R.string.ok));
            Host.waitUntil("size and space", () -> service.state == UpdateManagerService.STATE_UPDATE_INFO_AVAILABLE, 20);
            // Only the product of the first request gets an update record; the second request does
            // not change which product the fetched info is for.
            assertNotNull(UpdateStore.getUpdateForProduct("recht"));
            assertNull(UpdateStore.getUpdateForProduct("quick"));
        }
    }

    @Test
    public void patchWithDeletedWordsRemovesThemFromTheProductsWords() throws Exception {
        MainActivity main = Host.login();
        Host.install(main, "recht");
        // The install starts another update check, and the test waits until it is done before
        // building the patch.
        Host.waitUntil("the check after the install", () -> main.updateTask.getStatus() == AsyncTask.Status.FINISHED, 20);
        // The installed lexicon holds the word once.
        assertEquals(1, words("recht", "bemessung"));
        // a patch that keeps the pages and the contents and lists a word as deleted
        File patch = new File(RuntimeEnvironment.getApplication().getCacheDir(), "patch.sqlite");
        // The patch is a new database with the live product database attached as live. Every table
        // whose name starts with precht is created from the schema stored in live.sqlite_master,
        // so the patch has the same tables, all empty.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(patch, null);
        db.execSQL("ATTACH DATABASE ? AS live", new Object[] {DatabaseManager.getInstance().getProductDatabase().getPath()});
        Cursor schema = db.rawQuery("SELECT sql FROM live.sqlite_master WHERE type = 'table' AND name LIKE 'precht%'", null);
        while (schema.moveToNext()) {
            db.execSQL(schema.getString(0));
        }
        schema.close();
        // Only the contents and orders tables are filled from the live data; the other created
        // tables stay empty.
        db.execSQL("INSERT INTO precht_toc SELECT * FROM live.precht_toc");
        db.execSQL("INSERT INTO precht_orders SELECT * FROM live.precht_orders");
        // The deleted-words table lists the one word the patch is to remove from the product's
        // lexicon.
        db.execSQL("CREATE TABLE precht_text_lexikon_deleted (word TEXT)");
        db.execSQL("INSERT INTO precht_text_lexikon_deleted VALUES ('bemessung')");
        // The database is closed before its bytes are read from the file.
        db.close();
        byte[] raw = Files.readAllBytes(patch.toPath());
        byte[] file = zlib(raw);
        // The MD5 of the compressed bytes is read as a positive BigInteger and printed as 32
        // uppercase hex digits with leading zeros kept. A digest that starts with a zero byte
        // therefore still has its full length.
        String checksum = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
        try (FakeServer server = new FakeServer()) {
            // The info announces a diff to version 2 with the patch's real checksum. The transfer
            // size is the compressed length, the needed size is the raw database length, and
            // updateStatus 1 is the status the home row shows as available.
            server.answer("/updates/getUpdates.xml", 200, ("<getUpdates fileSizeTransfer=\"" + file.length + "\" fileSizeNeeded=\"" + raw.length + "\">"
                    + "<product id=\"recht\" updateStatus=\"1\"><update newVersion=\"2\" type=\"diff\"><file id=\"recht.sqlite\" fileSizeTransfer=\""
                    + file.length + "\" fileSizeNeeded=\"" + raw.length + "\" checksum=\"" + checksum + "\"/></update></product></getUpdates>")
                    .getBytes(StandardCharsets.UTF_8));
            server.answer("/updates/getFile", 200, file);
            XaverApplication.getConfiguration().updates.interfaceUrl.baseUrl = server.url("/updates");
            // checkUpdates fetches the served info for the product, so that Host.install finds the
            // update record.
            main.checkUpdates("recht");
            Host.install(main, "recht");
        }
        assertEquals(2, ProductStore.getProductById("recht").currentVersion);
        // After the patch, the version is 2 and the word is gone from the lexicon.
        assertEquals(0, words("recht", "bemessung"));
    }

    /**
     * Counts the rows for the word in the lexicon table whose name is built from p, the product id
     * and _text_lexikon. The cursor is closed before the count is returned.
     */
    private static int words(String productId, String word) {
        Cursor c = DatabaseManager.getInstance().getProductDatabase().rawQuery(
                "SELECT word FROM p" + productId + "_text_lexikon WHERE word = ?", new String[] {word});
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void updateAllInstallsEveryProductAndReportsTheInstalledOnes() throws Exception {
        MainActivity main = Host.login();
        // The check after login records two updates, one for each product asserted below.
        Host.waitUntil("update check", () -> UpdateStore.getAllUpdates().size() == 2, 20);
        try (FakeServer statistics = new FakeServer()) {
            // Pointing the login URL at a fake server collects the statistics report that is sent
            // after the installs.
            XaverApplication.getConfiguration().authentication.loginUrl.url = new URL(statistics.url("/login"));
            main.findHomeFragment().refreshAdapter();
            Host.rowView(list(main), "Gebührenrecht kurz").findViewById(R.id.update_available).performClick();
            // complete_update asks for every product's update, not only the one for this row.
            Host.pressDialogButton(main.getString(R.string.complete_update));
            UpdateManagerService service = Host.startUpdater();
            Host.waitForDialog(main.getString(R.string.yes), 20);
            Host.pressDialogButton(main.getString(R.string.yes));
            Host.waitUntil("install", () -> shadowOf(service).isStoppedBySelf(), 60);

            assertEquals(2, ProductStore.getProductById("quick").currentVersion);
            assertEquals(1, ProductStore.getProductById("recht").currentVersion);
            assertTrue(UpdateStore.getAllUpdates().isEmpty());
            // The first request to that server is the afterActive report, which names both
            // installed products.
            String report = statistics.requests.get(0);
            assertTrue(report, report.contains("stat.p=afterActive") && report.contains("quick") && report.contains("recht"));
        }
    }

    @Test
    public void deletedProductGoesWithItsDataAndComesBackFromTheSettings() throws Exception {
        MainActivity main = Host.login();
        Host.install(main, "recht");
        // A note and a history entry are stored for the product, so the test can show that the
        // deletion removes them.
        NotesTable.insertNote(main, "recht", "analog", "Analogberechnung");
        HistoryTable.recordVisit(main, "recht", "analog", "Analogberechnung");
        try (FakeServer statistics = new FakeServer()) {
            XaverApplication.getConfiguration().authentication.loginUrl.url = new URL(statistics.url("/login"));
            // Reloading the home fragment shows the installed product's row for the context menu.
            main.findHomeFragment().reload();
            Host.chooseContextItem(main.findHomeFragment(), list(main), "Gebührenrecht kurz", R.id.menu_item_delete_product);
            // The deletion drops the pages table and sends an afterDeactive report in the
            // background, hence the waits.
            Host.waitUntil("deletion", () -> !PagesTable.hasTable("recht"), 20);
            Host.waitUntil("statistics", () -> !statistics.requests.isEmpty(), 20);
            assertTrue(statistics.requests.get(0).contains("stat.p=afterDeactive"));
        }
        assertEquals(0, ProductStore.getProductById("recht").currentVersion);
        // The product id is remembered as deleted, and the product's notes and history are
        // emptied.
        assertEquals(List.of("recht"), XaverApplication.getDeletedProductIds());
        assertEquals(0, NotesTable.queryAll(main, NotesTable.COLUMNS).getCount());
        assertEquals(0, HistoryTable.queryAll(main, HistoryTable.COLUMNS).getCount());
        assertFalse(Host.rows(list(main)).toString().contains("Gebührenrecht kurz"));

        // The left drawer's entries switch between the settings and the home page.
        ListView drawer = main.findViewById(R.id.left_drawer);
        Host.clickItem(drawer, main.getString(R.string.navigation_settings));
        ListView deleted = top(main).getView().findViewById(R.id.deletedProductList);
        // Tapping the product in the settings' deleted list forgets it as deleted. The next update
        // check records its update again, so the home page lists it once more.
        Host.rowView(deleted, "Gebührenrecht kurz").performClick();
        assertTrue(XaverApplication.getDeletedProductIds().isEmpty());
        Host.waitUntil("update check", () -> UpdateStore.getUpdateForProduct("recht") != null, 20);
        Host.clickItem(drawer, main.getString(R.string.navigation_home));
        assertTrue(Host.rows(list(main)).toString().contains("Gebührenrecht kurz"));
    }

    @Test
    public void availableUpdateIsFetchedInTheBackgroundThenInstalledOverTheOldVersion() throws Exception {
        MainActivity main = Host.login();
        Host.install(main, "quick");
        Host.waitUntil("the check after the install", () -> main.updateTask.getStatus() == AsyncTask.Status.FINISHED, 20);
        // Setting the stored version to 1 makes the product out of date, so the check records an
        // update for it.
        ContentValues older = new ContentValues();
        older.put("currversion", 1);
        ProductStore.updateProductValues("quick", older);
        main.checkUpdates("quick");
        Host.waitUntil("update check", () -> UpdateStore.getUpdateForProduct("quick") != null, 20);
        // The product is listed under the Ratgeber entry, which is opened first.
        Host.clickItem(list(main), "Ratgeber");
        Host.rowView(list(main), "Quick & Easy Kompakt").findViewById(R.id.update_available).performClick();
        // Start fetches the update in the background, and the install question follows once the
        // fetch is done.
        Host.pressDialogButton(main.getString(R.string.start));
        Host.waitForDialog(main.getString(R.string.install), 30);
        // updateStatus 2 marks a fetched update that waits to be installed.
        assertEquals(2, UpdateStore.getUpdateForProduct("quick").updateStatus);
        Host.pressDialogButton(main.getString(R.string.install));
        // The service is started only after Install is pressed, and it installs over the old
        // version.
        UpdateManagerService service = Host.startUpdater();
        Host.waitUntil("install", () -> shadowOf(service).isStoppedBySelf(), 60);

        assertEquals(2, ProductStore.getProductById("quick").currentVersion);
        Cursor pages = DatabaseManager.getInstance().getProductDatabase().rawQuery("SELECT pagename FROM pquick_pages", null);
        // The new version has five pages.
        assertEquals(5, pages.getCount());
        pages.close();
    }

    @Test
    public void runningUpdateIsBroughtBackByItsNotificationAndTheSplash() throws Exception {
        MainActivity main = Host.login();
        Host.waitUntil("update check", () -> UpdateStore.getUpdateForProduct("recht") != null, 20);
        // The latch holds the relayed file request back, so the download is still running while
        // the notification and the splash are checked.
        CountDownLatch download = new CountDownLatch(1);
        try (FakeServer server = new FakeServer()) {
            server.relay("/updates/getUpdates.xml", "http://localhost:8765/updates/getUpdates.xml", new CountDownLatch(0));
            server.relay("/updates/getFile", "http://localhost:8765/updates/getFile", download);
            XaverApplication.getConfiguration().updates.interfaceUrl.baseUrl = server.url("/updates");
            main.startDownload("recht", 100);
            UpdateManagerService service = Host.startUpdater();
            Host.waitForDialog(main.getString(R.string.yes), 20);
            Host.pressDialogButton(main.getString(R.string.yes));
            // The service shows a foreground notification once it is downloading.
            Host.waitUntil("download", () -> shadowOf(service).getLastForegroundNotification() != null, 30);

            // The notification's pending intent holds two intents: the first opens MainActivity,
            // and the second carries the product id for the updater.
            Intent[] tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntents();
            assertEquals(MainActivity.class.getName(), tap[0].getComponent().getClassName());
            assertEquals("recht", tap[1].getStringExtra(UpdateManagerService.KEY_UPDATE_ID));

            // The ActivityManager is told that the update service is running, so a new splash
            // screen starts UpdateManagerController for the product being updated.
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(main, UpdateManagerService.class);
            ActivityManager manager = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(manager).setServices(List.of(running));
            Robolectric.buildActivity(LoginSplashActivity.class).setup();
            Intent controller = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(UpdateManagerController.class.getName(), controller.getComponent().getClassName());
            assertEquals("recht", controller.getStringExtra(UpdateManagerService.KEY_UPDATE_ID));

            // Releasing the latch lets the download finish, so the service can stop before the
            // server is closed.
            download.countDown();
            Host.waitUntil("install", () -> shadowOf(service).isStoppedBySelf(), 30);
        }
    }

    @Test
    public void rowFollowsTheUpdateState() throws Exception {
        MainActivity main = Host.login();
        Host.waitUntil("update check", () -> UpdateStore.getUpdateForProduct("recht") != null, 20);
        // The same stored record is given each status in turn and written back; shownRow then
        // redraws the home list.
        UpdateStore.UpdateInfo update = UpdateStore.getUpdateForProduct("recht");

        // Status 3 is a running update: the row shows a spinner and no icon, and tapping it only
        // shows a toast.
        update.updateStatus = 3;
        UpdateStore.updateUpdate(update);
        View running = shownRow(main, "Gebührenrecht kurz");
        assertEquals(View.VISIBLE, running.findViewById(R.id.progressSpinner).getVisibility());
        assertEquals(View.GONE, running.findViewById(R.id.update_available).getVisibility());
        Host.clickItem(list(main), "Gebührenrecht kurz");
        assertEquals(main.getString(R.string.update_in_progress), ShadowToast.getTextOfLatestToast());

        // Status 2 is a fetched update: the icon is a check mark, and tapping the row asks whether
        // to install.
        update.updateStatus = 2;
        UpdateStore.updateUpdate(update);
        View ready = shownRow(main, "Gebührenrecht kurz");
        assertEquals(R.drawable.ic_check_circle_black_24dp,
                shadowOf(ready.findViewById(R.id.update_available).getBackground()).getCreatedFromResId());
        Host.clickItem(list(main), "Gebührenrecht kurz");
        Host.waitForDialog(main.getString(R.string.update_process_ready_question), 5);

        // Status 1 is an available update, shown with the plain update icon.
        update.updateStatus = 1;
        UpdateStore.updateUpdate(update);
        View available = shownRow(main, "Gebührenrecht kurz");
        assertEquals(R.drawable.update_available,
                shadowOf(available.findViewById(R.id.update_available).getBackground()).getCreatedFromResId());

        // Without an update record, the row shows neither an icon nor a spinner.
        UpdateStore.deleteUpdate("recht");
        View current = shownRow(main, "Gebührenrecht kurz");
        assertEquals(View.GONE, current.findViewById(R.id.update_available).getVisibility());
        assertEquals(View.GONE, current.findViewById(R.id.progressSpinner).getVisibility());
    }

    /** The row the home list shows for the text once the list is refreshed, as the updater does. */
    private static View shownRow(MainActivity main, String text) {
        // refreshUi redraws the list from the stored records, and idling lets the new rows be laid
        // out.
        main.refreshUi();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list(main);
        // Only rows laid out on screen are children of the list, so the text has to belong to a
        // visible row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("the list shows no row " + text);
    }

    /**
     * Compresses into zlib format with the default settings, in the form the fake server serves
     * update files. A single deflate call fills a buffer 64 bytes larger than the input, and the
     * result is cut to the length written.
     */
    private static byte[] zlib(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] out = new byte[data.length + 64];
        int length = deflater.deflate(out);
        return Arrays.copyOf(out, length);
    }
}
