/*
 * List screen of scored search hits for one query; a tap opens a product page or a feed page
 * through the main activity, passing the query and an anchor name.
 */
package de.dorvaza.quickandeasy.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.dorvaza.quickandeasy.BaseListFragment;
import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;

public final class SearchHitsFragment extends BaseListFragment
{
	/**
	 * Must be set before a hit is tapped; it is handed on to both page-opening calls.
	 */
	public String query;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setListTitle(getString(R.string.hitlist));
		setEmptyText(getString(R.string.search_found_nothing));
	}

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		SearchFragment.ScoredItem item =
			(SearchFragment.ScoredItem)getListView().getItemAtPosition(position);

		// The anchor name passed here is the same name the highlighter gives the links it wraps
		// around hits outside anchors.
		if (item instanceof SearchFragment.ResultHit)
		{
			SearchFragment.ResultHit hit = (SearchFragment.ResultHit)item;

			((MainActivity)getActivity()).openProductPage(query,
				hit.name, "dtXaverPlayer4iPhoneSearchHitLink");
		}
		else if (item instanceof SearchFragment.PageItem)
		{
			SearchFragment.PageItem pageItem = (SearchFragment.PageItem)item;
			((MainActivity)getActivity()).openFeedPage(query,
				pageItem.key, "dtXaverPlayer4iPhoneSearchHitLink");
		}
	}
}
