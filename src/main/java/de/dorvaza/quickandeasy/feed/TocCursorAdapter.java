/*
 * Binds feed table-of-contents rows to title views: unread rows are drawn bold, read rows regular,
 * and the row whose guid matches the article currently shown in the activity gets the selected
 * color. Rows must come from a cursor with the COLUMNS projection, because bindView reads its
 * columns by fixed index.
 */
package de.dorvaza.quickandeasy.feed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.content.ArticleLoader;
import de.dorvaza.quickandeasy.content.ContentPage;
import de.dorvaza.quickandeasy.database.FeedTable;

/**
 * CursorAdapter für Inhaltsverzeichnisse, der ungelesene Elemente fett und den gerade angezeigten Artikel
 * farbig darstellt
 */
public final class TocCursorAdapter extends ResourceCursorAdapter {
	private MainActivity activity;
    
    /**
     * Index 0 is the guid exposed as _id, 1 the title, 2 the date and 3 the read flag; bindView
     * and the click handler in FeedPagerAdapter both depend on this order.
     */
    public static final String[] COLUMNS = { "guid as _id", "title", "date", "read" };
    
    static final class ViewHolder {
        TextView title;
    }
    
    /**
     * Taken from the title view of the most recently created holder. It is used to reset recycled
     * rows that were previously colored as selected.
     */
    private ColorStateList defaultTextColors;
    
    public TocCursorAdapter(MainActivity activity, Cursor c) {
        super(activity, R.layout.toc_item, c);
        this.activity = activity;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder;
        // Damit wir pro View das TextView nur einmal ermitteln müssen und nicht jedesmal wenn der Adapter angebunden
        // wird, speichern wir es in diesem Tag-Objekt des Views
        if (view.getTag() == null) {
            // The holder caches the title view in the view's tag, so findViewById runs only once
            // per row view.
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.item_title);
            
            defaultTextColors = holder.title.getTextColors();
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        // und hier wird der gefetchte View dann entsprechend gefüllt
        if (cursor.getLong(3) == 1) {
            // Falls gelesen, dann normal darstellen
            holder.title.setTypeface(XaverApplication.regularTypeface);
        } else {
            // Falls ungelesen, dann Fett machen
            holder.title.setTypeface(XaverApplication.boldTypeface);
        }
        
        // ListViewItems von Artikeln, die angezeigt werden, sollen markiert werden
        
        boolean contentPageIsActive = false;
        
        // This lookup runs on every bind. For an ArticleLoader, its info.fileName serves as the
        // guid that is looked up in the product's feed table, and the first column of the row
        // found there is compared with this row's guid.
        ContentPage activeContentPage = activity.currentContentPage();
        
        // Nur wenn gerade ein ArticleLoader angezeigt wird, kann ein Eintrag der aktive Artikel sein
        if (activeContentPage != null && activeContentPage instanceof ArticleLoader) {
            String tocEntryGuid = cursor.getString(0);
            ArticleLoader articleLoader = (ArticleLoader) activeContentPage;
            String activeArticleGuid = articleLoader.info.fileName;
            
            Cursor c = FeedTable.queryByGuid(articleLoader.info.productId, ArticleLoader.PROJECTION_COLUMNS, activeArticleGuid);
            c.moveToFirst();
            
            String articleGuid = c.getString(0);
            c.close();
            
            if (tocEntryGuid.equals(articleGuid)) {
                // Es ist der aktive Artikel
                contentPageIsActive = true;
            }
        }
        
        // Both branches set a color, so a recycled view never keeps the highlight of a row it
        // showed before.
        if (contentPageIsActive) {
            holder.title.setTextColor(activity.getResources().getColor(R.color.article_selected));
        } else {                    
            holder.title.setTextColor(defaultTextColors);
        }
        
        // Text belegen, der im Layout per id zugewiesen wurde
        holder.title.setText(cursor.getString(1));
    }
}
