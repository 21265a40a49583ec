/*
 * Supplies a ViewPager with three pages for one product's feed entries: all, read and unread. Each
 * page is a ListView whose TocCursorAdapter gets its own cursor from FeedTable and is wrapped in a
 * DateSectionAdapter. instantiateItem records the adapter and the list under the page position,
 * and destroyItem looks both up by that same position to close the cursor and detach the list, so
 * the two maps hold exactly the pages that are currently alive. A click on any entry opens that
 * entry in the activity.
 */
package de.dorvaza.quickandeasy.feed;

import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.dorvaza.quickandeasy.DateSectionAdapter;
import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.database.FeedTable;

import java.util.HashMap;

/**
 * ViewPager-Adapter mit drei Seiten (alle, gelesene und ungelesene Feed-Einträge), die jeweils als ListView
 * mit einem Cursor-Adapter dargestellt werden.
 */
public final class FeedPagerAdapter extends PagerAdapter {
    // Eigenschaften der Pages
    private final int pageCount = 3;
    /**
     * These are used both in the if chain of instantiateItem and as case labels in getPageTitle,
     * so they must stay final with constant initializers to remain valid case labels.
     */
    private final int pageAllIndex = 0;
    private final int pageReadIndex = 1;
    private final int pageUnreadIndex = 2;
    
    // Gespeicherte Views
    private HashMap<Integer, TocCursorAdapter> adapters = new HashMap<Integer, TocCursorAdapter>();
    /**
     * Keyed by page position; entries are added in instantiateItem and removed again in
     * destroyItem.
     */
    private HashMap<Integer, ListView> listViews = new HashMap<Integer, ListView>();
    
    // Andere Dinge
    MainActivity activity;
    String productId;
    
    private LayoutInflater inflater;
    
    /**
     * Viewpager-Adapter, der ListViews mit Cursor-Adaptern herstellt
     * @param activity
     * @param productId Produkt, dessen Feed-Einträge angezeigt werden
     */
    public FeedPagerAdapter(MainActivity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
        
        inflater = LayoutInflater.from(activity);
        
        // The action bar is set flat while the pager is shown; FeedPagerFragment.onStop sets it
        // back to 24.
        activity.getSupportActionBar().setElevation(0f);
    }
    
    @Override
    public final int getCount() {
        return pageCount;
    }
    
    /**
     * Eine ViewPage wird durch eine ListView mit den Feed-Einträgen des jeweiligen Filters vertreten
     */
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        ListView listView = (ListView) inflater.inflate(R.layout.default_list_view, container, false);
        listViews.put(position, listView);
        
        // Cursor je nach Filter der Seite
        Cursor c = null;
        // Positions 0, 1 and 2 select all entries, entries with read state true, and entries with
        // read state false. Every query projects TocCursorAdapter.COLUMNS, so the adapter's fixed
        // column indices hold.
        if (position == pageAllIndex) {
            c = FeedTable.queryFeed(productId, TocCursorAdapter.COLUMNS);
        }
        else if (position == pageReadIndex) {
            c = FeedTable.queryByReadState(productId, TocCursorAdapter.COLUMNS, true);
        }
        else if (position == pageUnreadIndex) {
            c = FeedTable.queryByReadState(productId, TocCursorAdapter.COLUMNS, false);
        }

        TocCursorAdapter cursorAdapter = new TocCursorAdapter(activity, c);
        adapters.put(position, cursorAdapter);
        
        listView.setAdapter(new DateSectionAdapter(activity, cursorAdapter));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                // Column 0 of the projection is "guid as _id", so this reads the entry's guid.
                String guid = cursor.getString(0);
                
                activity.openFeedPage(productId, guid, "", true);
                
                activity.showFeedToc(productId);
            }
        });
        // The ListView itself is returned as the page key, which isViewFromObject compares by
        // identity.
        container.addView(listView);
        
        return listView;
    }
    
    @Override
    public final CharSequence getPageTitle(int position) {
        switch (position) {
            case pageAllIndex:
                return activity.getString(R.string.feed_filter_all);
            case pageReadIndex:
                return activity.getString(R.string.feed_filter_read);
            case pageUnreadIndex:
                return activity.getString(R.string.feed_filter_unread);
            default:
                return null;
        }
    }
    
    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    @Override
    public final void destroyItem(ViewGroup container, int position, Object lview) {
        TocCursorAdapter adapter = adapters.get(position);
        
        // changeCursor(null) closes the page's cursor, so every destroyed page releases its query;
        // a later instantiateItem for the same position queries again.
        adapter.notifyDataSetInvalidated();
        // Schließt den Cursor der Seite
        adapter.changeCursor(null);
        adapters.remove(position);
        
        ListView listView = listViews.get(position);
        listView.setAdapter(null);
        listViews.remove(position);
        
        container.removeView((ListView) lview);
    }
}
