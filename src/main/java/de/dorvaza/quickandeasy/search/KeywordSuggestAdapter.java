package de.dorvaza.quickandeasy.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverConfig;
import de.dorvaza.quickandeasy.database.WordLexicon;

/**
 * An adapter used by the query keyword drop-down
 */
public final class KeywordSuggestAdapter extends CursorAdapter
{
	/**
	 * The search field's term limit is held as text and passed to the prefix query as its
	 * selection.
	 */
	private final String selection;
	private Cursor cursor;
	private final LayoutInflater inflater;
	private final int layoutId = R.layout.autocomplete_dropdown;

	/**
	 * Simple column set for the choice view
	 */
	private static final String[] COLUMNS = { "word as _id" };

	/**
	 * Constructor
	 *
	 * @param context  The applicable context
	 * @param search   The search field whose term limit is used
	 */
	public KeywordSuggestAdapter(Context context, XaverConfig.SearchField search)
	{
		super(context, null);
		this.inflater = LayoutInflater.from(context);
		// The limit is read once here, so later changes to the search field are not seen.
		this.selection = String.valueOf(search.termLimit.limit);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		((TextView) view).setText(cursor.getString(0));
	}

	@Override
	public final CharSequence convertToString(Cursor cursor)
	{
		return cursor.getString(0);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		TextView tv =
			(TextView) inflater.inflate(this.layoutId, parent, false);
		tv.setText(cursor.getString(0));
		return tv;
	}

	@Override
	public final Cursor runQueryOnBackgroundThread(CharSequence filter)
	{
		// A null filter is queried as the empty string.
		String text = (filter == null ? "" : filter.toString());

		// Build the cursor
		this.cursor =
			WordLexicon.queryPrefix(COLUMNS, text, this.selection);

		// Return the cursor to the client
		return this.cursor;
	}
}
