package de.dorvaza.quickandeasy;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Universeller Adapter, der zwischen die Elemente eines gegebenen Adapters noch andere Zeilen einfügt.
 *
 * @param <T> Objekttyp, der statt der Zeilen aus dem umschlossenen {@link ListAdapter} angezeigt werden soll
 */
public abstract class DividerAdapter<T> extends BaseAdapter {

    private ListAdapter wrapped;
    /**
     * One slot per outer row: null means the next row of the wrapped adapter, and non-null means
     * an inserted row.
     */
    private ArrayList<T> rowSlots;
    private LayoutInflater inflater;
    private int dividerLayout;
    private int dividerViewType;

    public DividerAdapter(Activity context, ListAdapter listAdapter) {
        wrapped = listAdapter;
        dividerLayout = R.layout.list_divider;
        inflater = context.getLayoutInflater();
        // getViewTypeCount reads wrapped, so wrapped must be set first. The inserted rows use the
        // last type index, which equals the wrapped type count.
        dividerViewType = getViewTypeCount() - 1;
        // This calls the abstract buildRows from the constructor, before any subclass field
        // initializers have run.
        rebuild(false);
    }

    /**
     * Füllt die Liste der Zeilen neu; ein null-Eintrag steht für eine Zeile des umschlossenen Adapters.
     *
     * @param wrapped der umschlossene Adapter
     * @param slots   die neu zu füllende Liste
     */
    public abstract void buildRows(ListAdapter wrapped, ArrayList<T> slots);

    /**
     * Füllt die Ansicht einer eingefügten Zeile.
     *
     * @param view     die Ansicht die gefüllt werden soll
     * @param row      das Objekt der eingefügten Zeile
     */
    public abstract void bindRow(View view, T row);

    /**
     * Berechnet die Position im umschlossenen Adapter.
     *
     * @param outerPosition Position in diesem Adapter
     * @return die Position, 0 für die erste reale Zeile
     */
    private int toWrappedPosition(int outerPosition) {
        // Counts null slots up to and including outerPosition, minus one. For example, slots
        // [D,null,D,null] at position 3 give 1. This is a linear scan on every call.
        int inner = -1;
        for (int i = 0; i <= outerPosition; i++) {
            T slot = rowSlots.get(i);
            if (slot == null) {
                inner++;
            }
        }
        return inner;
    }

    public final void rebuild(boolean cascade) {
        // A nested DividerAdapter is rebuilt first, so its count is current when this adapter
        // checks against it.
        if (cascade && wrapped instanceof DividerAdapter) {
            DividerAdapter<?> inner = ((DividerAdapter<?>) wrapped);
            inner.rebuild(cascade);
        }
        if (rowSlots == null) {
            rowSlots = new ArrayList<T>(wrapped.getCount() + 100);
        } else {
            rowSlots.clear();
        }
        buildRows(wrapped, rowSlots);

        // Konsistenz prüfen
        int itemCount = 0;
        for (T slot : rowSlots) {
            if (slot == null) {
                itemCount++;
            }
        }
        // The null slots must equal the wrapped row count exactly, or positions would map to
        // missing rows.
        if (itemCount != wrapped.getCount()) {
            throw new IllegalArgumentException(
                    "Es wurden nicht alle oder zu viele Elemente aus dem subListAdapter verarbeitet, gezählte Elemente=" +
                            itemCount + ", Elemente im subListAdapter=" +
                            wrapped.getCount());
        }
    }

    @Override
    public int getCount() {
        return rowSlots.size();
    }

    @Override
    public Object getItem(int i) {
        T slot = rowSlots.get(i);
        if (slot != null) {
            return slot;
        } else {
            return wrapped.getItem(toWrappedPosition(i));
        }
    }

    @Override
    public long getItemId(int i) {
        T slot = rowSlots.get(i);
        if (slot != null) {
            // Inserted rows use their outer position as id.
            return i;
        } else {
            return wrapped.getItemId(toWrappedPosition(i));
        }
    }

    @Override
    public int getItemViewType(int position) {
        T slot = rowSlots.get(position);
        if (slot != null) {
            return dividerViewType;
        }
        return wrapped.getItemViewType(toWrappedPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T slot = rowSlots.get(position);
        if (slot != null) {
            View view = convertView;
            if (view == null || getItemViewType(position) != dividerViewType) {
                view = inflater.inflate(dividerLayout, null);
            }
            bindRow(view, slot);
            return view;
        }
        return wrapped.getView(toWrappedPosition(position), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1; // 1 Seperator mehr
    }

    @Override
    public boolean isEnabled(int position) {
        T slot = rowSlots.get(position);
        if (slot != null) {
            return false;
        } else {
            return wrapped.isEnabled(toWrappedPosition(position));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // neu aufbauen bevor die Änderungen gemeldet werden
        rebuild(true);
        super.notifyDataSetChanged();
    }

}
