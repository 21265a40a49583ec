package de.dorvaza.quickandeasy;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * A {@link SimpleCursorAdapter.ViewBinder} implementation used in {@link HistoryFragment}.
 */
public class DateViewBinder implements SimpleCursorAdapter.ViewBinder {

    private static final String TAG = "DateViewBinder";

    private DateFormat dateFormat;

    /**
     * Constructor, which sets the date format needed for rendering the date
     * text.
     *
     * @param dateFormat
     *            the {@link DateFormat} to use
     */
    public DateViewBinder(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // main_text gets the column's string unchanged.
        if (view.getId() == R.id.main_text) {
            ((TextView) view).setText(cursor.getString(columnIndex));
            return true;
        } else if (view.getId() == R.id.sub_text) {
            TextView tv = (TextView) view;
            long date = cursor.getLong(columnIndex);

            // The date is read as milliseconds. A negative value hides the sub text instead of
            // formatting it.
            if (date >= 0) {
                tv.setText(dateFormat.format(new Date(date)));
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
            return true;
        }
        // Returning false lets SimpleCursorAdapter apply its default binding to any other view.
        return false;
    }
}
