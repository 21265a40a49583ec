/*
 * Reads and writes rows of the "products" table in the account database and turns them into
 * Product objects. Filters split local products (empty feed URL) from feed products, and drop ids
 * on the deleted list or expired ones. Every query starts from createQueryBuilder, and most
 * results go through readProducts, which maps cursor positions in the order of ALL_COLUMNS, so
 * that array and the reader must change together. Deleting a product spans the account database,
 * the product database and files on disk, and either removes the row or keeps it with its version
 * and dates reset.
 */
package de.dorvaza.quickandeasy.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.widget.TextView;

import de.dorvaza.quickandeasy.KioskBuilder;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.util.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ProductStore {
   private static final String DB_TAG = ProductStore.class.getSimpleName()
      + " DB";

   /**
    * Plain row holder with public fields; validity and install state are derived from validTo,
    * feedUrl, currentVersion and the pages table.
    */
   public static class Product {
      public static final String TAG = "Product";

      /**
       * Column names by position; code refers to them by index (0 id, 1 display, 2 currversion, 4
       * validto, 5 eraseon, 6 feedurl, 8 type and so on), so reordering this array changes what
       * every index means.
       */
      public static final String[] COLUMNS = new String[] {"id",
         "display", "currversion", "currversiondisplay", "validto",
         "eraseon", "feedurl", "iconurl", "type", "_id", "subdisplay",
         "position", "descriptionlink", "category", "categorysort",
         "classification"};

      public static final String[] ID_DISPLAY_COLUMNS = {"_id",
         "_display"};

      public int state = 0;
      public String productId;
      public String displayName;
      public String subDisplay;
      public int currentVersion;
      public String currentVersionDisplay;
      /**
       * Expiry time in epoch milliseconds, compared against the current time; 0 means the product
       * never expires.
       */
      public long validTo;
      /**
       * Epoch milliseconds after which an expired product is returned by getProductsToErase.
       */
      public long eraseOn;
      public String feedUrl;
      public String iconUrl;
      /**
       * A type of -1 given to the constructor is replaced by 0 for a product with a feed URL and
       * by 1 otherwise.
       */
      public int type;
      public int position;
      public String descriptionLink;
      public String category;
      public int categorySort;
      public String classification;
      /**
       * No column holds it, so every category row is preceded by the "all" entry.
       */
      public String categoryIconKey;

      public Product() {
      }

      public Product(String productId, String displayName,
         String subDisplay, int currentVersion,
         String currentVersionDisplay, long validTo, long eraseOn,
         String feedUrl, String iconUrl, int type, int position,
         String descriptionLink, String category, int categorySort,
         String classification) {
         this.productId = productId;
         this.displayName = displayName;
         this.subDisplay = subDisplay;
         this.currentVersion = currentVersion;
         this.currentVersionDisplay = currentVersionDisplay;
         this.validTo = validTo;
         this.eraseOn = eraseOn;
         this.feedUrl = feedUrl;
         this.iconUrl = iconUrl;
         this.position = position;
         this.descriptionLink = descriptionLink;
         this.category = category;
         this.categorySort = categorySort;
         this.classification = classification;
         // Example: a row with type -1 and feedUrl "" gets type 1, and the same row with a
         // non-empty feedUrl gets 0. feedUrl is assigned above, so hasFeedUrl already sees it
         // here.
         if (type == -1) // Typ nicht gesetzt: abhaengig von der Feed-URL
            this.type = hasFeedUrl() ? 0 : 1;
         else
            this.type = type;
      }

      public static boolean isNotExpired(long validTo) {
         // validto 0 bedeutet: unbegrenzt.
         if (validTo == 0)
            return true;
         // Strictly greater, so a validTo equal to the current millisecond already counts as
         // expired.
         return validTo > new Date().getTime();
      }

      public final boolean hasFeedUrl() {
         return !TextUtils.isEmpty(feedUrl);
      }

      /**
       * A feed product counts as installed with no further check; a local one needs a nonzero
       * current version or an existing pages table for its id.
       */
      public final boolean isInstalled() {
         if (hasFeedUrl())
            return true;
         return this.currentVersion != 0
            || PagesTable.hasTable(productId);
      }

      /**
       * Returns the last segment of the URL's file part, e.g. a path "/icons/a.png" yields
       * "a.png". If the string cannot be parsed as a URL, the whole iconUrl is returned unchanged.
       */
      public final String getIconFileName() {
         if (iconUrl == null)
            return null;
         try {
            URL url = new URL(iconUrl);
            return new File(url.getFile()).getName();
         } catch (MalformedURLException e) {
            new StringBuilder("Konnte Icon-URL nicht parsen, iconUrl=")
               .append(iconUrl);
         }
         return iconUrl;
      }

      public final File getHtmlFile() {
         return new File(XaverApplication.staticDir, productId
            + ".html");
      }

      /**
       * Null when iconUrl is null or empty; otherwise the file of that name inside the product
       * icons directory.
       */
      public final File getIconFile() {
         return TextUtils.isEmpty(iconUrl) ? null : new File(
            XaverApplication.productIconsDir, getIconFileName());
      }

      public static void setText(TextView textView, String productName) {
         textView.setText(productName);
      }
   }

   /**
    * All rows, with no filter, ordered by the orderBy expression from the product overview
    * settings; the caller closes the cursor.
    */
   private static Cursor queryProducts(String[] columns) {
      return createQueryBuilder().query(
         DatabaseManager.getInstance().getAccountDatabase(), columns,
         null, null, null, null,
         XaverApplication.getConfiguration().settings.gui.productOverview.orderBy);
   }

   private static Cursor queryProductById(String[] columns,
      String productId) {
      SQLiteQueryBuilder queryBuilder = createQueryBuilder();
      // The id is appended as an escaped string literal, so the condition reads id='...' whatever
      // characters the id holds.
      queryBuilder.appendWhere("id=");
      queryBuilder.appendWhereEscapeString(productId);
      return queryBuilder.query(
         DatabaseManager.getInstance().getAccountDatabase(), columns,
         null, null, null, null, null);
   }

   /**
    * Returns "" rather than null when no row has this id.
    */
   public static String getDisplayName(String productId) {
      Cursor cursor = queryProductById(new String[] {Product.COLUMNS[1]},
         productId);
      String result = "";
      if (cursor.moveToFirst())
         result = cursor.getString(0);
      cursor.close();
      return result;
   }

   /**
    * Includes local and feed products, expired ones and ids on the deleted list.
    */
   public static List<Product> getProducts() {
      Cursor cursor = queryProducts(ALL_COLUMNS);
      List<Product> products = readProducts(cursor);
      cursor.close();
      return products;
   }

   /**
    * Arguments are taken by cursor position, not by name: position 9 (the _id alias) is skipped
    * and position 10 (subdisplay) is passed third. The cursor must come from ALL_COLUMNS or a
    * projection in the same order.
    */
   private static List<Product> readProducts(Cursor cursor) {
      List<Product> products = new ArrayList<Product>(
         cursor.getCount());
      while (cursor.moveToNext()) {
         products.add(new Product(cursor.getString(0), cursor
            .getString(1), cursor.getString(10), cursor.getInt(2),
            cursor.getString(3), cursor.getLong(4), cursor
               .getLong(5), cursor.getString(6), cursor
               .getString(7), cursor.getInt(8), cursor.getInt(11),
            cursor.getString(12), cursor.getString(13), cursor
               .getInt(14), cursor.getString(15)));
      }
      return products;
   }

   /**
    * Removes entries in place and returns the same list, so the caller's list changes too; the
    * deleted ids are read once per call.
    */
   private static List<Product> removeExcluded(
      List<Product> localProducts) {
      List<String> productIDsDeleted = XaverApplication
         .getDeletedProductIds();
      Iterator<Product> iterator = localProducts.iterator();
      while (iterator.hasNext()) {
         Product curr = iterator.next();
         if (productIDsDeleted.contains(curr.productId))
            iterator.remove();
      }
      return localProducts;
   }

   /**
    * Works inside non-exclusive transactions on both the account and product databases, so the row
    * change and the dropped tables are committed together at the end; the account transaction is
    * ended before the product one.
    */
   public static void deleteProduct(Context context,
      Product product, boolean retainRow) {
      new StringBuilder("Lösche komplettes Produkt, id=")
         .append(product.productId).append(", display=")
         .append(product.displayName).append(", isInstalled=")
         .append(product.isInstalled());
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getAccountDatabase();
      SQLiteDatabase dbContent = DatabaseManager.getInstance()
         .getProductDatabase();
      db.beginTransactionNonExclusive();
      dbContent.beginTransactionNonExclusive();
      deleteProductTables(product);
      NotesTable.deleteByProductId(context, product.productId);
      HistoryTable.deleteByProductId(context, product.productId);
      // Only local products own an update entry and a documents directory named after their id.
      if (TextUtils.isEmpty(product.feedUrl)) {
         UpdateStore.deleteUpdate(product.productId);
         File productDir = new File(XaverApplication.documentsDir,
            product.productId);
         Utils.deleteRecursively(productDir);
      }
      // With retainRow the row stays, but currversion, validto and eraseon are set to 0; a validto
      // of 0 means the row no longer expires.
      if (!retainRow) {
         deleteProductRow(db, product.productId);
      } else {
         ContentValues values = new ContentValues();
         values.put(Product.COLUMNS[2], 0); // Setze Version auf 0
         values.put(Product.COLUMNS[4], 0);
         values.put(Product.COLUMNS[5], 0);
         updateProductValues(product.productId, values);
         // In kiosk mode a local product is not put on the deleted list, so removeExcluded keeps
         // it. Otherwise its id is appended and saved, which hides it from every list that calls
         // removeExcluded.
         if (!KioskBuilder.isKioskEnabled() || product.hasFeedUrl()) {
            ArrayList<String> deletedIds = XaverApplication
               .getDeletedProductIds();
            deletedIds.add(product.productId);
            XaverApplication.saveDeletedProductIds(deletedIds);
         }
      }
      db.setTransactionSuccessful();
      db.endTransaction();
      dbContent.setTransactionSuccessful();
      dbContent.endTransaction();
   }

   public static void deleteProductRow(SQLiteDatabase db,
      String productId) {
      db.delete("products", Product.COLUMNS[0] + "=?",
         new String[] {productId});
   }

   /**
    * Writes through an UPDATE keyed on id, so it changes an existing row and adds nothing when no
    * row has this id.
    */
   public static void saveProduct(Product product) {
      final String productId = product.productId;
      ContentValues values = new ContentValues();
      values.put(Product.COLUMNS[0], product.productId); // id
      values.put(Product.COLUMNS[8], product.type); // type
      values.put(Product.COLUMNS[1], product.displayName); // display
      values.put(Product.COLUMNS[10], product.subDisplay); // subdisplay
      values.put(Product.COLUMNS[7], product.iconUrl); // iconurl
      values.put(Product.COLUMNS[2], product.currentVersion); // currversion
      values.put(Product.COLUMNS[3], product.currentVersionDisplay);
      values.put(Product.COLUMNS[4], product.validTo);
      values.put(Product.COLUMNS[5], product.eraseOn);
      values.put(Product.COLUMNS[6], product.feedUrl);
      values.put(Product.COLUMNS[11], product.position); // position
      values.put(Product.COLUMNS[12], product.descriptionLink);
      values.put(Product.COLUMNS[13], product.category);
      values.put(Product.COLUMNS[14], product.categorySort);
      values.put(Product.COLUMNS[15], product.classification);
      updateProductValues(productId, values);
   }

   public static void updateProductValues(final String productId,
      ContentValues values) {
      DatabaseManager.getInstance().getAccountDatabase()
         .update("products", values, Product.COLUMNS[0] + "=?",
            new String[] {productId});
   }

   /**
    * Every row's id in the configured order, including feed products and deleted ones.
    */
   public static List<String> getAllProductIds() {
      Cursor cursor = queryProducts(new String[] {"id"});
      List<String> productList = new ArrayList<String>();
      while (cursor.moveToNext())
         productList.add(cursor.getString(0));
      cursor.close();
      return productList;
   }

   private static List<Product> filterValid(List<Product> products) {
      Iterator<Product> iter = products.iterator();
      while (iter.hasNext()) {
         Product currProduct = iter.next();
         if (!Product.isNotExpired(currProduct.validTo))
            iter.remove();
      }
      return products;
   }

   /**
    * Only drops the product's content tables; the row, notes, history and files stay.
    */
   public static void deleteProductById(String productId) {
      deleteProductTables(getProductById(productId));
   }

   /**
    * Returns early for a product that is not installed. The tables live in the product database; a
    * local product owns orders, pages, TOC, lexicon and postings tables, all named by its id.
    */
   private static void deleteProductTables(Product product) {
      if (!product.isInstalled()) {
         return;
      }
      new StringBuilder("Lösche Produkttabellen, id=")
         .append(product.productId);
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getProductDatabase();
      if (TextUtils.isEmpty(product.feedUrl)) {
         OrdersTable.dropTable(db, product.productId);
         PagesTable.dropTable(db, product.productId);
         TocStore.dropToc(product.productId);
         WordLexicon.dropLexikonTables(db, product.productId);
         PostingsTable.dropPostings(db, product.productId);
      } else {
         // The feed database is attached to the product connection as "feeds", and the
         // transaction open there already locks it, so the table is dropped through that connection.
         FeedTable.dropTable(db, product.productId);
      }
   }


   /**
    * Local products only, via the empty-feed-URL condition; ids on the deleted list are still
    * included.
    */
   public static List<Product> getLocalProducts() {
      Cursor cursor = queryLocalProducts();
      List<Product> products = readProducts(cursor);
      cursor.close();
      return products;
   }

   /**
    * Null when no row matches; otherwise the first row read.
    */
   public static Product getProductById(String productId) {
      Cursor cursor = queryProductById(ALL_COLUMNS, productId);
      List<Product> products = readProducts(cursor);
      cursor.close();
      return (products.size() == 0) ? null : products.get(0);
   }

   /**
    * Local products, minus deleted ids, minus expired ones.
    */
   public static List<Product> getValidLocalProducts() {
      return filterValid(getLocalProductsList());
   }

   /**
    * Raw cursor over the ids in the category that have a nonzero current version; the caller
    * closes it.
    */
   public static Cursor queryCategoryIds(String category) {
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getAccountDatabase();
      String sql = "SELECT id FROM products WHERE category == ? AND currversion != 0";
      return db.rawQuery(sql, new String[] {category});
   }

   /**
    * Starts from local products only, so feed products never appear here even though isInstalled
    * treats them as installed.
    */
   public static List<Product> getInstalledProducts() {
      List<Product> products = removeExcluded(getLocalProducts());
      Iterator<Product> iterator = products.iterator();
      while (iterator.hasNext()) {
         Product currProduct = iterator.next();
         if (!currProduct.isInstalled())
            iterator.remove();
      }
      return products;
   }

   /**
    * coalesce turns a NULL feedurl into '', so this selects rows whose feed URL is set and
    * non-empty, the opposite of queryLocalProducts.
    */
   public static List<Product> getFeedProducts() {
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getAccountDatabase();
      SQLiteQueryBuilder queryBuilder = createQueryBuilder();
      queryBuilder.appendWhere("coalesce(" + Product.COLUMNS[6]
         + ", '') != ''");
      Cursor cursor = queryBuilder.query(db, ALL_COLUMNS, null,
         null, null, null,
         XaverApplication.getConfiguration().settings.gui.productOverview.orderBy);
      List<Product> products = readProducts(cursor);
      cursor.close();
      return removeExcluded(products);
   }

   public static List<Product> getValidFeedProducts() {
      return filterValid(getFeedProducts());
   }

   /**
    * Example: with validTo 1000 and eraseOn 5000, the product is expired but not returned at time
    * 3000, and returned at 6000. A validTo of 0 never expires, so that row is never returned;
    * eraseOn 0 returns a row as soon as it expires. All rows are read, including feed products and
    * deleted ids.
    */
   public static List<Product> getProductsToErase() {
      List<Product> products = new ArrayList<Product>();
      long now = new Date().getTime();
      for (Product currProduct : getProducts())
         if (!Product.isNotExpired(currProduct.validTo)
            && now > currProduct.eraseOn)
            products.add(currProduct);
      return products;
   }

   /**
    * Keeps only rows with a nonzero validTo in the past, taken from all rows.
    */
   public static List<Product> getExpiredProducts() {
      List<Product> expiredProducts = getProducts();
      Iterator<Product> iterator = expiredProducts.iterator();
      while (iterator.hasNext()) {
         Product currProduct = iterator.next();
         if (Product.isNotExpired(currProduct.validTo))
            iterator.remove();
      }
      return expiredProducts;
   }

   /**
    * Kiosk mode or the show-only-installed setting shows installed local products; otherwise all
    * local products not on the deleted list are shown. Feed products appear in neither case.
    */
   public static List<Product> getVisibleProducts() {
      List<Product> productsTemp = new ArrayList<Product>();
      if (KioskBuilder.isKioskEnabled()
         || XaverApplication
            .getConfiguration().settings.gui.productOverview.showOnlyInstalledProducts)
         // Kioskmodus!
         productsTemp.addAll(getInstalledProducts());
      else
         productsTemp.addAll(getLocalProductsList());
      return productsTemp;
   }

   private static SQLiteQueryBuilder createQueryBuilder() {
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables("products");
      return queryBuilder;
   }

   private static List<Product> getLocalProductsList() {
      return removeExcluded(getLocalProducts());
   }

   /**
    * coalesce makes NULL and '' both count as having no feed URL.
    */
   private static Cursor queryLocalProducts() {
      SQLiteQueryBuilder queryBuilder = createQueryBuilder();
      queryBuilder.appendWhere("coalesce(" + Product.COLUMNS[6]
         + ", '') " + "= ''");
      return queryBuilder.query(
         DatabaseManager.getInstance().getAccountDatabase(),
         ALL_COLUMNS, null, null, null, null,
         XaverApplication.getConfiguration().settings.gui.productOverview.orderBy);
   }

   /**
    * Same order as Product.COLUMNS except position 9, which aliases id as _id; readProducts
    * depends on this order.
    */
   public static final String[] ALL_COLUMNS = new String[] {
      Product.COLUMNS[0], Product.COLUMNS[1], Product.COLUMNS[2],
      Product.COLUMNS[3], Product.COLUMNS[4], Product.COLUMNS[5],
      Product.COLUMNS[6], Product.COLUMNS[7], Product.COLUMNS[8],
      "id as _id", Product.COLUMNS[10], Product.COLUMNS[11],
      Product.COLUMNS[12], Product.COLUMNS[13], Product.COLUMNS[14],
      Product.COLUMNS[15]};

   // include all required columns
   public static final String[] JOINED_COLUMNS = new String[] {
      "products.id",
      "0 as _id", Product.COLUMNS[1], "unread", Product.COLUMNS[5],
      Product.COLUMNS[4], Product.COLUMNS[7], Product.COLUMNS[8],
      Product.COLUMNS[10]};
}
