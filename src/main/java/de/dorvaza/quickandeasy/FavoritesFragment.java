/*
 * Shows the feed products that have a non-empty category in one list section, titled with the
 * publication type display name. The list is built when the activity is created and again after a
 * product is removed through the long-press menu. That menu is only offered when feed deletion is
 * enabled in the configuration, and tapping a row calls the item's own onSelected.
 */
package de.dorvaza.quickandeasy;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.ProductStore.Product;
import de.dorvaza.quickandeasy.list.ItemAdapter;
import de.dorvaza.quickandeasy.list.ListItem;
import de.dorvaza.quickandeasy.list.ProductRow;

/**
 * Fragment, which displays the products that have a category in a single section.
 */
public class FavoritesFragment extends BaseListFragment {

	private static final String TAG = "FavoritesFragment";

	/**
	 * Loads the products that have a category and adds them as product rows to the adapter.
	 */
	final void loadProducts() {
		SectionedAdapter sectionedAdapter = new SectionedAdapter(getActivity());
		ItemAdapter adapter = new ItemAdapter(getActivity());

		// Products whose category is null or empty are left out. All others share one ItemAdapter,
		// so the list always gets exactly one section, even when no product matches.
		for (Product product : ProductStore.getFeedProducts()) {
			if (!TextUtils.isEmpty(product.category)) {
				adapter.addItem(new ProductRow(product, (MainActivity) getActivity()));
			}
		}

		sectionedAdapter.addSection(
				XaverApplication.getPublicationTypeDisplayName(getActivity(), 0),
				adapter);
		setListAdapter(sectionedAdapter);
	}

	/**
	 * Refreshs the list by notifying the list adapter.
	 */
	public final void refresh() {
		((SectionedAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadProducts();
		refresh();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_delete_product) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			Product product = getProductFromMenu(info);
			((MainActivity) getActivity()).deleteProduct(product.productId, new Runnable() {
				@Override
				public void run() {
					// Reloading replaces the adapter. If it then reports no rows, the fragment
					// closes itself by popping the navigator's back stack.
					loadProducts();
					if (getListAdapter().getCount() == 0) {
						((MainActivity) getActivity()).navigator.popBackStack();
					}
				}
			});
		}
		// The event is reported as handled for any menu item, not only for the delete entry.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		Product product = getProductFromMenu(menuInfo);
		menu.setHeaderTitle(getString(R.string.menu_title_delete_product, product.displayName));
		getActivity().getMenuInflater().inflate(R.menu.delete_product_menu, menu);
	}

	private Product getProductFromMenu(ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position is looked up in the sectioned adapter, and its item is cast to ProductRow
		// to reach the product.
		return ((ProductRow) getListAdapter().getItem(info.position)).product;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object item = l.getItemAtPosition(position);
		if (item instanceof ListItem) {
			((ListItem) item).onSelected(this);
		} else {
			new StringBuilder(
					"Klick kann nicht verarbeitet werden, da Item unbekannt, item=").append(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (XaverApplication.getConfiguration().settings.feeds.deletable) {
			registerForContextMenu(getListView());
		}
	}
}
