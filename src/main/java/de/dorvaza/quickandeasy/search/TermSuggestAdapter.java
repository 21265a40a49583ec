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
 * An adapter used by the term search view drop-down
 */
public final class TermSuggestAdapter extends CursorAdapter
{
	private Cursor cursor;
	private XaverConfig.SearchField search;
	private final LayoutInflater inflater;

	private final int layoutId = R.layout.autocomplete_dropdown;

	/**
	 * Constructor
	 *
	 * @param context  The applicable context
	 * @param search   The search field used for suggestions
	 */
	public TermSuggestAdapter(Context context, XaverConfig.SearchField search)
	{
		// Starts without a cursor; filtering supplies one through runQueryOnBackgroundThread.
		super(context, null);
		this.search = search;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		((TextView) view).setText(cursor.getString(0));
	}

	@Override
	public final CharSequence convertToString(Cursor cursor)
	{
		// Column 0 is the word aliased to _id, which CursorAdapter requires. This text is what
		// gets inserted when a suggestion is chosen.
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
		// Name of the column carrying the terms from the database
		String column = "word as _id";
		// A null filter, such as a cleared field, is queried as the empty string.
		String text = (filter == null ? "" : filter.toString());

		// Build the cursor
		this.cursor = WordLexicon.buildSearchCursor(this.search, column, text);

		// Return the cursor to the client
		return this.cursor;
	}
}
