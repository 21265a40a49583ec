package de.dorvaza.quickandeasy.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.dorvaza.quickandeasy.XaverConfig;

import java.util.Iterator;

public final class PostingsTable {

	/**
	 * Joins the postings to the lexicon on lexikon_id and keeps only the word ids read from column
	 * 0 of the cursor. The cursor is read from its current position to the end, so it is used up
	 * afterwards. A cursor with no rows left gives an empty result.
	 */
	public static Cursor queryPostings(String productId, String pagetypeId, String[] projection, Cursor cursor) {
		String lexikonTableName = WordLexicon.lexikonTableName(productId, pagetypeId);
		String postingsTableName = postingsTableName(productId, pagetypeId);
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(postingsTableName + " p" + " LEFT JOIN " + lexikonTableName + " l" + " ON p.lexikon_id = l.id");
		StringBuilder wordIds = new StringBuilder();
		while (cursor.moveToNext()) {
			wordIds.append(wordIds.length() == 0 ? "lexikon_id IN (" : ",").append(cursor.getLong(0));
		}
		wordIds.append(wordIds.length() == 0 ? "lexikon_id IN ()" : ")");
		SQLiteDatabase productDatabase = DatabaseManager.getInstance().getProductDatabase();
		return queryBuilder.query(productDatabase, projection, wordIds.toString(), null, null, null, null);
	}

	/**
	 * For example, ("12", "a") gives "p12_a_postings".
	 */
	public static String postingsTableName(String productId, String pagetypeId) {
		return String.format("p%s_%s_postings", productId, pagetypeId);
	}

	/**
	 * Drops one postings table per search term name in XaverConfig.searchTerms.
	 */
	public static void dropPostings(SQLiteDatabase db, String productId) {
		Iterator<XaverConfig.SearchTerm> iterator = XaverConfig.searchTerms.iterator();
		while (iterator.hasNext()) {
			XaverConfig.SearchTerm term = iterator.next();
			db.execSQL("DROP TABLE main." + postingsTableName(productId, term.name));
		}
	}
}
