/*
 * Chains several ListAdapters into one list, grouped under section titles kept in insertion order.
 * Each non-empty title adds one header row, drawn by an ArrayAdapter of titles, followed by the
 * rows of every adapter added under that title. findEntry maps an outer position to a header, or
 * to an adapter and inner position, and the other methods rely on it. View type 0 is the header,
 * and each inner adapter's types are shifted by the sum of the types before it.
 */
package de.dorvaza.quickandeasy;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fügt eine Liste von {@link ListAdapter} zusammen, die dann normal in einer {@link android.widget.ListView} angezeigt werden
 */
public final class SectionedAdapter extends BaseAdapter {

    /**
     * Title to adapters; the LinkedHashMap keeps section order equal to the order of addSection
     * calls, which matches the order of titles in headerAdapter, so headerIndex picks the right
     * title.
     */
    private Map<String, List<ListAdapter>> sections =
            new LinkedHashMap<String, List<ListAdapter>>();
    private ArrayAdapter<String> headerAdapter;

    public SectionedAdapter(Context context) {
        headerAdapter = new ArrayAdapter<String>(context, R.layout.list_divider);
    }

    /**
     * Walks sections in order, counting one header row per non-empty title and then the rows of
     * each adapter, and returns null past the end. Example: section A with 3 rows and B with 2
     * rows give 0 header A, 1-3 A rows, 4 header B, 5-6 B rows. Position 5 maps to B's adapter at
     * inner position 0, with view type 1 plus A's type count plus B's own type.
     */
    private EntryPosition findEntry(int position) {
        // Starts at 1 because type 0 is reserved for headers.
        int viewTypes = 1;
        int lastPosition = -1;
        int headerCount = -1;
        EntryPosition entryPos = new EntryPosition();
        for (String title : sections.keySet()) {
            // Empty titles get no header row, so their adapters' rows follow the previous rows
            // directly.
            if (!title.isEmpty()) {
                lastPosition++; // Section Header
                headerCount++;
                entryPos.headerIndex = headerCount;
                entryPos.sectionName = title;
                if (lastPosition == position) {
                    entryPos.isHeader = true;
                    entryPos.viewType = 0;
                    return entryPos;
                }
            }

            for (ListAdapter listAdapter : sections.get(title)) {
                // lastPosition is the last position already used, so this adapter covers
                // lastPosition+1 through lastPosition+count.
                if (listAdapter.getCount() + lastPosition >= position) {
                    entryPos.adapterPosition = position - (lastPosition + 1);
                    entryPos.adapter = listAdapter;
                    entryPos.viewType = viewTypes + listAdapter
                            .getItemViewType(entryPos.adapterPosition);
                    return entryPos;
                }
                lastPosition += listAdapter.getCount();
                viewTypes += listAdapter.getViewTypeCount();
            }
        }
        return null;
    }

    /**
     * Adding under an existing title appends the adapter to that section, and each non-empty title
     * is added to the headers only once.
     */
    public final void addSection(String title, ListAdapter adapter) {
        List<ListAdapter> adapters = sections.get(title);
        if (adapters == null) {
            adapters = new ArrayList<ListAdapter>();
            sections.put(title, adapters);
        }
        // Each inner adapter gets its own observer, so a change in any of them refreshes the whole
        // list.
        adapter.registerDataSetObserver(this.new ChangeForwarder());
        adapters.add(adapter);

        // Überschriften vorbereiten:
        if (!TextUtils.isEmpty(title)) {
            if (headerAdapter.getPosition(title) == -1) {
                headerAdapter.add(title);
            }
        }
    }

    @Override
    public final int getCount() {
        // Starts with one row per distinct non-empty title.
        int total = headerAdapter.getCount();
        for (List<ListAdapter> adapters : this.sections.values()) {
            for (ListAdapter listAdapter : adapters) {
                total += listAdapter.getCount();
            }
        }
        return total;
    }

    @Override
    public final Object getItem(int position) {
        EntryPosition match = findEntry(position);
        if (match != null) {
            if (match.isHeader) {
                return match.sectionName;
            }
            return match.adapter.getItem(match.adapterPosition);
        }
        return null;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they change when rows are added or removed before them.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        EntryPosition match = findEntry(position);
        if (match != null) {
            return match.viewType;
        }
        return -1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        EntryPosition match = findEntry(position);
        if (match != null) {
            if (match.isHeader) {
                return headerAdapter.getView(match.headerIndex, convertView, parent);
            }
            return match.adapter.getView(match.adapterPosition, convertView, parent);
        }
        return null;
    }

    @Override
    public final int getViewTypeCount() {
        // One type for headers plus the types of every inner adapter, matching the offsets
        // findEntry uses.
        int total = 1;
        for (List<ListAdapter> adapters : this.sections.values()) {
            for (ListAdapter adapter : adapters) {
                total += adapter.getViewTypeCount();
            }
        }
        return total;
    }

    @Override
    public final boolean isEnabled(int position) {
        EntryPosition pos = findEntry(position);
        return !pos.isHeader;
    }

    /**
     * Inneres Objekt das eine Position innerhalb des verketteten Adapters beschreibt.
     */
    final class EntryPosition {

        String sectionName;

        ListAdapter adapter;

        boolean isHeader = false;

        int headerIndex = -1;

        int adapterPosition = -1;

        int viewType = -1;
    }

    /**
     * Inneres Objekt das auf Änderungen in innere Adaptern reagiert.
     */
    final class ChangeForwarder extends DataSetObserver {

        @Override
        public void onChanged() {
            SectionedAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            SectionedAdapter.this.notifyDataSetInvalidated();
        }
    }

}
