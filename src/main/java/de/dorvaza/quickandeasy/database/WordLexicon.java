/*
 * Builds and queries word lexicons for search. Per-product tables p<id>_<role>_lexikon live in the
 * products database, and feed words go into the feeds database's lexikon table. rebuild merges the
 * installed products' words and the feed words into ww_lexikon on a background thread.
 * buildSearchCursor unions one SELECT per installed product and search term, plus feeds.lexikon
 * for the configured main field, under a single LIMIT; queryWords and queryPrefix read one table
 * each. The static flags building and cancelled link rebuild with cancelBuild, and the build
 * thread clears both when it ends.
 */
package de.dorvaza.quickandeasy.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig;
import de.dorvaza.quickandeasy.XaverConfig.QueryOperators;
import de.dorvaza.quickandeasy.XaverConfig.SearchField;
import de.dorvaza.quickandeasy.XaverConfig.SearchTerm;
import de.dorvaza.quickandeasy.database.ProductStore.Product;
import de.dorvaza.quickandeasy.feed.FeedUpdateTask;
import de.dorvaza.quickandeasy.feed.PlainTextSerializer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.xml.sax.InputSource;

public class WordLexicon
{
  public static final String TAG = "WordLexicon";

  public static volatile boolean building = false;

  private static volatile boolean cancelled = false;


  /**
   * "wholeword" is searched as a prefix; the operator's ? is replaced by the escaped,
   * wildcard-wrapped text. Returns null when no installed products exist and the field is not the
   * main one.
   */
  public static Cursor buildSearchCursor (SearchField searchField, String columns, String searchText) {

    String queryOperatorConstant = searchField.queryOperators.operator;
    if (queryOperatorConstant.equals("wholeword"))
      queryOperatorConstant = "prefix";
    StringBuilder queryOperator = new StringBuilder();
    queryOperator.append("WHERE word ").append(QueryOperators.SQL_OPERATORS.get(queryOperatorConstant)).append(" ");
    // the search text goes into the query as an escaped string literal
    String selection = queryOperator.toString().replace("?", DatabaseUtils.sqlEscapeString(String.format(QueryOperators.SQL_WILDCARDS.get(queryOperatorConstant),
      QueryOperators.stripWildcards(searchText))));
    String maxResults = String.valueOf(searchField.termLimit.limit);
    ArrayList<String> subQueries = productQueries(searchField, columns, selection);
    // This is an identity comparison, so feeds.lexikon is included only for the exact configured
    // field object.
    if (XaverApplication.getConfiguration().searchConfig.searchFieldRef.searchField == searchField) {

      StringBuilder queryBuilder = new StringBuilder();
      queryBuilder.append("SELECT ").append(columns).append(" FROM ");
      queryBuilder.append("feeds.lexikon").append(" ").append(selection);
      subQueries.add(queryBuilder.toString());
    }
    if (subQueries.size() == 0)
      return null;
    else {

      // The LIMIT applies to the whole union, and UNION also drops duplicate words found in
      // several tables.
      StringBuilder query = unionQuery(subQueries, maxResults);
      // Runs on the products connection because feeds.lexikon is reachable there through the
      // attached feeds schema.
      return DatabaseManager.getInstance().getProductDatabase().rawQuery(query.toString(), null);
    }
  }

  /**
   * searchRanking is 0, so only selectionArgs[0] is used. The operator is derived from that word,
   * starting from queryType. The operator text carries the ? placeholder, which is bound to the
   * wildcard-wrapped word.
   */
  public static Cursor queryWords (String productId, String role, String[] projection,
    String[] selectionArgs, String queryType, SearchField searchField)
  {
    SQLiteDatabase database = DatabaseManager.getInstance().getProductDatabase();
    SQLiteQueryBuilder builder = newQueryBuilder(lexikonTableName(productId, role));
    String queryOp = queryType;
    int searchRanking = 0;
    List<String> queryWords = new ArrayList<String>();
    StringBuilder where = new StringBuilder();
    for (int i = 0; i <= searchRanking; i++) {

      String queryWord = selectionArgs[i];
      if (where.length() > 0)
        where.append(" OR ");
      queryOp = searchField.queryOperators.translateOperator(queryWord, queryOp);
      where.append("word").append(QueryOperators.SQL_OPERATORS.get(queryOp));
      queryWords.add(String.format(QueryOperators.SQL_WILDCARDS.get(queryOp), QueryOperators.stripWildcards(queryWord)));
    }

    String whereFinal = null;
    String[] whereArgs = null;
    // The loop always runs once, so this is always true; selectionArgs must therefore have at
    // least one element.
    if (where.length() > 0) {

      whereFinal = where.toString();
      whereArgs = queryWords.toArray(new String[queryWords.size()]);
    }
    return builder.query(database, projection, whereFinal, whereArgs, null, null, "word ASC");
  }

  public static Cursor queryPrefix(String[] projection, String keywordPrefix, String limit)
  {
    // keywordPrefix is escaped, but any % or _ inside it still acts as a LIKE wildcard; the limit
    // string is passed through to the query.
    SQLiteQueryBuilder queryBuilder = newQueryBuilder("ww_lexikon");
    queryBuilder.appendWhere("word LIKE ");
    queryBuilder.appendWhereEscapeString(keywordPrefix + "%");
    return queryBuilder.query(DatabaseManager.getInstance().getProductDatabase(), projection, null, null, null, null, "word ASC", limit);
  }

  private static SQLiteQueryBuilder newQueryBuilder (String tableName) {

    SQLiteQueryBuilder result = new SQLiteQueryBuilder();
    result.setTables(tableName);
    return result;
  }

  public static String lexikonTableName (String productId, String role) {

    // For example, productId "12" and role "title" give "p12_title_lexikon".
    return String.format("p%s_%s_lexikon", productId, role);
  }

  private static StringBuilder unionQuery(ArrayList<String> subQueries, String limit) {

    StringBuilder result = new StringBuilder();
    for (String subQuery : subQueries) {
      if (result.length() > 0)
        result.append(" UNION ");
      result.append(subQuery);
    }

    // For example, subqueries A and B with limit "50" give "A UNION B LIMIT 50".
    return result.append(" LIMIT ".concat(limit));
  }

  public static void cancelBuild() {

    // A call while no build runs is ignored, so it cannot cancel a build started later.
    if (building)
      cancelled = true;
  }

  public static void dropLexikonTables (SQLiteDatabase database, String productId) {

    // Drops one table per configured search term in the main schema; without IF EXISTS, a missing
    // table makes execSQL throw.
    for (SearchTerm term : XaverConfig.searchTerms)
      database.execSQL("DROP TABLE main." + lexikonTableName(productId, term.name));
  }

  /**
   * Starts a new thread on every call. If a build is already running, that thread returns at once;
   * the flag is checked and set in one step, so two threads never build at the same time.
   */
  public static void rebuild(final boolean includeFeedProducts) {

    Thread thread = new Thread("BuildWWLexikonThread")
    {
      public final void run() {

        boolean start;
        // Checking and setting the flag under the class lock lets only one thread start; the
        // others skip the whole body.
        synchronized (WordLexicon.class) {
          start = !building;
          if (start)
            building = true;
        }
        if (start) {
          try {
            if (includeFeedProducts) {

			          PlainTextSerializer serializer = new PlainTextSerializer();
			          org.ccil.cowan.tagsoup.Parser parser = FeedUpdateTask.createXmlReader(serializer);
			          SQLiteDatabase lexikonDatabase = DatabaseManager.getInstance().getFeedDatabase();
			          SQLiteStatement insertLexikon = lexikonDatabase.compileStatement("insert or ignore into lexikon values(?)");
			          // Clears the feed lexicon before the loop; each product's inserts then run
			          // in their own transaction.
			          lexikonDatabase.execSQL("DELETE FROM lexikon");
			          for (Product product : ProductStore.getFeedProducts()) {
			            if (cancelled)
			              break;
			            new StringBuilder("Übertrage lexikon-Wörter für Feed, display=").append(product.displayName);

              Cursor feedCursor = null;
              try {
                lexikonDatabase.beginTransactionNonExclusive();
                feedCursor = FeedTable.createBuilder(product.productId)
                  .query(lexikonDatabase, new String[] { "title", "content" }, null, null, null, null,
                  "date DESC, position ASC");
                // When cancelled ends this loop, the transaction is still marked successful, so
                // the words read so far for this product are kept.
                while (feedCursor.moveToNext() && !cancelled) {
                  String title = feedCursor.getString(0);
                  FeedUpdateTask.insertTerms(title, insertLexikon, null);
                  String content = feedCursor.getString(1);
                  // Each item's HTML content is parsed to plain text, and the words in
                  // serializer.text are inserted with insert or ignore.
                  parser.parse(new InputSource(new StringReader(content)));
                  FeedUpdateTask.insertTerms(serializer.text, insertLexikon, null);
                }
                lexikonDatabase.setTransactionSuccessful();
              }
              catch (CancellationException ce) {
                // Ending without setTransactionSuccessful rolls back this product's inserts; the
                // outer loop then continues with the next product.
                if (lexikonDatabase.inTransaction())
                  lexikonDatabase.endTransaction();
              }
              catch (Exception e) {
                if (lexikonDatabase.inTransaction())
                  lexikonDatabase.endTransaction();
              }
              finally {
                if (feedCursor != null)
                  feedCursor.close();
                if (lexikonDatabase.inTransaction())
                  lexikonDatabase.endTransaction();
              }
		          }
		          insertLexikon.close();
            }
            SQLiteDatabase wwLexikonDatabase = DatabaseManager.getInstance().getProductDatabase();
            // Dropped and rebuilt on every build; if the build stops before the final step,
            // ww_lexikon stays partly filled and unindexed.
            wwLexikonDatabase.execSQL("drop table if exists ww_lexikon");
            wwLexikonDatabase.execSQL(String.format("create table %1$s (%2$s TEXT PRIMARY KEY)", "ww_lexikon", "word"));

            List<Product> instProducts = ProductStore.getInstalledProducts();
            // Roles come from the first configured search field; a product lacking one of these
            // tables makes execSQL throw, which ends the build through the general catch.
            SearchField termTypeSearchField = XaverApplication.getConfiguration().searchConfig.searchFields.get(0);
            for (Product product : instProducts) {
              for (SearchTerm term : termTypeSearchField.termLimit.terms) {
                if (cancelled)
                  throw new CancellationException();
                new StringBuilder("Übertrage Lexikoneinträge ins ww_lexikon, productId=").append(product.productId).append(", role=").append(term.name);
                String select = String.format("select %1$s from %2$s",
                  "word", lexikonTableName(product.productId, term.name));
                String insert = String.format("insert or ignore into %1$s %2$s",
                  "ww_lexikon", select);
                wwLexikonDatabase.execSQL(insert);
              }
            }

            // Feed words are copied row by row, with conflicts ignored, because they come through
            // a cursor rather than a single INSERT … SELECT.
            Cursor cursor = FeedTable.queryLexikonWords();
            while (cursor.moveToNext()) {
              if (cancelled) {
                cursor.close();
                throw new CancellationException();
              }
              ContentValues values = new ContentValues();
              values.put("word", cursor.getString(0));
              wwLexikonDatabase.insertWithOnConflict("ww_lexikon", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            cursor.close();

            // The index is created after the bulk inserts, so it is built once rather than updated
            // per row.
            wwLexikonDatabase.execSQL(String.format("create index %1$s_index on %2$s(%3$s)",
              "ww_lexikon", "ww_lexikon", "word"));
          }
          catch (CancellationException ce) {

          } catch (Exception e) {

          } finally {
            // Resetting both flags lets the next rebuild start and keeps a stale cancel request
            // from stopping it.
            building = false;
            cancelled = false;
          }
        }
      }
    };

    thread.start();
  }

  /**
   * Produces one SELECT per installed product and term, so 2 products with 3 terms give 6
   * subqueries.
   */
  private static ArrayList<String> productQueries(SearchField searchField, String columns, String selection)
  {
    ArrayList<String> result = new ArrayList<String>();
    List<Product> instProducts = ProductStore.getInstalledProducts();
    List<SearchTerm> searchTerms = searchField.termLimit.terms;
    for (Product product : instProducts) {

      for (SearchTerm term : searchTerms) {

        StringBuilder subQuery = new StringBuilder();
        subQuery.append("SELECT ").append(columns).append(" FROM ");
        subQuery.append(lexikonTableName(product.productId, term.name)).append(" ").append(selection);
        result.add(subQuery.toString());
      }
    }
    return result;
  }
}
