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
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Robolectric starts this in place of XaverApplication: a device has an ANDROID_ID and mounted
 * storage with free space, which the host leaves unset. Robolectric keeps the app's static fields from one test to
 * the next, so the singletons start afresh as in a new process.
 */
public class TestXaverApplication extends XaverApplication {

    public static final String DEVICE_ID = "0123456789abcdef";

    @Override
    public void onCreate() {
        // work the previous test left running would write into this test's data
        long end = System.currentTimeMillis() + 30000;
        while ((((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 || WordLexicon.building)
                && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(50000000);
        }
        reset(DatabaseManager.class, "instance", null);
        reset(DownloadManager.class, "instance", null);
        reset(UserDatabase.class, "helper", null);
        reset(AdvertisementHelper.class, "instance", null);
        reset(UpdateManagerService.class, "lastIntent", null);
        reset(WordLexicon.class, "cancelled", false);
        reset(WordLexicon.class, "building", false);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
        // a device with about 2 GB free on the app's storage
        ShadowStatFs.registerStats(baseDir, 1000000, 500000, 500000);
    }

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
