/*
 * Shows the history from HistoryTable as a two-line list of page title and date, and opens an
 * entry's document in MainActivity when it is tapped. It also offers a confirm dialog that clears
 * all history. loadHistory must run before the options menu is built, because the delete action is
 * only inflated while a non-empty adapter is set.
 */
package de.dorvaza.quickandeasy;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import de.dorvaza.quickandeasy.content.MessageDialog;
import de.dorvaza.quickandeasy.database.HistoryTable;
import de.dorvaza.quickandeasy.util.DialogButton;
import de.dorvaza.quickandeasy.util.NoOpListener;

import java.text.DateFormat;

/** Fragment which displays the users history. */
public class HistoryFragment extends BaseListFragment {

	private static final String TAG = "HistoryFragment";

	private static final String[] columns = new String[]{"pagetitle",
			"date"};

	private static final int[] viewIds = new int[]{R.id.main_text, R.id.sub_text};

	public boolean articleOpened = false;

	/**
	 * Loads the history from database and sets the loaded cursor as the list
	 * adapter.
	 */
	public final void loadHistory() {
		setListTitle(getString(R.string.navigation_history));
		setEmptyText(getString(R.string.no_history_available));
		Cursor cursor =
				HistoryTable.queryAll(getActivity(), HistoryTable.COLUMNS);
		SimpleCursorAdapter adapter =
				new SimpleCursorAdapter(getActivity(),
						R.layout.two_line_list_item, cursor, columns, viewIds);
		// An empty cursor is closed and the adapter is set to null. The list then shows the empty
		// text, and getListAdapter() returns null, which hides the delete action.
		if (adapter.getCount() == 0) {
			cursor.close();
			adapter = null;
		} else {
			// The date goes into sub_text as a full date with a short time; a value below zero
			// hides that line instead.
			adapter.setViewBinder(
					new DateViewBinder(
							DateFormat.getDateTimeInstance(
									DateFormat.FULL, DateFormat.SHORT)));
		}
		setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadHistory();

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		if ((getListAdapter() != null) && (getListAdapter().getCount() > 0)) {
			menuInflater.inflate(R.menu.delete_history_complete, menu);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object item = getListView().getItemAtPosition(position);
		if (item instanceof Cursor) {
			Cursor cursor = (Cursor) item;
			// Columns 1 and 2 are read by position from the HistoryTable.COLUMNS row and used as
			// the product id and the page name.
			String productId = cursor.getString(1);
			String pageName = cursor.getString(2);
			new StringBuilder("Zeige Artikel aus Verlauf an, productId=").append(productId)
					.append(", pageName=").append(pageName);
			articleOpened = true;
			((MainActivity) getActivity()).openDocument(productId, pageName);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_delete_history) {
			DialogButton cancelButton = new DialogButton(R.string.cancel, new NoOpListener());
			// Only the delete button does work, through HistoryClearListener; the cancel button
			// gets a listener that does nothing.
			DialogButton positiveButton = new DialogButton(R.string.delete,
					new HistoryClearListener(this));

			((MainActivity) getActivity()).showDialog(
					new MessageDialog(R.string.clear_history_complete, null, positiveButton,
							cancelButton, null, null, true));
		}
		return super.onOptionsItemSelected(item);
	}
}
