/*
 * List screen of result groups, one per product; tapping a group wraps it in an item adapter and
 * asks the main activity to open a search list for that product's id.
 */
package de.dorvaza.quickandeasy.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.dorvaza.quickandeasy.BaseListFragment;
import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;

public final class SearchGroupsFragment extends BaseListFragment
{

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getString(R.string.search_found_nothing));
	}

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		Object item = this.getListAdapter().getItem(position);

		// Items of any other type are ignored, so tapping them does nothing.
		if (item instanceof SearchFragment.ProductResults)
		{
			SearchFragment.ProductResults group =
				(SearchFragment.ProductResults)item;
			SearchItemAdapter subAdapter =
				new SearchItemAdapter(getActivity(), group);
			((MainActivity)getActivity()).openSearch(subAdapter,
				group.product.productId);
		}
	}
}
