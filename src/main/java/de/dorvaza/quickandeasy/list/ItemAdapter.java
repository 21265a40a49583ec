/*
 * Backs a list with ListItem rows kept in insertion order. Each row supplies its own layout and
 * binds its own data, so the adapter only stores, counts and hands out items.
 */
package de.dorvaza.quickandeasy.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ListItem> items;

	public ItemAdapter(Context context) {
		this.items = new ArrayList<ListItem>();
		this.inflater = LayoutInflater.from(context);
	}

	public final void addItem(ListItem item) {
		this.items.add(item);
	}

	public final int getCount() {
		return this.items.size();
	}

	public final Object getItem(int position) {
		return this.items.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	/**
	 * A view passed in for reuse is kept as given, and only a null view is inflated from this
	 * item's layoutRes; bind then overwrites the row's contents.
	 */
	public final View getView(int position, View view, ViewGroup parent) {
		ListItem item = this.items.get(position);
		if (view == null) {
			view = inflater.inflate(item.layoutRes, null);
		}
		item.bind(view);
		return view;
	}
}
