/*
 * Keeps a lazily created single Database that knows the three SQLite files (products, account,
 * feeds) under the app base directory. It caches one connection per name. Every getter goes
 * through openDatabase, which reopens a connection that is missing, closed or read-only. When the
 * products connection is opened, feeds.sqlite is attached to it under the schema name "feeds". The
 * table-creation methods use these getters, so they open connections on demand. createFeedTables
 * also uses the account database, deleting product rows whose feed table cannot be created.
 * closeAll empties the cache, and later calls open new connections.
 */
package de.dorvaza.quickandeasy.database;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.database.ProductStore.Product;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class DatabaseManager
{
  private static Database instance;


  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized Database getInstance() {

    if (instance == null)
      instance = new Database();

    return instance;
  }

  public static class Database
  {
    private static final String TAG = "Database";

    /**
     * Keyed by the same names as databaseFiles; only openDatabase adds entries, and closeDatabase
     * removes them.
     */
    private Map<String, SQLiteDatabase> openDatabases = new HashMap<String, SQLiteDatabase>();

    public Map<String, File> databaseFiles = new HashMap<String, File>();


    /**
     * baseDir is read once here; later changes to it are not seen by this instance.
     */
    public Database() {

      databaseFiles.put("products", new File(XaverApplication.baseDir, "products.sqlite"));
      databaseFiles.put("account", new File(XaverApplication.baseDir, "account.sqlite"));
      databaseFiles.put("feeds", new File(XaverApplication.baseDir, "feeds.sqlite"));
    }

    public static void attachDatabase(SQLiteDatabase database, String attachedDatabaseName, String schemaName) {

      // Both values are quoted as SQL string literals, so a path containing quotes stays one
      // literal.
      database.execSQL(String.format("ATTACH DATABASE %s AS %s", DatabaseUtils.sqlEscapeString(attachedDatabaseName), DatabaseUtils.sqlEscapeString(schemaName)));
    }

    public static boolean hasTable(SQLiteDatabase database, String tableName)
    {
      // Counts sqlite_master rows with type 'table' and the given name; unqualified sqlite_master
      // covers the main schema only, not attached ones.
      String sql = SQLiteQueryBuilder.buildQueryString(false, "sqlite_master", new String[] { "COUNT(1)" }, "type = ? and name = ?", null, null, null, "1");
      long count = DatabaseUtils.longForQuery(database, sql, new String[] { "table", tableName });
      return count > 0;
    }

    private synchronized SQLiteDatabase openDatabase(String id) {

      SQLiteDatabase result = null;
      result = openDatabases.get(id);
      // A read-only connection counts as unusable and is replaced by a new read-write connection
      // under the same key.
      if ((result == null || !result.isOpen() || result.isReadOnly())) {
        File dbFile = databaseFiles.get(id);
        String.format("Öffne Datenbank, name=%s, path=%s", id, dbFile);
        result = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
          SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
          | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        if (!result.enableWriteAheadLogging())
          new StringBuilder("Konnte enableWriteAheadLogging nicht auf Datenbank ausführen ausführen, paralleles Ausführen von Queries nicht möglich, path=").append(result.getPath());
        // WordLexicon reads feeds.lexikon through the product connection
        if (id.equals("products"))
          attachDatabase(result, databaseFiles.get("feeds").getAbsolutePath(), "feeds");
        // Cached only after setup, so if opening or attaching throws, no entry is stored for this
        // id.
        openDatabases.put(id, result);
      }
      return result;
    }

    public final synchronized SQLiteDatabase getAccountDatabase() {

      return openDatabase("account");
    }

    public final synchronized void closeDatabase(String id) {

      SQLiteDatabase database = openDatabases.get(id);
      // An unknown or already closed id just has its map entry removed.
      if (database != null && database.isOpen())
        database.close();
      openDatabases.remove(id);
    }

    public final synchronized SQLiteDatabase getProductDatabase() {

      return openDatabase("products");
    }

    public final synchronized SQLiteDatabase getFeedDatabase() {

      return openDatabase("feeds");
    }

    public final void createUpdatesTable() {

      SQLiteDatabase database = getAccountDatabase();
      // IF NOT EXISTS makes repeated calls harmless; updateStatus starts at -1 unless a value is
      // given.
      database.execSQL("CREATE TABLE IF NOT EXISTS updates (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE,"
        + " productid TEXT NOT NULL," + " newversion INTEGER," + " newversiondisplay TEXT," + " filesizetransfer INTEGER," + " filesizeneeded INTEGER,"
        + " updateStatus INTEGER NOT NULL DEFAULT -1)");
    }

    public final void createWwLexikonTable() {

      SQLiteDatabase database = getProductDatabase();
      database.execSQL("CREATE TABLE IF NOT EXISTS ww_lexikon(word TEXT PRIMARY KEY)");
    }

    public final void createFeedTables() {

      SQLiteDatabase database = getFeedDatabase();
      database.execSQL("CREATE TABLE IF NOT EXISTS lexikon(word TEXT PRIMARY KEY)");
      database.execSQL("CREATE INDEX IF NOT EXISTS lexikon_index ON lexikon(word)");
      SQLiteDatabase accountDb = getAccountDatabase();
      // One table per feed product, named p<productId>_feed, so the product id must be usable
      // inside a table name.
      for (Product product : ProductStore.getFeedProducts()) {

        new StringBuilder("  Erzeuge FeedContent-Tabelle, wenn noch nicht vorhanden, table=").append(String.format("p%1$s_feed", product.productId));
        try {
          // If this CREATE fails, the product's row is removed from the account database and the
          // loop moves on to the next product.
          database.execSQL(String.format("CREATE TABLE IF NOT EXISTS p%s_feed(title TEXT, preview TEXT, content TEXT, date INTEGER, author TEXT, read INTEGER, position INTEGER, guid TEXT PRIMARY KEY ASC, new INTEGER, link TEXT, section TEXT)",
            product.productId));
        }
        catch (SQLException e) {

          new StringBuilder("  Konnte Tabelle für FeedContent nicht anlegen, da wahrscheinlich die Produkt-ID nicht als Tabellenname genutzt werden konnte, id=").append(product.productId);
          new StringBuilder("  FeedContent wird aus der account.sqlite Datenbank gelöscht, id=").append(product.productId);
          ProductStore.deleteProductRow(accountDb, product.productId);
        }
      }
    }

    /**
     * Opens or revalidates account, products and feeds in that order; the products connection also
     * gets feeds attached.
     */
    public final synchronized void openDatabases() {

      getAccountDatabase();
      getProductDatabase();
      getFeedDatabase();
    }

    /**
     * Creates the tables that the code itself defines; products and userdata come with the
     * account database from the assets.
     */
    public final void upgradeDatabases() {

      // The updates table goes into the account database, ww_lexikon into products, and lexikon
      // plus the feed tables into feeds.
      createUpdatesTable();
      createWwLexikonTable();
      createFeedTables();
    }

    /**
     * After a login: reopens the connections the login closed and creates the tables of new feed
     * products.
     */
    public final void refreshCache() {

      openDatabases();
      createFeedTables();
    }

    public final void reopen() {

      // Closing first forces fresh connections, even where cached ones are still open and
      // writable.
      closeAll();
      openDatabases();
    }

    public final synchronized void closeAll() {

      // The keys are copied first because closeDatabase removes entries from the map while the
      // loop runs.
      String[] keys = openDatabases.keySet().toArray(new String[0]);
      for (String id : keys)
        closeDatabase(id);
    }
  }
}
