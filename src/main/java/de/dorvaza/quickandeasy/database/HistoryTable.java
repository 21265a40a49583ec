/*
 * Keeps the visit history in the "history" table of the user database. recordVisit merges repeated
 * visits to the same page into the newest row, and all queries list rows newest date first.
 * removeStale checks each row against the product's pages or feed table, or against the localized
 * file, and deletes rows whose page is gone.
 */
package de.dorvaza.quickandeasy.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import de.dorvaza.quickandeasy.XaverApplication;

public class HistoryTable {

	/**
	 * The key is aliased to _id, the name Android cursor adapters expect. removeStale reads index
	 * 0 as the id, 1 as product_id and 2 as pagename.
	 */
	public static final String[] COLUMNS = new String[] { "id as _id", "product_id", "pagename", "pagetitle", "date" };

	private static final String TAG = "HistoryTable";

	public static int clearHistory(Context ctx) {
		return UserDatabase.getHelper(ctx).getWritableDatabase()
				.delete("history", null, null);
	}

	/**
	 * If the newest row already has the same pagename, that row gets the new product, title and
	 * time instead of a new insert, so visits A, A, B give two rows while A, B, A give three.
	 * Returns the row id; insert returns -1 on failure.
	 */
	public static long recordVisit(Context context, String productId,
			String pagename, String pagetitle) {

		long rowId = 0;
		ContentValues values = new ContentValues();
		SQLiteDatabase db = UserDatabase.getHelper(context)
				.getWritableDatabase();
		// The newest row is read before any write, so the comparison sees the previous visit.
		Cursor c = queryLatest(context, new String[] { "id as _id", "pagename" });
		values.put("product_id", productId);
		values.put("pagename", pagename);
		values.put("pagetitle", pagetitle);
		values.put("date", System.currentTimeMillis());

		// pagename must be non-null, since equals is called on it.
		if (c.moveToFirst() && pagename.equals(c.getString(1))) {
			long id = c.getLong(0);
			db.update("history", values, "id = " + String.valueOf(id), null);
			rowId = id;
		}

		if (rowId == 0) {
			rowId = db.insert("history", null, values);
		}
		if (!c.isClosed()) {
			c.close();
		}
		return rowId;
	}

	public static Cursor queryAll(Context context, String[] projection) {
		SQLiteQueryBuilder builder = createBuilder();
		return builder.query(UserDatabase.getHelper(context)
				.getReadableDatabase(), projection, null, null, null, null,
				"date DESC");
	}

	private static SQLiteQueryBuilder createBuilder() {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("history");
		return builder;
	}

	public static void deleteByProductId(Context context, String id) {
		UserDatabase.getHelper(context).getWritableDatabase()
				.delete("history", "product_id=?", new String[] { id });
	}

	/**
	 * The limit "1" returns only the newest row; an empty table gives an empty cursor.
	 */
	public static Cursor queryLatest(Context context, String[] projection) {
		SQLiteQueryBuilder builder = createBuilder();
		return builder.query(UserDatabase.getHelper(context)
				.getReadableDatabase(), projection, null, null, null, null,
				"date DESC", "1");
	}

	/**
	 * Deletes history rows whose page can no longer be found. With no product id, the localized
	 * file must exist. For an unknown product, the row is always removed. For a product without a
	 * feed URL, the page must be in its pages table. For a feed product, the row is removed only
	 * when the product has a feed URL and the feed gives position 0.
	 */
	public static void removeStale(Context context) {
		Cursor c = queryAll(context, COLUMNS);
		while (c.moveToNext()) {

			String productId = c.getString(1);
			String pagename = c.getString(2);

			boolean remove;
			// A null product_id marks a page outside any product, which is checked as a localized
			// file.
			if (productId == null) {
				remove = !XaverApplication.getLocalizedFile(pagename).exists();
			} else {
				ProductStore.Product product = ProductStore.getProductById(productId);
				if (product != null) {
					if (TextUtils.isEmpty(product.feedUrl)) {
						remove = PagesTable.getPageKey(productId, pagename) == -1;
					} else {
						remove = product.hasFeedUrl()
								&& FeedTable.getPosition(productId, pagename) == 0;
					}
				} else {
					remove = true;
				}
			}

			// Stale rows are deleted one at a time by id while the reading cursor is still open.
			if (remove) {
				int id = c.getInt(0);
				new StringBuilder("  L\u00f6sche Verlaufseintrag, id=").append(id).append(", pagename=").append(pagename);
				UserDatabase.getHelper(context).getWritableDatabase().delete("history", "id=?",
						new String[] { String.valueOf(id) });
			}
		}
		c.close();
	}

}
