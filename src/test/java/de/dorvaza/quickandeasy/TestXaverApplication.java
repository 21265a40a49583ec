/*
 * Before each start, clears the app's static singletons and flags by reflection and gives the host
 * a device ID and mounted storage. After each test it waits until the app's background work has
 * finished.
 */
package de.dorvaza.quickandeasy;

import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;

import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.UserDatabase;
import de.dorvaza.quickandeasy.database.WordLexicon;
import de.dorvaza.quickandeasy.update.UpdateManagerService;
import de.dorvaza.quickandeasy.util.DownloadManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Robolectric starts this in place of XaverApplication: a device has an ANDROID_ID and mounted
 * storage with free space, which the host leaves unset. Robolectric keeps the app's static fields from one test to
 * the next, so the singletons start afresh as in a new process.
 */
public class TestXaverApplication extends XaverApplication implements TestLifecycleApplication {

    /**
     * The ident hash in LoginRulesTest depends on this value, so changing it makes every product
     * ident there wrong.
     */
    public static final String DEVICE_ID = "0123456789abcdef";

    @Override
    public void onCreate() {
        // Null and false make each singleton or flag start over on its next use, as in a new
        // process.
        reset(DatabaseManager.class, "instance", null);
        reset(DownloadManager.class, "instance", null);
        reset(UserDatabase.class, "helper", null);
        reset(AdvertisementHelper.class, "instance", null);
        reset(UpdateManagerService.class, "lastIntent", null);
        reset(WordLexicon.class, "cancelled", false);
        reset(WordLexicon.class, "building", false);
        // Set before super.onCreate so the ID and the storage state are in place when the app's
        // own start-up runs.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
        // a device with about 2 GB free on the app's storage
        ShadowStatFs.registerStats(baseDir, 1000000, 500000, 500000);
    }

    /**
     * Nothing is needed before a test, since onCreate already starts each test's state afresh.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Work a test leaves running would write into the next test's data, and what it posts would
     * run on the next test's main looper; the host clears that looper only after this.
     */
    @Override
    public void afterTest(Method method) {
        // Waits up to 60 s, checking every 50 ms. After that it moves on even if work is still
        // running.
        long end = System.currentTimeMillis() + 60000;
        while (busy() && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(50000000);
        }
    }

    /** The app's own threads, by the names it gives them. */
    private static final Set<String> THREADS = Set.of("BuildWWLexikonThread", "DoAppUpdatesThread", "UpdateDownload",
            "InitTOCListThread", "BuildKioskThread", "DownloadKioskProductFilesThread");

    private static boolean busy() {
        // Counts both running and queued AsyncTasks, plus a lexicon build that may be in progress.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || WordLexicon.building) {
            return true;
        }
        // Threads started by the app, not by the pool, are found by name among all live threads.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> THREADS.contains(t.getName()));
    }

    /**
     * Works only on static fields, since the target object is null. A field that is missing or
     * cannot be set stops onCreate with an IllegalStateException.
     */
    private static void reset(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
