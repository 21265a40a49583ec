package de.dorvaza.quickandeasy.list;

import android.database.Cursor;

import java.util.ArrayList;

import de.dorvaza.quickandeasy.MainActivity;

final class TocLoaderThread extends Thread {
	final TocFragment fragment;
	final Cursor cursor;
	final ArrayList<TocEntry> entries = new ArrayList<TocEntry>();

	TocLoaderThread(TocFragment tocFragment, String name, Cursor cursor) {
		super(name);
		this.fragment = tocFragment;
		this.cursor = cursor;
	}

	/**
	 * Reads all rows into entries off the UI thread, then posts adapter setup back to the UI
	 * thread, where fragment.items is replaced and setListAdapter must run. A fragment that has
	 * left its activity in the meantime gets nothing.
	 */
	public final void run() {
		super.run();
		while (this.cursor.moveToNext()) {
			TocEntry entry = new TocEntry(this.cursor.getInt(0),
					this.cursor.getInt(2), this.cursor.getInt(3),
					this.cursor.getString(4), this.cursor.getString(1));
			this.entries.add(entry);
		}
		MainActivity activity = (MainActivity) this.fragment.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new TocAdapterRunnable(this));
		}
	}
}
