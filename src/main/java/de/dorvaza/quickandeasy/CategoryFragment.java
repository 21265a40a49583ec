/*
 * Lists installed products grouped into sections, either all of them or only those with the
 * category sort value passed in the fragment arguments. loadCategories builds the adapters and
 * runs again after a product is deleted from the long-press menu. That menu is only registered
 * when product deletion is enabled in the configuration, and a tapped row handles the click
 * through its own onSelected.
 */
package de.dorvaza.quickandeasy;

import android.os.Bundle;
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

import java.util.ArrayList;

public class CategoryFragment extends BaseListFragment {
	private static final String TAG = "CategoryFragment";
	private int categorySort;

	/**
	 * With CATEGORY_SORT -1, every product is kept, and a new ItemAdapter starts whenever the sort
	 * value differs from the previous product's, so sorts 1,1,2 give two adapters. With any other
	 * value, only products with that sort value are added, all into one adapter. A section is
	 * added the first time each category name appears, using the adapter current at that moment.
	 */
	final void loadCategories() {
		categorySort = getArguments().getInt("CATEGORY_SORT");
		SectionedAdapter sectionedAdapter = new SectionedAdapter(getActivity());
		int currentCategorySort = categorySort;
		ArrayList<String> currentCategories = new ArrayList<String>();
		ItemAdapter adapter = new ItemAdapter(getActivity());

		for (Product product : ProductStore.getInstalledProducts()) {
			// When the argument is -1, this seeds the grouping with the first product's sort
			// value, so that product does not open an extra adapter.
			if (currentCategorySort == -1) {
				currentCategorySort = product.categorySort;
			}

			if (product.categorySort != currentCategorySort && categorySort == -1) {
				currentCategorySort = product.categorySort;
				adapter = new ItemAdapter(getActivity());
			}

			if (product.categorySort == currentCategorySort) {
				adapter.addItem(new ProductRow(product, (MainActivity) getActivity()));
			} else {
				continue;
			}

			if (!currentCategories.contains(product.category)) {
				sectionedAdapter.addSection(product.category, adapter);
				currentCategories.add(product.category);
			}
		}

		setListAdapter(sectionedAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadCategories();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		Product product = getProductFromMenu(menuInfo);
		menu.setHeaderTitle(getString(R.string.menu_title_delete_product, product.displayName));
		getActivity().getMenuInflater().inflate(R.menu.delete_product_menu, menu);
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
					// The list is rebuilt once the deletion has finished. If the rebuilt adapter
					// reports no rows, the fragment closes itself by popping the navigator's back
					// stack.
					loadCategories();
					if (getListAdapter().getCount() == 0) {
						((MainActivity) getActivity()).navigator.popBackStack();
					}
				}
			});
		}
		return true;
	}

	private Product getProductFromMenu(ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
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
		if (XaverApplication.getConfiguration().settings.products.deletable) {
			registerForContextMenu(getListView());
		}
	}
}
