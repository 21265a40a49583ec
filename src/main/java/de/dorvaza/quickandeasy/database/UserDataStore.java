/*
 * Key-value store for user settings. Keys in SECURE_KEYS live in the application's
 * SharedPreferences, and every other key lives in the "userdata" table of the account database;
 * getUserValue and setUserValue pick the store by key. Setting "password" stores two hashes
 * instead of the value, and the time-based checks read stored millisecond timestamps through
 * getUserLong.
 */
package de.dorvaza.quickandeasy.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.util.Hasher;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class UserDataStore {
    public static final String TAG = "UserDataStore";
    public static final String NO_ORDER = null;
    public static final String[] USERDATA_COLUMNS = new String[] {"key", "value"};

    /**
     * Keys in this set never reach the userdata table.
     */
    private static final Set<String> SECURE_KEYS = new HashSet<String>(Arrays.asList("password",
            "sec", "lastLogin", "feedDownloadTimestamp"));

    public static String getUserValue(String key) {
        String result = null;
        if (SECURE_KEYS.contains(key)) {
            // Taste in Shared Preferences.
            result = XaverApplication.preferences.getString(key, null);
        } else {
            // Taste in UserDataStore.USERDATA_COLUMNS.
            SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
            Cursor cursor = db.query("userdata", USERDATA_COLUMNS, "key = ?", new String[] {key},
                                     null, null, NO_ORDER);
            if (cursor.moveToFirst())
                result = cursor.getString(1);
            cursor.close();
        }
        return result;
    }

    public static void setUserValue(String key, String value) {
        if (SECURE_KEYS.contains(key)) {
            // Taste in Shared Preferences.
            SharedPreferences.Editor edit = XaverApplication.preferences.edit();
            // Writes the uppercased hash under "password", then switches key and value so that the
            // hashSecret result is stored under "sec"; the plain value is not stored.
            if ("password".equals(key)) {
                edit.putString("password", new Hasher().hash(value).toUpperCase());
                // Passwort nicht im Klartext!
                key = "sec";
                value = hashSecret(value);
            } else if ("sec".equals(key)) {
                // "sec" can only be written through the "password" key.
                throw new IllegalArgumentException("sec kann nicht gesetzt werden.");
            }
            edit.putString(key, value);
            edit.commit();
        } else {
            // Taste in UserDataStore.USERDATA_COLUMNS.
            ContentValues values = new ContentValues();
            values.put(USERDATA_COLUMNS[0], key);
            values.put(USERDATA_COLUMNS[1], value);
            // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint is replaced instead
            // of failing the insert.
            DatabaseManager.getInstance().getAccountDatabase()
                    .insertWithOnConflict("userdata", null, values,
                                          SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The preference defaults to true when never set; a non-empty login and a stored password hash
     * are also required.
     */
    public static boolean isLoginSaved() {
        return XaverApplication.preferences.getBoolean("pref_save_logindata", true)
                && (!TextUtils.isEmpty(getUserValue("login"))
                        && !TextUtils.isEmpty(getUserValue("password")));
    }

    /**
     * Prueft, ob Onlineabgleich möglich ist.
     * @return true, wenn ein Sync mit dem Server moeglich ist (je nach Einstellungen!).
     */
    public static boolean isOnlineForSync(Context context) {
        if (!XaverApplication.getConfiguration().isLoginRequired())
            return false;

        // Example: lastLogin 1000 and a preserve time of 500 give false until time 1500; after
        // that, the result is whether an active network is connected. A missing lastLogin reads as
        // 0, so its window is already past.
        boolean tempDisconnected = new Date().getTime() < getUserLong("lastLogin")
                + XaverApplication.getConfiguration().authentication.preserveLoginStateMillis;
        if (!tempDisconnected) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            boolean isConnected = false;
            if (networkInfo != null && networkInfo.isConnected())
                isConnected = true;
            return isConnected;
        }
        return false;
    }

    public static boolean isFeedDownloadDue() {
        long fdt = getUserLong("feedDownloadTimestamp");
        // Example: timestamp 10000 and a pause of 60 seconds make the download due once the clock
        // passes 70000. A missing timestamp reads as 0, so the download is due at once.
        fdt += (XaverApplication.getConfiguration().settings.feeds.refreshPause.seconds * 1000);
        return new Date().getTime() > fdt;
    }

    public static boolean getUserBoolean(String key) {
        // True only for the text "true" in any letter case; null or any other text gives false.
        return new Boolean(getUserValue(key));
    }

    public static void markFeedDownloaded() {
        String timestamp = String.valueOf(new Date().getTime());
        setUserValue("feedDownloadTimestamp", timestamp);
    }

    public static String hashSecret(String value) {
        Hasher hasher = null;
        // With this setting on, the app secret is appended before hashing, so the same password
        // yields a different hash.
        if (XaverApplication.getConfiguration().authentication.hashPasswordWithAppSecret) {
            hasher = new Hasher();
            value = (value) + XaverApplication.getConfiguration().general.app.appSecret;
        } else {
            hasher = new Hasher();
        }
        return hasher.hash(value).toUpperCase();
    }

    /**
     * Long.parseLong throws NumberFormatException on null as well, so a missing key and a
     * non-numeric value both give 0.
     */
    private static long getUserLong(String key) {
        try {
            return Long.parseLong(getUserValue(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Entfernt die gespeicherten Passwort-Hashes.
     */
    public static void clearCredentials() {
        SharedPreferences.Editor editor = XaverApplication.preferences.edit();
        editor.remove("password");
        editor.remove("sec"); // enthält das gehashte Passwort!
        editor.commit();
    }

    public static void resetLastLogin() {
        // Stored as "0", so the next isOnlineForSync call checks the network directly.
        setUserValue("lastLogin", "0");
    }
}
