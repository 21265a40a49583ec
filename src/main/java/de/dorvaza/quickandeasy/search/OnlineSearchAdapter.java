/*
 * Adapter that always shows one row offering an external search for the query; the row label is
 * the configured external-link text formatted with the query string.
 */
package de.dorvaza.quickandeasy.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;

public final class OnlineSearchAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private String query;

    public OnlineSearchAdapter(Context context, String query)
	{
    	this.inflater = LayoutInflater.from(context);
    	this.query = query;    	
   }

	@Override
	public final int getCount()
	{
		// Exactly one row whatever the query, so the list always holds the external-search entry.
		return 1;
	}

    @Override
	public final Object getItem(int position)
	{
		return "ONLINE_SEARCH_ITEM";
	}

    @Override
	public final long getItemId(int position)
	{
		return position;
	}

    @Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null)
		{
			// A recycled row is reused as it is; only its title is rewritten below.
			v = inflater.inflate(R.layout.toc_item, null);
		}

		TextView mainText = v.findViewById(R.id.item_title);
		// The configured display string acts as a format pattern with the query as its single
		// argument.
		mainText.setText(String.format(XaverApplication.getConfiguration().searchConfig.labels.externalLink.display, this.query));
		return v;
	}
}
