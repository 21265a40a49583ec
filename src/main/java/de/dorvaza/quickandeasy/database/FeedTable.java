/*
 * Reads and updates per-product feed tables in the feed database, each named "p" + product id +
 * "_feed". Every query sorts rows newest date first, then by ascending position. Methods that open
 * their own cursor close it and return one value or an Entry from the first row. Columns are read
 * by index, so readEntry, getPosition and getGuidAtPosition depend on the order of COLUMNS.
 * markRead, countUnread and dropTable build the same table name.
 */
package de.dorvaza.quickandeasy.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import de.dorvaza.quickandeasy.XaverConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeedTable {

	/**
	 * Order matters: guid is read at index 0, position at 1, title at 2, read at 3 and new at 4.
	 */
	public static final String[] COLUMNS = { "guid", "position", "title", "read", "new" };

	private static final String TAG = "FeedTable";

	/**
	 * Returns the position of the first row whose guid equals pagename, or 0 when no row matches;
	 * HistoryTable and NotesTable read a 0 from here as a missing page.
	 */
	public static int getPosition(String productId, String pagename) {
		SQLiteQueryBuilder queryBuilder = createBuilder(productId);
		queryBuilder.appendWhere("guid = ");
		// appendWhereEscapeString writes the name as a quoted SQL literal, so quotes inside it
		// stay part of the value.
		queryBuilder.appendWhereEscapeString(pagename);

		Cursor entryCursor = queryBuilder.query(
				DatabaseManager.getInstance().getFeedDatabase(), COLUMNS, null,
				null, null, null, "date DESC, position ASC");

		int position = 0;
		if (entryCursor.moveToFirst()) {
			position = entryCursor.getInt(1);
		}
		entryCursor.close();

		return position;
	}

	/**
	 * Reads the fixed table "lexikon" rather than a per-product table; the caller must close the
	 * returned cursor.
	 */
	public static Cursor queryLexikonWords() {
		SQLiteDatabase feedDatabase = DatabaseManager.getInstance()
				.getFeedDatabase();
		return feedDatabase.rawQuery("select word from lexikon", null);
	}

	/**
	 * Takes the database as a parameter so callers can pass one they already hold; queryFeed
	 * passes the shared feed database.
	 */
	public static Cursor queryWith(SQLiteDatabase db, String id,
			String[] columns) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		return queryBuilder.query(db, columns, null, null, null, null,
				"date DESC, position ASC");
	}

	public static Cursor queryFeed(String id, String[] columns) {
		return queryWith(DatabaseManager.getInstance().getFeedDatabase(), id,
				columns);
	}

	public static Cursor queryByGuid(String id, String[] columns, String guid) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		queryBuilder.appendWhere("guid = ");
		queryBuilder.appendWhereEscapeString(guid);

		return queryBuilder.query(DatabaseManager.getInstance()
				.getFeedDatabase(), columns, null, null, null, null,
				"date DESC, position ASC");
	}

	/**
	 * Each term becomes (title LIKE '%t%' OR content LIKE '%t%'), and the groups are joined by OR,
	 * so a row matching any term is returned. For terms ["salt", "egg"] the clause is (title LIKE
	 * '%salt%' OR content LIKE '%salt%') OR (title LIKE '%egg%' OR content LIKE '%egg%'). An empty
	 * list leaves the selection empty, so no WHERE is added and every row is returned.
	 */
	public static Cursor searchByTerms(String id, String[] columns,
			List<String> terms) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		StringBuilder where = new StringBuilder();
		for (String term : terms) {
			if (where.length() > 0) {
				where.append(" OR ");
			}
			where.append("(");
			term = XaverConfig.QueryOperators.stripWildcards(term);
			where.append("title LIKE ");
			// appendEscapedSQLString quotes the whole pattern and doubles any single quotes, so
			// the term stays a literal.
			DatabaseUtils.appendEscapedSQLString(where, "%" + term + "%");
			where.append(" OR ");
			where.append("content LIKE ");
			DatabaseUtils.appendEscapedSQLString(where, "%" + term + "%");
			where.append(")");
		}
		return queryBuilder.query(DatabaseManager.getInstance()
				.getFeedDatabase(), columns, where.toString(), null, null,
				null, "date DESC, position ASC");
	}

	/**
	 * read is stored as an integer, so the boolean is bound as "1" or "0".
	 */
	public static Cursor queryByReadState(String id, String[] columns,
			boolean read) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		return queryBuilder.query(DatabaseManager.getInstance()
				.getFeedDatabase(), columns,
				"read = ?", new String[] { read ? "1" : "0" }, null,
				null, "date DESC, position ASC");
	}

	/**
	 * The id is inserted into the table name without escaping.
	 */
	public static SQLiteQueryBuilder createBuilder(String id) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(String.format("p%1$s_feed", id));
		return queryBuilder;
	}

	/**
	 * The cursor must come from a query that projects COLUMNS in that order.
	 */
	private static Entry readEntry(Cursor c) {
		Entry entry = new Entry();
		entry.guid = c.getString(0);
		entry.read = c.getInt(3);
		entry.isNew = c.getInt(4);
		entry.position = c.getInt(1);
		entry.title = c.getString(2);
		return entry;
	}

	/**
	 * Linear scan that returns the first entry with an equal guid, or null for no match or an
	 * empty list.
	 */
	public static Entry findEntry(List<Entry> feed, String entryId) {
		Iterator<Entry> iterator = feed.iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			if (entry.guid.equals(entryId)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Inverse of getPosition: returns the guid of the first row at that position, or "" when there
	 * is none.
	 */
	public static String getGuidAtPosition(String id, long position) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		queryBuilder.appendWhere("position = " + String.valueOf(position));

		Cursor entryCursor = queryBuilder.query(
				DatabaseManager.getInstance().getFeedDatabase(), COLUMNS, null,
				null, null, null, "date DESC, position ASC");

		String guid = "";
		if (entryCursor.moveToFirst()) {
			guid = entryCursor.getString(0);
		}
		entryCursor.close();
		return guid;
	}

	/**
	 * An empty table gives an empty list.
	 */
	public static ArrayList<Entry> queryAll(SQLiteDatabase db, String id) {
		SQLiteQueryBuilder queryBuilder = createBuilder(id);
		Cursor c = queryBuilder.query(db, COLUMNS, null, null, null, null,
				"date DESC, position ASC");

		ArrayList<Entry> data = new ArrayList<Entry>();
		while (c.moveToNext()) {
			Entry entry = readEntry(c);
			data.add(entry);
		}

		c.close();
		return data;
	}

	/**
	 * count(title) skips rows whose title is NULL. Any SQLiteException, such as a missing table,
	 * yields 0.
	 */
	public static int countUnread(String id) {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance()
					.getFeedDatabase();
			Cursor c = db.rawQuery("SELECT count(title) FROM p" + id
					+ "_feed WHERE read = 0", null);
			c.moveToFirst();
			int count = c.getInt(0);
			c.close();
			return count;
		} catch (SQLiteException e) {
			return 0;
		}
	}

	/**
	 * Returns the number of rows changed, which is 0 for an unknown guid.
	 */
	public static int markRead(String id, String pageGuid) {
		ContentValues values = new ContentValues();
		values.put("read", 1);

		return DatabaseManager.getInstance().getFeedDatabase()
				.update(String.format("p%1$s_feed", id), values, "guid=?", new String[] { pageGuid });
	}

	/**
	 * Without IF EXISTS, this throws when the table is missing.
	 */
	public static void dropTable(SQLiteDatabase db, String id) {
		db.execSQL("DROP TABLE " + String.format("p%1$s_feed", id));
	}

	/**
	 * Returns null when the guid is not found.
	 */
	public static Entry getEntryByGuid(String id, String guid) {
		Cursor entryCursor = queryByGuid(id, COLUMNS, guid);
		Entry entry = null;
		if (entryCursor.moveToFirst()) {
			entry = readEntry(entryCursor);
		}
		entryCursor.close();
		return entry;
	}

	/**
	 * Fields mirror COLUMNS; read and isNew keep the integer values from the table.
	 */
	public final static class Entry {
		public String guid;
		public int position;
		public String title;
		public int read;
		public int isNew;
	}
}
