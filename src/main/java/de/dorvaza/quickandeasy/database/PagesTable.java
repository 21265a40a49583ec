/*
 * Reads a product's page rows from "p<id>_pages" in the product database, looked up by numeric id
 * or by escaped pagename, and sorted by pagetitle ascending. Content can be read as a total length
 * or as substring chunks, so callers can fetch it in parts. getPageKey, which HistoryTable and
 * NotesTable use to test whether a page still exists, builds its projection through
 * withRequiredColumns.
 */
package de.dorvaza.quickandeasy.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.content.PageLoader;
import de.dorvaza.quickandeasy.util.Utils;

import java.util.Collection;
import java.util.List;

public class PagesTable {

	public static final String[] COLUMNS = { "id", "pagename", "pagetitle", "content", "orisize", "deleted", "read" };

	private static final String TAG = "PagesTable";

	private static final String[] PAGENAME_COLUMNS = { "pagename" };
	private static final String[] TITLE_COLUMNS = { "pagetitle" };

	/**
	 * The page must exist, because the cursor is read without checking moveToFirst. SQLite length
	 * counts characters for text and bytes for blobs.
	 */
	public static int getContentLength(String id, String pagename) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		queryBuilder.appendWhere("pagename=");
		queryBuilder.appendWhereEscapeString(pagename);
		String[] projection = new String[] { "length(content)" };
		Cursor c = queryBuilder.query(DatabaseManager.getInstance().getProductDatabase(), projection, null, null, null,
				null, "pagetitle ASC");
		c.moveToFirst();
		int length = c.getInt(0);
		c.close();
		return length;
	}

	private static Cursor queryById(String id, String[] columns, long pageId) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		queryBuilder.appendWhere("id=" + String.valueOf(pageId));
		return queryBuilder.query(DatabaseManager.getInstance().getProductDatabase(), columns, null, null, null, null,
				"pagetitle ASC");
	}

	public static Cursor queryByPagename(String id, String[] columns, String pagename) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		queryBuilder.appendWhere("pagename=");
		queryBuilder.appendWhereEscapeString(pagename);
		return queryBuilder.query(DatabaseManager.getInstance().getProductDatabase(), columns, null, null, null, null,
				"pagetitle ASC");
	}

	/**
	 * For ids [4,9] the selection is "id IN (4,9)". An empty collection gives "1 = 0", which
	 * matches no row and avoids writing "id IN ()".
	 */
	public static Cursor queryByIds(String id, String[] columns, Collection<Long> ids) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		StringBuilder pageIdsAsList = new StringBuilder();
		if (ids.size() > 0) {
			for (Long pageId : ids) {
				if (pageIdsAsList.length() == 0) {
					pageIdsAsList.append("id IN (");
				} else {
					pageIdsAsList.append(",");
				}
				pageIdsAsList.append(pageId);
			}
			pageIdsAsList.append(")");
		} else {
			pageIdsAsList.append("1 = 0");
		}
		return queryBuilder.query(DatabaseManager.getInstance().getProductDatabase(), columns,
				pageIdsAsList.toString(), null, null, null, "pagetitle ASC");
	}

	/**
	 * Returns "" when no page has that id.
	 */
	public static String getPagename(String productId, long pageId) {
		String name = "";
		Cursor cursor = queryById(productId, PAGENAME_COLUMNS, pageId);
		if (cursor.moveToFirst()) {
			name = cursor.getString(0);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return name;
	}

	public static void dropTable(SQLiteDatabase db, String productId) {
		db.execSQL("DROP TABLE main." + tableName(productId));
	}

	public static boolean hasTable(String productId) {
		SQLiteDatabase db = DatabaseManager.getInstance().getProductDatabase();
		String tableName = tableName(productId);
		return DatabaseManager.Database.hasTable(db, tableName);
	}

	/**
	 * SQLite substr is 1-based, so row is a 1-based start offset and each call returns at most
	 * 1,000,000 units. Row 1 gives the first chunk and row 1000001 gives the next. The page must
	 * exist, because moveToFirst is not checked.
	 */
	public static byte[] getContentChunk(int row, String id, String pagename) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		queryBuilder.appendWhere("pagename=");
		queryBuilder.appendWhereEscapeString(pagename);
		String[] projection = new String[] { "substr(content, " + row + ", 1000000)" };
		Cursor c = queryBuilder.query(DatabaseManager.getInstance().getProductDatabase(), projection, null, null, null,
				null, "pagetitle ASC");
		c.moveToFirst();
		byte[] data = c.getBlob(0);
		c.close();
		return data;
	}

	/**
	 * Adds the configured search term column and, if set, its synonym column to the given columns when they are
	 * missing.
	 */
	public static String[] withRequiredColumns(String[] columns) {
		List<String> columnList = Utils.listOf(columns);
		String termColumn = XaverApplication.getConfiguration().searchConfig.termConfig.term.column;
		String synonymColumn = XaverApplication.getConfiguration().searchConfig.termConfig.term.synonymColumn;
		// The term column is always added when absent, while the synonym column is added only when
		// it is non-empty. For example, ["pagename"] with term "title" and no synonym becomes
		// ["pagename","title"].
		if (!columnList.contains(termColumn)) {
			columnList.add(termColumn);
		}
		if (!TextUtils.isEmpty(synonymColumn) && !columnList.contains(synonymColumn)) {
			columnList.add(synonymColumn);
		}
		return columnList.toArray(new String[columnList.size()]);
	}

	public static String tableName(String productId) {
		return String.format("p%s_pages", productId);
	}

	public static String getPagetitle(String id, long pageId) {
		String pagetitle = "";
		Cursor c = queryById(id, TITLE_COLUMNS, pageId);
		if (c.moveToFirst()) {
			pagetitle = c.getString(0);
		}
		if (!c.isClosed()) {
			c.close();
		}
		return pagetitle;
	}

	/**
	 * Reads m_ArtNr of the first matching row; the page must exist, and a NULL value returns null.
	 */
	public static String getArtNr(String id, String pagename) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		queryBuilder.appendWhere("pagename=");
		queryBuilder.appendWhereEscapeString(pagename);
		String articleNr = null;
		Cursor c = queryBuilder.query(DatabaseManager.getInstance().getProductDatabase(), new String[] { "m_ArtNr" },
				null, null, null, null, "pagetitle ASC");
		c.moveToFirst();
		articleNr = c.getString(0);
		c.close();
		return articleNr;
	}

	/**
	 * Returns the value of the third projected column for the matching page, or -1 when none
	 * matches; the removeStale methods treat -1 as a missing page.
	 */
	public static long getPageKey(String productId, String pagename) {
		Cursor c = queryByPagename(productId, withRequiredColumns(PageLoader.PROJECTION_COLUMNS), pagename);
		long pageId = -1;
		if (c.moveToFirst()) {
			pageId = c.getLong(2);
		}
		c.close();
		return pageId;
	}

	private static SQLiteQueryBuilder createBuilder(String id) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName(id));
		return queryBuilder;
	}
}
