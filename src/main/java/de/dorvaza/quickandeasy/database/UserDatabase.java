/*
 * Keeps a single lazily created SQLiteOpenHelper for "user.sqlite", which holds the history and
 * notes tables.
 */
package de.dorvaza.quickandeasy.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class UserDatabase {

    static final class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            // Schema version 1; raising it runs onUpgrade.
            super(context, "user.sqlite", null, 1);
        }

        @Override
        public final void onCreate(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT,product_id TEXT,pagename TEXT,pagetitle TEXT,date INTEGER);");
            db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT,product_id TEXT,pagename TEXT,pagetitle TEXT,note TEXT,creationdate INTEGER,modifydate INTEGER,syncdate INTEGER);");
        }

        @Override
        public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS notes");
            onCreate(db);
        }
    }

    private static SQLiteOpenHelper helper;

    /**
     * The first caller's context creates the helper; later calls return it and ignore their own
     * context.
     */
    public static SQLiteOpenHelper getHelper(Context context) {
        if (helper == null)
            helper = new OpenHelper(context);
        return helper;
    }
}
