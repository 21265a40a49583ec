/*
 * Binds TOC cursor rows to toc_item views and colours the row whose id equals highlightedId.
 */
package de.dorvaza.quickandeasy.list;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import de.dorvaza.quickandeasy.R;

public final class TocCursorAdapter extends ResourceCursorAdapter {
	/**
	 * Changed by TocFragment.highlightItem, which then calls notifyDataSetChanged so the rows bind
	 * again.
	 */
	public int highlightedId;

	public TocCursorAdapter(Context context, Cursor c, int highlightedId) {
		super(context, R.layout.toc_item, c);
		this.highlightedId = highlightedId;
	}

	public final void bindView(View view, Context context, Cursor cursor) {
		TextView tv = (TextView) view.findViewById(R.id.item_title);
		// Column 0 is the id and column 1 the display text, as in TocFragment.PROJECTION; a colour
		// is set either way so recycled views lose an old highlight.
		if (cursor.getInt(0) == this.highlightedId) {
			tv.setTextColor(context.getResources().getColor(
					R.color.article_selected));
		} else {
			tv.setTextColor(context.getResources().getColor(
					R.color.primary_text));
		}
		tv.setText(cursor.getString(1));
	}
}
