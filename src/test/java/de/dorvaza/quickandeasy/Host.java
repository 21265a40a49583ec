/*
 * Static helpers that drive the app under Robolectric as a device and a user would. waitUntil is
 * the core: it alternates real pauses, which let the app's threads and StubServer work, with runs
 * of the main looper. login builds on it to start the splash, fill the form and start the activity
 * the app asked for. install walks through the update check, the controller with its service, and
 * the confirmation dialog. The list helpers bind every row themselves through the adapter and read
 * the shown texts, so rows can be read and clicked whether or not they are on screen.
 */
package de.dorvaza.quickandeasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.UpdateStore;
import de.dorvaza.quickandeasy.update.UpdateManagerController;
import de.dorvaza.quickandeasy.update.UpdateManagerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helpers that drive the host as a device would: the main looper runs while the app's
 * background threads and the content server stand-in work.
 */
public final class Host {

    private Host() {
    }

    /** The screen on top of the main activity's navigation stack. */
    public static Fragment top(MainActivity main) {
        // The last fragment in the navigator's list is the one on top; an empty list throws.
        return main.navigator.fragments.get(main.navigator.fragments.size() - 1);
    }

    /** The list of the screen on top. */
    public static ListView list(MainActivity main) {
        return top(main).getView().findViewById(android.R.id.list);
    }

    /** Whether the word index that feeds the suggestions holds the word. */
    public static boolean inLexicon(String word) {
        // A parameterized query, so the word is matched exactly and needs no escaping.
        Cursor c = DatabaseManager.getInstance().getProductDatabase().rawQuery("SELECT word FROM ww_lexikon WHERE word = ?", new String[] {word});
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    public static void waitUntil(String what, BooleanSupplier condition, int seconds) {
        // The seconds are converted with long arithmetic. The deadline is checked only after a
        // failed check, so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // A 20 ms real pause, then 20 ms of scheduled looper time, so delayed UI tasks advance
            // roughly in step with the clock.
            LockSupport.parkNanos(20000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Starts the launcher behind the licence check (the preference the app stores after a licensed
     * result) and waits for the login form.
     */
    public static LoginSplashActivity startSplash() throws IOException, InterruptedException {
        StubServer.ensureRunning();
        // Committed synchronously so the setting is in place before the activity is created.
        XaverApplication.preferences.edit().putBoolean("licenseChecked", true).commit();
        LoginSplashActivity splash = Robolectric.buildActivity(LoginSplashActivity.class).setup().get();
        // The form becomes visible only after the splash's own startup work; it is polled for up
        // to 20 seconds.
        waitUntil("login form", () -> splash.findViewById(R.id.login_container).getVisibility() == View.VISIBLE, 20);
        return splash;
    }

    /** Enters the login data and presses the login button. */
    public static void enterLogin(LoginSplashActivity splash, String login, String password) {
        ((EditText) splash.findViewById(R.id.login_input_username)).setText(login);
        ((EditText) splash.findViewById(R.id.login_input_password)).setText(password);
        splash.findViewById(R.id.login_button).performClick();
    }

    /** Logs in as the stand-in server's demo user and returns the main screen. */
    public static MainActivity login() throws IOException, InterruptedException {
        LoginSplashActivity splash = startSplash();
        enterLogin(splash, "demo", "demo");
        // The splash finishing marks the login as done; startNext then requires that the main
        // activity is the next start the app requested.
        waitUntil("main screen", splash::isFinishing, 20);
        return startNext(MainActivity.class);
    }

    /** Turns the kiosk on, built as kiosk.html from the stand-in's kiosk_template.html. */
    public static void enableKiosk() {
        XaverConfig.KioskConfig kiosk = XaverApplication.getConfiguration().settings.kiosk;
        // Modifies the object returned by getConfiguration, so code reading it afterwards sees the
        // kiosk turned on.
        kiosk.enabled = true;
        kiosk.templateFilename = "kiosk_template.html";
        kiosk.buildFilename = "kiosk.html";
    }

    /** Waits until a dialog shows the text. */
    public static void waitForDialog(String text, int seconds) {
        // The latest dialog must be showing and contain a text equal to the given one, ignoring
        // case.
        waitUntil("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.equalsIgnoreCase(text)), seconds);
    }

    /** Presses the button of the showing dialog that bears the text. */
    public static void pressDialogButton(String text) {
        // Idling first lets a dialog posted by the previous action appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog shows, looking for " + text);
        }
        for (View button : buttons(dialog.getWindow().getDecorView())) {
            // Matched ignoring case, as in waitForDialog; the first matching visible button is
            // pressed.
            if (((TextView) button).getText().toString().equalsIgnoreCase(text)) {
                button.performClick();
                // Idles again, so the click's effects have run when this returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("the dialog has no button " + text + ": " + texts(dialog.getWindow().getDecorView()));
    }

    private static List<View> buttons(View view) {
        List<View> buttons = new ArrayList<View>();
        // Only visible buttons count, and a Button is not searched for children.
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            buttons.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons.addAll(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return buttons;
    }

    /**
     * Starts the update controller that the app started, with the service it starts and binds, as
     * the system would; returns the service.
     */
    public static UpdateManagerService startUpdater() {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the next queued start off the list, so it must be the controller's start, or the
        // test fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(UpdateManagerController.class.getName())) {
            throw new AssertionError("expected a start of the update controller, got " + intent);
        }
        // the host records a bind as a start too: an earlier flow's bind goes first
        shadowOf(app).clearStartedServices();
        ActivityController<UpdateManagerController> controller = Robolectric.buildActivity(UpdateManagerController.class, intent).create();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        UpdateManagerService service = Robolectric.buildService(UpdateManagerService.class, serviceIntent).create()
                .startCommand(0, 1).get();
        // Registers the service's own binder for its component, so a later bind reaches this
        // running instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateManagerService.class),
                service.onBind(serviceIntent));
        // Started and shown only after the binder is registered, so the service is found when the
        // controller binds.
        controller.start().resume().visible();
        return service;
    }

    /**
     * Installs the product from the stand-in server as a user does from its row: the update
     * controller's confirmation, the download and the install, then the main screen gets the result.
     */
    public static void install(MainActivity main, String productId) {
        // The product must first appear in the update store through the app's own check.
        waitUntil("update check", () -> UpdateStore.getUpdateForProduct(productId) != null, 20);
        main.startDownload(productId, 100);
        // Peeked, not taken, so startUpdater still finds the start; the intent is kept to deliver
        // the result later.
        Intent controller = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        UpdateManagerService service = startUpdater();
        waitForDialog(main.getString(R.string.yes), 20);
        pressDialogButton(main.getString(R.string.yes));
        // The install is done when the service stops itself; download and install get up to 60
        // seconds.
        waitUntil("install", () -> shadowOf(service).isStoppedBySelf(), 60);
        // Hands the main activity the controller's result, as if the controller had closed with
        // cancel.
        shadowOf(main).receiveResult(controller, Activity.RESULT_CANCELED, null);
    }

    /** Starts the activity that the app started last, as the system would. */
    public static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the next queued start is checked; a different or missing start fails instead of
        // skipping ahead.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /**
     * Draws the activity's window, and a showing dialog on top of it, into a PNG file; returns the
     * visible texts, the dialog's after a "-- dialog --" line.
     */
    public static List<String> screenshot(Activity activity, File png) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The window must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        List<String> texts = texts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // A half-transparent black layer over the screen, like a dialog's dimming, before the
            // dialog is drawn.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            // Centres the dialog; for example, a 720-pixel-wide screen and a 600-pixel dialog
            // shift it right by 60.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            texts.add("-- dialog --");
            texts.addAll(texts(window));
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return texts;
    }

    /** The texts of every row of the list, each row's texts joined by " | ". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Every adapter row is bound, not only the visible children, so off-screen rows are
        // included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" | ", texts(row(list, i))));
        }
        return rows;
    }

    /** Clicks the first list row that shows the text, as a tap does. */
    public static void clickItem(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (texts(row).contains(text)) {
                // Goes through performItemClick with the adapter's id, so the list's own click
                // handling and listener run as on a tap.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ", rows: " + rows(list));
    }

    /** The view of the first list row that shows the text, bound as the list binds it. */
    public static View rowView(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text + ", rows: " + rows(list));
    }

    /** Picks an item of the context menu that a long press on the row opens, as the system does. */
    public static void chooseContextItem(Fragment fragment, ListView list, String text, int itemId) {
        // Fails when the list isn't long-clickable, which registering it for a context menu would
        // make it.
        if (!list.isLongClickable()) {
            throw new AssertionError("the list offers no context menu");
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (texts(row).contains(text)) {
                // Built as the platform builds it for a list, so the fragment reads the row's
                // view, position and id from the item.
                ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, i, list.getAdapter().getItemId(i));
                // Calls the fragment's handler directly; no menu is created or shown.
                fragment.onContextItemSelected(new RoboMenuItem(itemId) {
                    @Override
                    public ContextMenu.ContextMenuInfo getMenuInfo() {
                        return info;
                    }
                });
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ", rows: " + rows(list));
    }

    private static View row(ListView list, int position) {
        // A fresh view for each row, with no recycled view, so binding doesn't depend on what the
        // list currently displays.
        View row = list.getAdapter().getView(position, null, list);
        // Exactly 1000 pixels wide with an unbounded height, so rows get a real size before
        // layout.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        return row;
    }

    /** The texts of the shown TextViews under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; EditText is a TextView, so typed input counts too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
