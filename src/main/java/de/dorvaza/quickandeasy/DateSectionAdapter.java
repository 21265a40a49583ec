package de.dorvaza.quickandeasy;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DateSectionAdapter extends DividerAdapter {
	private static final String TAG = "DateSectionAdapter";

	private int dateColumn = -1;

	public DateSectionAdapter(Activity activity, ListAdapter adapter) {
		super(activity, adapter);
		// Column 2 holds the date in seconds; it is multiplied by 1000 because Date expects
		// milliseconds.
		this.dateColumn = 2;
		rebuild(false);
	}

	@Override
	public final void bindRow(View view, Object row) {
		((TextView) view).setText((String) row);
	}

	@Override
	public final void buildRows(ListAdapter adapter, ArrayList rows) {
		if (dateColumn == -1) {
			return;
		}

		DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.FULL);
		String lastDay = null;
		// A header is inserted whenever the formatted day differs from the previous row's, so
		// rows of one day share one header. Every item is then represented by a null entry.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if (o instanceof Cursor) {
				long seconds = ((Cursor) o).getLong(dateColumn);
				String day = dateInstance.format(new Date(seconds * 1000));
				if (!day.equals(lastDay)) {
					rows.add(day);
					lastDay = day;
				}
			}
			rows.add(null);
		}
	}
}
