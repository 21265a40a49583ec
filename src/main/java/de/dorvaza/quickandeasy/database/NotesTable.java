/*
 * Stores user notes for pages in the "notes" table of the user database. insertNote creates a row
 * without text and with all three timestamps set, and updateNote writes the text and bumps
 * modifydate. Lookups sort by modifydate, so the most recently edited note comes first.
 * removeStale keeps only notes whose page still exists in the product's pages or feed table.
 */
package de.dorvaza.quickandeasy.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

public class NotesTable {

	/**
	 * removeStale reads index 0 as the id, 1 as product_id and 2 as pagename.
	 */
	public static final String[] COLUMNS = new String[] { "id as _id", "product_id", "pagename", "pagetitle", "note" };

	private static final String TAG = "NotesTable";

	/**
	 * Returns the number of rows changed, which is 0 when noteId does not exist; other columns
	 * stay unchanged.
	 */
	public static int updateNote(Context context, long noteId, String noteText) {
		ContentValues values = new ContentValues();
		values.put("note", noteText);
		values.put("modifydate", System.currentTimeMillis());
		return UserDatabase
				.getHelper(context)
				.getWritableDatabase()
				.update("notes", values, "id=?", new String[] { String.valueOf(noteId) });
	}

	/**
	 * Filters only by pagename, not by product, and returns the id of the most recently modified
	 * match, or 0 when there is none.
	 */
	public static long getIdByPagename(Context context, String pagename) {
		String[] projection = { "id as _id" };
		SQLiteQueryBuilder builder = createBuilder();
		builder.appendWhere("pagename=");
		builder.appendWhereEscapeString(pagename);

		Cursor c = builder.query(UserDatabase.getHelper(context)
				.getReadableDatabase(), projection, null, null, null, null,
				"modifydate DESC");
		long noteId = 0;
		if (c.moveToFirst()) {
			noteId = c.getLong(0);
		}
		c.close();
		return noteId;
	}

	/**
	 * The "note" null-column argument only matters for empty values, and values here always hold
	 * six entries. The three dates come from separate clock reads, so they can differ by a
	 * millisecond. Returns the new row id, or -1 on error.
	 */
	public static long insertNote(Context context, String productId,
			String pagename, String pagetitle) {
		ContentValues values = new ContentValues();
		values.put("product_id", productId);
		values.put("pagename", pagename);
		values.put("pagetitle", pagetitle);
		values.put("creationdate", System.currentTimeMillis());
		values.put("modifydate", System.currentTimeMillis());
		values.put("syncdate", System.currentTimeMillis());
		return UserDatabase
				.getHelper(context)
				.getWritableDatabase()
				.insert("notes", "note", values);
	}

	public static Cursor queryAll(Context context, String[] projection) {
		SQLiteQueryBuilder builder = createBuilder();
		return builder.query(UserDatabase.getHelper(context)
				.getReadableDatabase(), projection, null, null, null, null,
				"modifydate DESC");
	}

	/**
	 * The id is a long written as digits, so it needs no escaping.
	 */
	private static Cursor queryById(Context context, String[] projection,
			long id) {
		SQLiteQueryBuilder builder = createBuilder();
		builder.appendWhere("id=" + String.valueOf(id));

		return builder.query(UserDatabase.getHelper(context)
				.getReadableDatabase(), projection, null, null, null, null,
				"modifydate DESC");
	}

	private static SQLiteQueryBuilder createBuilder() {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("notes");
		return builder;
	}

	/**
	 * remove starts as true, so any note whose product lookup returns null is deleted. A feed
	 * product's note is kept unless FeedTable.getPosition returns 0, meaning its guid was not
	 * found.
	 */
	public static void removeStale(Context context) {
		Cursor c = queryAll(context, COLUMNS);
		while (c.moveToNext()) {

			boolean remove = true;
			String productId = c.getString(1);
			String pagename = c.getString(2);

			ProductStore.Product product = ProductStore.getProductById(productId);
			if (product != null) {
				if (TextUtils.isEmpty(product.feedUrl)) {
					remove = PagesTable.getPageKey(productId, pagename) == -1;
				} else {
					remove = product.hasFeedUrl()
							&& FeedTable.getPosition(productId, pagename) == 0;
				}
			}

			if (remove) {
				int id = c.getInt(0);
				new StringBuilder("  L\u00f6sche Lesezeichen, id=").append(id).append(", pagename=").append(pagename);
				NotesTable.deleteById(context, id);
			}
		}
		c.close();
	}

	/**
	 * Returns true when a row with that id exists.
	 */
	public static boolean exists(Context context, long id) {
		boolean found = false;
		Cursor c = NotesTable.queryById(context, new String[] { "id" }, id);
		if (c.moveToFirst()) {
			found = true;
		}
		c.close();
		return found;
	}

	/**
	 * Returns null when the id is unknown or the note column is still NULL, as it is right after
	 * insertNote.
	 */
	public static String getNote(Context context, long id) {
		String note = null;
		Cursor c = NotesTable.queryById(context, new String[] { "note" }, id);
		if (c.moveToFirst()) {
			note = c.getString(0);
		}
		c.close();
		return note;
	}

	public static void deleteByProductId(Context context, String id) {
		UserDatabase.getHelper(context).getWritableDatabase()
				.delete("notes", "product_id=?", new String[] { id });
	}

	public static int deleteById(Context context, long noteId) {
		return UserDatabase
				.getHelper(context)
				.getWritableDatabase()
				.delete("notes", "id=?", new String[] { String.valueOf(noteId) });
	}
}
