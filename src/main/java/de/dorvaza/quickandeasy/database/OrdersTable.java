/*
 * Reads a product's page order from "p<id>_orders" in the product database. Each row links a
 * page_id to the nextpage_id that follows it, forming a chain. getFirstPageId finds the head as
 * the page no row points to, and getPreviousPageId follows one link backwards. getPageChain walks
 * both ways from a start page to rebuild the whole ordered list, stopping at 0.
 */
package de.dorvaza.quickandeasy.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.util.LinkedList;

public class OrdersTable {

	public static final String TAG = "OrdersTable";
	private static final String[] COLUMNS = { "page_id", "nextpage_id" };

	/**
	 * With rows (3,5) and (5,8), this returns 3, since no row has nextpage_id 3. It returns -1 for
	 * an empty table or when every page is some row's successor.
	 */
	public static long getFirstPageId(String productId) {
		long pageId = -1;
		SQLiteDatabase db = DatabaseManager.getInstance().getProductDatabase();
		String tableName = tableName(productId);
		String sql = "Select page_id FROM " + tableName + " o WHERE NOT EXISTS (SELECT nextpage_id FROM " + tableName
				+ " p WHERE p.nextpage_id=o.page_id)" + "  limit 1";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			pageId = c.getLong(0);
		}
		c.close();
		return pageId;
	}

	/**
	 * Returns 0, not -1, when no row points to pageId.
	 */
	public static long getPreviousPageId(String productId, long pageId) {
		long previousPageId = 0;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName(productId));
		queryBuilder.appendWhere("nextpage_id" + " = " + pageId);

		Cursor orderCursor = queryBuilder.query(DatabaseManager.getInstance().getProductDatabase(), COLUMNS, null,
				null, null, null, null);

		if (orderCursor.moveToFirst()) {
			previousPageId = orderCursor.getLong(0);
		}

		if (!orderCursor.isClosed()) {
			orderCursor.close();
		}

		return previousPageId;
	}

	public static void dropTable(SQLiteDatabase db, String productId) {
		db.execSQL("DROP TABLE main." + tableName(productId));
	}

	public static String tableName(String productId) {
		return String.format("p%s_orders", productId);
	}

	/**
	 * simpleQueryForLong returns the first column of the first row and throws SQLiteDoneException
	 * when no row matches, which ends that walk. For rows (3,5) and (5,8) with start 5, the
	 * backward walk prepends 3, giving [3,5]. The forward walk then appends 8, giving [3,5,8]. Any
	 * value found is added, including a 0 read from the table, before the loop stops on 0.
	 */
	public static LinkedList<Long> getPageChain(String productId, long startPageId) {
		LinkedList<Long> ids = new LinkedList<Long>();
		ids.add(startPageId);
		SQLiteDatabase db = DatabaseManager.getInstance().getProductDatabase();
		String tableName = tableName(productId);
		long current = startPageId;
		// Walk back to the first page, prepending each predecessor
		String sql = "Select page_id FROM " + tableName + " WHERE " + "nextpage_id= ?";
		// The statement is compiled once and re-bound on each step.
		SQLiteStatement statement = db.compileStatement(sql);
		do {
			statement.bindLong(1, current);
			try {
				current = statement.simpleQueryForLong();
				ids.add(0, current);
			} catch (SQLiteDoneException e) {
				current = 0;
			}
			statement.clearBindings();
		} while (current != 0);
		statement.close();

		// Walk forward to the last page, appending each successor
		current = startPageId;
		sql = "Select nextpage_id FROM " + tableName + " WHERE page_id= ?";
		statement = db.compileStatement(sql);
		do {
			statement.bindLong(1, current);
			try {
				current = statement.simpleQueryForLong();
				ids.add(current);
			} catch (SQLiteDoneException e) {
				current = 0;
			}
			statement.clearBindings();
		} while (current != 0);
		statement.close();

		return ids;
	}
}
