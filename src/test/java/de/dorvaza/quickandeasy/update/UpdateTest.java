package de.dorvaza.quickandeasy.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import de.dorvaza.quickandeasy.Host;
import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.PagesTable;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.UpdateStore;
import de.dorvaza.quickandeasy.list.TocFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static Fragment top(MainActivity main) {
        return main.navigator.fragments.get(main.navigator.fragments.size() - 1);
    }

    private static ListView list(MainActivity main) {
        return top(main).getView().findViewById(android.R.id.list);
    }

    private static boolean inLexicon(String word) {
        Cursor c = DatabaseManager.getInstance().getProductDatabase().rawQuery("SELECT word FROM ww_lexikon WHERE word = ?", new String[] {word});
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    @Test
    public void productIsInstalledFromItsRowAndOpensWithItsContents() throws Exception {
        MainActivity main = Host.login();
        Host.waitUntil("update check", () -> UpdateStore.getUpdateForProduct("recht") != null, 20);
        main.findHomeFragment().refreshAdapter();
        View row = Host.rowView(list(main), "Gebührenrecht kurz");
        assertEquals(View.VISIBLE, row.findViewById(R.id.update_available).getVisibility());
        row.findViewById(R.id.update_available).performClick();
        Host.pressDialogButton(main.getString(R.string.single_update));
        Intent controller = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        UpdateManagerService service = Host.startUpdater();
        Host.waitUntil("size and space", () -> service.state == UpdateManagerService.STATE_UPDATE_INFO_AVAILABLE, 20);
        Host.pressDialogButton(main.getString(R.string.yes));
        Host.waitUntil("install", () -> service.state == UpdateManagerService.STATE_UPDATE_SUCCESS, 30);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(main.getString(R.string.updates_successfully_installed_title),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        Host.waitUntil("updater to finish", () -> shadowOf(service).isStoppedBySelf(), 20);
        shadowOf(main).receiveResult(controller, Activity.RESULT_CANCELED, null);

        assertEquals(1, ProductStore.getProductById("recht").currentVersion);
        assertNull(UpdateStore.getUpdateForProduct("recht"));
        assertTrue(PagesTable.hasTable("recht"));
        Host.waitUntil("word index", () -> inLexicon("bemessung"), 20);

        Host.clickItem(list(main), "Gebührenrecht kurz");
        assertTrue(top(main) instanceof TocFragment);
        Host.waitUntil("contents", () -> list(main).getAdapter() != null, 20);
        assertEquals(List.of("Paragraphen", "Begründung", "Analogberechnung"), Host.rows(list(main)));
    }
}
