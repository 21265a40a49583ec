package de.dorvaza.quickandeasy.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.dorvaza.quickandeasy.R;

import java.util.List;

/**
 * One row per product group, showing the group's product name and its hit count.
 */
public final class SearchGroupListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<SearchFragment.ProductResults> groups;

	public SearchGroupListAdapter(Context context, List<SearchFragment.ProductResults> groups)
	{
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
	}

	@Override
	public final int getCount()
	{
		return this.groups.size();
	}

	@Override
	public final Object getItem(int position)
	{
		return this.groups.get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	/**
	 * Template view holder pattern.
	 */
	static final class GroupViewHolder
	{
		TextView title;
		TextView count;
	}

	// Reuse mechanism for the GroupListAdapter.
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// a view holder object.
		GroupViewHolder viewHolder;
		// convertView is null first time it is called.
		if (convertView == null)
		{
			// instantiate the product item view.
			convertView = inflater.inflate(R.layout.product_item, null);
			
			// hide unused headings
			convertView.findViewById(R.id.validUntilLabel).setVisibility(View.GONE);
			// Hidden only when a row is inflated. Recycled rows keep that state, since this
			// adapter never shows these views again.
			convertView.findViewById(R.id.subDisplay).setVisibility(View.GONE);
			convertView.findViewById(R.id.productIcon).setVisibility(View.GONE);

			// Init a view holder for the view
			viewHolder = new GroupViewHolder();
			// Lookups are cached in the view tag. The cast on reuse assumes every convertView was
			// inflated by this adapter.
			viewHolder.title = convertView.findViewById(R.id.title);
			viewHolder.count = convertView.findViewById(R.id.count);

			// Tag the view with the viewholder.
			convertView.setTag(viewHolder);
		}
		else
		{
			// view is reused so get the viewholder back.
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		// Get hold of the product.
		SearchFragment.ProductResults group = this.groups.get(position);

		// set title and descriptions
		viewHolder.title.setText(group.product.displayName);
		// The count is the number of hits in the group, not a value stored on the product.
		viewHolder.count.setText(String.valueOf(group.items.size()));

		// return the view
		return convertView;
	}
}
