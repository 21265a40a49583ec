package de.dorvaza.quickandeasy.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.list.TocFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries the per-product TOC tables named p<productId>_toc in the content database.
 */
public final class TocStore {

   /**
    * Liefert Cursor ueber alle direkten Kinder des Knotens 'id' fuer 'productId'. Wenn
    * id == 0, wird die Queyr alle mit Parent == 0 zurueckliefern, was in der Regel
    * die erste Hierarchie-Ebene ist.
    * @param productId
    *           Produkt-ID, fuer das das TOC abgefragt werden soll.
    * @param id
    *           Parent-ID, zu dem alle direkten Kind-Knoten geliefert werden sollen.
    * @param projection
    *           Spalten, die im Cursor enthalten sein sollen (null = alle Spalten).
    * @return Cursor ueber alle direkten Kinder der -ID 'id' in product 'productId'.
    */
   public static final Cursor queryChildren(String productId, int id,
      String[] projection) {
      SQLiteQueryBuilder qb = createQueryBuilder(productId);
      qb.appendWhere("parent = ");
      qb.appendWhereEscapeString(String.valueOf(id));
      return qb.query(DatabaseManager.getInstance().getProductDatabase(),
         projection, null, null, null, null, NO_ORDER);
   }

   /**
    * Liefert die Wurzelknoten im TOC fuer 'productId'.
    * @param productId
    *           Produkt-ID, fuer das das TOC abgefragt werden soll.
    * @param projection
    *           Spalten, die im Cursor enthalten sein sollen (null = alle Spalten).
    * @return Cursor ueber die Wurzelknoten.
    */
   public static final Cursor queryRoots(String productId,
      String[] projection) {
      SQLiteQueryBuilder qb = createQueryBuilder(productId);
      qb.appendWhere("parent = 0");
      return qb.query(DatabaseManager.getInstance().getProductDatabase(),
         projection, null, null, null, null, NO_ORDER);
   }

   /**
    * Liefert den Anzeigetext des TOC-Knotens mit der uebergebenen ID.
    * @param productId
    *           Produkt-ID
    * @param pageId
    *           ID des TOC-Knotens.
    * @return Anzeigetext des Knotens oder <code>null</code>.
    */
   public static final String getTitle(String productId, int pageId) {
      SQLiteQueryBuilder qb = createQueryBuilder(productId);
      qb.appendWhere("id = ");
      qb.appendWhereEscapeString(String.valueOf(pageId));
      Cursor cursor = qb.query(
         DatabaseManager.getInstance().getProductDatabase(),
         new String[] {ProductStore.Product.COLUMNS[1]}, null, null, null, null,
         NO_ORDER);
      String title = null;
      if (cursor.moveToFirst())
         title = cursor.getString(0);
      cursor.close();
      return title;
   }

   /**
    * 
    * @param productId
    *           Produkt-ID, dessen TOC durchlaufen werden soll.
    * @param pageId
    *           ID der Seite, an der sich der Nutzer derzeit befindet.
    * @param elementId
    *           Optionale Anker-ID.
    * @return Liste von Knoten im TOC auf dem Weg vom Wurzelknoten zur aktuellen Seite.
    */
   public static List<Integer> findTocPath(String productId, int pageId,
      String elementId) {
      // Walks parents from the last matching node and inserts each one at the front, so the path
      // reads root first.
      ArrayList<Integer> tocPath = new ArrayList<Integer>();
      Integer childId = getLastMatchingId(productId, pageId, elementId);
      if (childId == -1)
         return tocPath;
      int parentId = childId;
      // Root nodes have parent 0, and no node has id 0, so the walk ends there with 0 as the first
      // entry. Example: node 7 with parent 3, whose parent is 0, gives [0, 3].
      while ((parentId = getParentId(productId, parentId)) != -1)
         tocPath.add(0, parentId);
      // Drops the leading 0 and appends the node itself if it has children. In the example this
      // gives [3], or [3, 7] when node 7 has children.
      if (XaverApplication.getConfiguration().display.skipRoot) {
         tocPath.remove(0);
         Cursor children = queryChildren(productId, childId, TocFragment.PROJECTION);
         if (children.getCount() > 0)
            tocPath.add(childId);
         children.close();
      }
      return tocPath;
   }

   /**
    * Without IF EXISTS this throws if the table is missing.
    */
   public static void dropToc(String productId) {
      SQLiteDatabase db = DatabaseManager.getInstance().getProductDatabase();
      db.execSQL("DROP TABLE main." + tocTableName(productId));
   }

   /**
    * Returns -1 when no node has this id, and 0 for root nodes.
    */
   public static final int getParentId(String productId, int id) {
      SQLiteQueryBuilder qb = createQueryBuilder(productId);
      qb.appendWhere("id = ");
      qb.appendWhereEscapeString(String.valueOf(id));
      Cursor cursor = qb.query(
         DatabaseManager.getInstance().getProductDatabase(),
         new String[] {"parent"}, null, null, null, null, NO_ORDER);
      int value = -1;
      if (cursor.moveToFirst())
         value = cursor.getInt(0);
      cursor.close();
      return value;
   }

   /**
    * 
    * @param productId
    *           Produkt-ID, dessen TOC durchlaufen werden soll.
    * @param pageId
    *           ID der Seite.
    * @param elementId
    *           Optionale Anker-ID.
    * @return Den letzten Treffer oder -1.
    */
   public static Integer getLastMatchingId(String productId, int pageId,
      String elementId) {
      // The last match in query order; the query has no ORDER BY.
      List<Integer> pageIds = findPageIds(productId, pageId, elementId);
      return pageIds.size() > 0 ? pageIds.get(pageIds.size() - 1)
         : -1;
   }

   /**
    * The product id is inserted verbatim, e.g. "abc" gives "pabc_toc".
    */
   public static String tocTableName(String productId) {
      return String.format("p%s_toc", productId);
   }

   private static SQLiteQueryBuilder createQueryBuilder(String productId) {
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      qb.setTables(TocStore.tocTableName(productId));
      return qb;
   }

   /**
    * Steps back through the reading order until a page has TOC entries. A previous page id of 0
    * ends the search with an empty list.
    */
   private static List<Integer> findPageIds(String productId, int pageId,
      String elementId) {
      ArrayList<Integer> found = new ArrayList<Integer>();
      while (pageId != 0) {
         found = queryPageIds(productId, pageId, elementId);
         if (found.size() > 0)
            return found;
         Long prevPageId = OrdersTable.getPreviousPageId(productId,
            pageId);
         pageId = prevPageId.intValue();
      }
      return found;
   }

   /**
    * Checks for children of the first TOC node of the page. longForQuery throws when the page has
    * no TOC row.
    */
   public static boolean hasChildren(String productId, int pageId) {
      String sql = "Select parent from p" + productId
         + "_toc WHERE parent = "
         + getTocIdForPage(productId, pageId);
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getProductDatabase();
      Cursor cursor = db.rawQuery(sql, null);
      final boolean result = cursor.moveToFirst();
      cursor.close();
      return result;
   }

   public static long getTocIdForPage(String productId, int pageId) {
      String sql = "SELECT id from p" + productId + "_toc WHERE page_id=\""
         + pageId + "\" Limit 1";
      SQLiteDatabase db = DatabaseManager.getInstance()
         .getProductDatabase();
      return DatabaseUtils.longForQuery(db, sql, null);
   }

   /**
    * Tries page and anchor first. If an anchor was given and nothing matches, it retries with the
    * page alone, so the loop runs at most twice.
    */
   private static ArrayList<Integer> queryPageIds(String productId,
      int pageId, String elementId) {
      String anchor = elementId;
      Cursor cursor = null;
      ArrayList<Integer> found = null;
      while (true) {
         SQLiteQueryBuilder qb = createQueryBuilder(productId);
         qb.appendWhere("page_id = " + String.valueOf(pageId));
         if (!TextUtils.isEmpty(anchor)) {
            qb.appendWhere(" AND anchor = ");
            qb.appendWhereEscapeString(anchor);
         }
         cursor = qb.query(
            DatabaseManager.getInstance().getProductDatabase(),
            new String[] {"id as _id"}, null, null, null, null, NO_ORDER);
         found = new ArrayList<Integer>();
         while (cursor.moveToNext()) {
            found.add(Integer.valueOf(cursor.getInt(0)));
         }
         cursor.close();
         if (TextUtils.isEmpty(anchor) || found.size() != 0)
            break;
         anchor = null;
      }
      return found;
   }

   public static final String NO_ORDER = null;
}
