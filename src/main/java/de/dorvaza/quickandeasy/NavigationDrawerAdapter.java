/*
 * Supplies the drawer's ListView with a fixed first row from the login layout, followed by one row
 * per DrawerItem. Positions from 1 on map to items[position - 1]. Views are inflated lazily and
 * reused through convertView. The two view types keep a login row from being recycled as a
 * navigation row and the other way round.
 */
package de.dorvaza.quickandeasy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter für den NavigationsDrawer, bzw. für die {@link android.widget.ListView} innerhalb
 */
public final class NavigationDrawerAdapter extends BaseAdapter {
    private List<DrawerItem> items;
    private MainActivity activity;
    private LayoutInflater inflater;
    private String header;
    private boolean loggedIn;

    public NavigationDrawerAdapter(MainActivity activity, List<DrawerItem> items, String header, boolean loggedIn) {
        this.activity = activity;
        this.items = items;
        this.header = header;
        this.loggedIn = loggedIn;
    }

    @Override
    public final int getCount() {
        // One extra row for the header at position 0, so an empty item list still yields one row.
        return items.size() + 1;
    }

    @Override
    public final Object getItem(int position) {
        if (position == 0) {
            return header;
        } else {
            // Shifts by one because position 0 is the header.
            return items.get(position - 1);
        }
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getViewTypeCount() {
        // The header row and the navigation rows have their own layouts.
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched from the activity on first use and cached.
        if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        View view = convertView;
        // The header view is inflated once and then reused as it is, with no data bound to it.
        if (position == 0) {
            if (view == null) {
                view = inflater.inflate(R.layout.drawer_item_login, null);
            }
        } else if (position > 0) {
            DrawerItem item = (DrawerItem) getItem(position);
            if (view == null) {
                view = inflater.inflate(R.layout.drawer_item_navigation, null);
            }

            // Navigation rows are rebound on every call because a recycled view may still show
            // another item.
            TextView caption =
                    (TextView) view.findViewById(R.id.drawer_item_navigation_caption);
            ImageView icon =
                    (ImageView) view.findViewById(R.id.drawer_item_navigation_icon);

            icon.setImageResource(item.iconRes);

            caption.setText(item.title);
        }
        return view;
    }
}
