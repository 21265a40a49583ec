/*
 * Loads a feed article by guid from FeedTable, rebuilds the page's ContentInfo from that row,
 * fills the feed HTML template and marks search hits. When no row exists, it sets a not-found
 * message page and placeholder info with zero page and note ids instead. Either way, html and info
 * are set when load returns.
 */
package de.dorvaza.quickandeasy.content;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.database.FeedTable;
import de.dorvaza.quickandeasy.database.NotesTable;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.util.Utils;

import java.text.DateFormat;
import java.util.Date;

public class ArticleLoader extends ContentPage {
	
	@SuppressWarnings("unused")
	private static final String TAG = "ArticleLoader";
	
	/**
	 * Order matters: load reads title at index 1, content at 2, position at 3 and date at 4; link
	 * is looked up by column name.
	 */
	public static final String[] PROJECTION_COLUMNS = new String[] {
			"guid as _id",
			"title",
			"content",
			"position",
			"date",
			"section",
			"link" };
	
	public ArticleLoader(ContentInfo info) { 
		super(info); 
	}
	
	@Override
	public final void load(Context context) {
		html = null;

		String productId = info.productId;
		String guid = info.fileName;
		String anchor = info.anchor;
		
		Cursor cursor = FeedTable.queryByGuid(productId, PROJECTION_COLUMNS, guid);
		if (!cursor.moveToFirst()) {
			// content not found
			cursor.close();
			new StringBuilder("Konnte Artikel nicht laden, da Artikel nicht in Datenbank vorhanden, productId=")
					.append(info.productId)
					.append(", guid=")
					.append(info.fileName);
			
			this.html = wrapXhtml(context.getString(R.string.page_load_error_page_not_found_message));
			ContentInfo.ContentInfoBuilder builder = new ContentInfo.ContentInfoBuilder();
			builder.pageId = 0L;
			builder.noteId = 0L;
			builder.productId = productId;
			builder.fileName = guid;
			builder.title = context.getString(R.string.page_load_error_page_not_found_title);
			builder.kind = context.getString(R.string.page_load_error_page_not_found_title);
			info = builder.build();
			return;
		}
			
		String title = cursor.getString(1); // title
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		// The date column holds seconds, and multiplying by 1000 gives the milliseconds Date
		// expects. For example, 86,400 becomes 86,400,000, one day after the epoch.
		final String date = dateFormat.format(new Date(cursor.getLong(4) * 1000L));

		ContentInfo.ContentInfoBuilder builder = new ContentInfo.ContentInfoBuilder();
		// The feed row's position column becomes the page id.
		builder.pageId = cursor.getLong(3);
		builder.noteId = NotesTable.getIdByPagename(context, guid);
		builder.productId = productId;
		builder.fileName = guid;
		builder.anchor = anchor;
		builder.title = title;
		builder.kind = ProductStore.getDisplayName(productId);
		info = builder.build();

		String link = cursor.getString(cursor.getColumnIndex("link"));
		// An empty or null link hides the link block through an inline style; the block stays in
		// the template.
		String showLink = !TextUtils.isEmpty(link) ? "" : "display: none;";

		String feedTemplateUnescaped = new String(XaverApplication.feedTemplate);
		try {
			// Title and link are XML-escaped, but content is inserted as stored in the database.
			// The filled page then goes through search-hit highlighting with the configured search
			// field and splitter.
			html = ContentPage.highlightSearchHits(
					feedTemplateUnescaped
						.replace("$CUSTOM_CSS_HREF$", XaverApplication.cssDir.getName() + "/product_" + info.productId + ".css")
						.replace("$DATE$", date)
						.replace("$TITLE$", Utils.escapeXml(title))
						.replace("$CONTENT$", cursor.getString(2))
						.replace("$FEED_LINK_STYLE$", showLink)
						.replace("$LINK$", Utils.escapeXml(link)),
					XaverApplication.getConfiguration().searchConfig.searchFieldRef.searchField, 
					XaverApplication.getConfiguration().searchConfig.searchFieldRef.splitter);
		} finally {
			// The cursor stays open until here because the content column is read from it while
			// the template is filled.
			cursor.close();
		}

	}
	
}
