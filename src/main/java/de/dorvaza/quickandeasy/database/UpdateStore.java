/*
 * Stores pending update records keyed by product id in the account database's "updates" table.
 * Reads and writes follow the order of COLUMNS: readUpdate reads positions 0 to 6, and
 * toContentValues writes positions 1 to 6. Lookups, updates and deletes all match on productid
 * rather than on the row id.
 */
package de.dorvaza.quickandeasy.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

public final class UpdateStore {

   /**
    * Defaults: version, id and sizes are 0, and updateStatus is -1.
    */
   public static class UpdateInfo {
      public String productId;
      public int newVersion = 0;
      public String newVersionDisplay;
      public int id = 0;
      public long transferSize = 0;
      public long neededSize = 0;
      public int updateStatus = -1;
   }

   /**
    * Returns the new row id, or -1 when the insert fails.
    */
   public static long insertUpdate(UpdateInfo value) {
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getAccountDatabase();
      return db.insert("updates", null, toContentValues(value));
   }

   /**
    * Reads by position, so the cursor must use COLUMNS; position 0 is the id aliased as _id.
    */
   private static UpdateInfo readUpdate(Cursor cursor) {
      int col = 0;
      UpdateInfo updateInfo = new UpdateInfo();
      updateInfo.id = cursor.getInt(col++);
      updateInfo.productId = cursor.getString(col++);
      updateInfo.newVersion = cursor.getInt(col++);
      updateInfo.newVersionDisplay = cursor.getString(col++);
      updateInfo.transferSize = cursor.getLong(col++);
      updateInfo.neededSize = cursor.getLong(col++);
      updateInfo.updateStatus = cursor.getInt(col++);
      return updateInfo;
   }

   /**
    * Null when no row exists; with several rows for the id, only the first read is returned. The
    * empty selection string adds no condition.
    */
   public static UpdateInfo getUpdateForProduct(String productId) {
      SQLiteQueryBuilder queryBuilder = createQueryBuilder();
      queryBuilder.appendWhere("productid=");
      queryBuilder.appendWhereEscapeString(productId);
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getAccountDatabase();
      Cursor cursor = queryBuilder.query(db, COLUMNS, "", null,
         null, null, null);
      UpdateInfo result = null;
      if (cursor.moveToFirst())
         result = readUpdate(cursor);
      cursor.close();
      return result;
   }

   public static List<UpdateInfo> getAllUpdates() {
      SQLiteQueryBuilder queryBuilder = createQueryBuilder();
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getAccountDatabase();
      Cursor cursor = queryBuilder.query(db, COLUMNS, null, null, null,
         null, null);
      ArrayList<UpdateInfo> updates = new ArrayList<UpdateInfo>();
      while (cursor.moveToNext()) {
         updates.add(readUpdate(cursor));
      }
      cursor.close();
      return updates;
   }

   public static void deleteUpdate(final String productId) {
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getAccountDatabase();
      db.delete("updates", "productid=?", new String[] {productId});
   }

   /**
    * True for an empty local product list. Runs one query per local product and stops at the first
    * one without an update; feed products are not checked.
    */
   public static boolean hasUpdateForAllProducts() {
      List<ProductStore.Product> productList = ProductStore.getLocalProducts();
      for (ProductStore.Product product : productList)
         if (UpdateStore.getUpdateForProduct(product.productId) == null)
            return false;
      return true;
   }

   /**
    * Matches rows by productid, so every row for that product gets the same values; the id field
    * is not written.
    */
   public static void updateUpdate(UpdateInfo update) {
      DatabaseManager.getInstance().getAccountDatabase().update("updates",
         toContentValues(update), "productid=?",
         new String[] {update.productId});
   }

   private static ContentValues toContentValues(UpdateInfo value) {
      // Spalte 0 ("id as _id") wird nicht geschrieben.
      int col = 1;
      ContentValues values = new ContentValues();
      values.put(COLUMNS[col++], value.productId);
      values.put(COLUMNS[col++], value.newVersion);
      values.put(COLUMNS[col++], value.newVersionDisplay);
      values.put(COLUMNS[col++], value.transferSize);
      values.put(COLUMNS[col++], value.neededSize);
      values.put(COLUMNS[col++], value.updateStatus);
      return values;
   }

   private static SQLiteQueryBuilder createQueryBuilder() {
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables("updates");
      return queryBuilder;
   }

   /**
    * Prueft, ob ein auf dem Server verfügbares Update zu diesem Produkt in updates
    * eingetragen ist.
    * @param id
    *           Produkt-Id.
    * @return true, wenn für diese Produkt-Id ein Update vorliegt, sonst false.
    */
   public static boolean hasUpdate(String id) {
      // Only tests that a row exists; its status and version are not looked at.
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getAccountDatabase();
      Cursor cursor = db.query("updates", new String[] {"productid"},
         "productid=?", new String[] {id}, null, null, null);
      boolean result = cursor.moveToFirst();
      cursor.close();
      return result;
   }

   public final static String NO_ORDER = null;
   /**
    * Position 0 aliases id as _id for reading and is never written.
    */
   public final static String[] COLUMNS = new String[] {"id as _id",
      "productid", "newversion", "newversiondisplay", "filesizetransfer",
      "filesizeneeded", "updateStatus"};
}
