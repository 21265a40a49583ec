package de.dorvaza.quickandeasy.list;

import android.database.Cursor;

import de.dorvaza.quickandeasy.MainActivity;

final class TocLoaderThread extends Thread {
	final TocFragment fragment;
	final Cursor cursor;

	TocLoaderThread(TocFragment tocFragment, String name, Cursor cursor) {
		super(name);
		this.fragment = tocFragment;
		this.cursor = cursor;
	}

	/**
	 * Reads all rows into fragment.items off the UI thread, then posts adapter setup back to the
	 * UI thread, where setListAdapter must run.
	 */
	public final void run() {
		super.run();
		while (this.cursor.moveToNext()) {
			TocEntry entry = new TocEntry(this.cursor.getInt(0),
					this.cursor.getInt(2), this.cursor.getInt(3),
					this.cursor.getString(4), this.cursor.getString(1));
			this.fragment.items.add(entry);
		}
		((MainActivity) this.fragment.getActivity())
				.runOnUiThread(new TocAdapterRunnable(this));
	}
}
