/*
 * Adapter listing the scored items of one product result group, one row per item showing its text
 * and, when present, its detail line.
 */
package de.dorvaza.quickandeasy.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.dorvaza.quickandeasy.R;

public final class SearchItemAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	/**
	 * The constructor keeps this reference; count, items and row contents all read its items list
	 * on every call.
	 */
	private SearchFragment.ProductResults group;

	public SearchItemAdapter(Context context, SearchFragment.ProductResults results)
	{
		this.inflater = LayoutInflater.from(context);
		this.group = results;
	}

	@Override
	public final int getCount()
	{
		return this.group.items.size();
	}

	@Override
	public final Object getItem(int position)
	{
		return this.group.items.get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	/**
	 * Two-line row layout whose main_text and sub_text views getView fills.
	 */
	private int itemLayout = R.layout.two_line_list_item;

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null)
		{
			v = this.inflater.inflate(this.itemLayout, null);
		}

		TextView mainText = v.findViewById(R.id.main_text);
		TextView subText = v.findViewById(R.id.sub_text);

		SearchFragment.ScoredItem scoredItem = this.group.items.get(position);

		mainText.setText(scoredItem.text);
		// The sub line is hidden when the detail is null or empty and made visible otherwise,
		// since a recycled row may keep the previous item's visibility.
		if(!TextUtils.isEmpty(scoredItem.detail))
		{
			subText.setText(scoredItem.detail);
			subText.setVisibility(View.VISIBLE);
		}
		else
		{
			subText.setVisibility(View.GONE);
		}
		return v;
	}
}
