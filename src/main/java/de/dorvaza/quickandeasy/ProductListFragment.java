/*
 * Shows the start list as one SectionedAdapter in three parts. First come the entries of the
 * current startpage section. Next, each publication type gets one section with products,
 * categories or top-level TOC titles. The remaining startpage sections come last. reload rebuilds
 * everything and runs from onActivityCreated. Rows that implement ListItem handle their own
 * clicks, and product rows offer a delete context menu when the configuration marks feeds or
 * products as deletable.
 */
package de.dorvaza.quickandeasy;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.ProductStore.Product;
import de.dorvaza.quickandeasy.database.TocStore;
import de.dorvaza.quickandeasy.list.CategoryInfo;
import de.dorvaza.quickandeasy.list.CategoryItemView;
import de.dorvaza.quickandeasy.list.ItemAdapter;
import de.dorvaza.quickandeasy.list.ListItem;
import de.dorvaza.quickandeasy.list.ProductRow;
import de.dorvaza.quickandeasy.list.StaticEntryRow;
import de.dorvaza.quickandeasy.list.TitleRow;
import de.dorvaza.quickandeasy.list.TocFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment mit der Produktliste
 */
public class ProductListFragment extends BaseListFragment {

    private static final String TAG = "ProductListFragment";
    /**
     * Maps a publication type to its ItemAdapter so each type gets one section per reload.
     */
    private Map<Integer, ItemAdapter> adaptersByType = new HashMap<>();

    /**
     * Returns the product behind a long-pressed row, or null for any row that is not a ProductRow,
     * such as a section header.
     */
    private Product productFromMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Object item = getListAdapter().getItem(adapterMenuInfo.position);
        Product product = null;
        if (item instanceof ProductRow) {
            product = ((ProductRow) item).product;
        }
        return product;
    }

    /**
     * @param adapter eine {@link SectionedAdapter} mit einem Eintrag für jede Kategorie
     */
    private void fillSections(SectionedAdapter adapter) {
        // Visible products are followed by feed products, so sections and categories appear in
        // that order.
        List<Product> visibleProducts = ProductStore.getVisibleProducts();
        visibleProducts.addAll(ProductStore.getFeedProducts());
        ItemAdapter itemAdapter = new ItemAdapter(getActivity());
        ArrayList<String> insertedCategories = new ArrayList<String>();
        if (visibleProducts.size() > 0) {
            for (Product p : visibleProducts) {
                // The first product of a type creates its section, titled with the type's display
                // name; later products of that type reuse the same adapter.
                if (adaptersByType.get(p.type) == null) {
                    itemAdapter = new ItemAdapter(getActivity());
                    adapter.addSection(XaverApplication.getPublicationTypeDisplayName(getActivity(), p.type),
                            itemAdapter);
                    adaptersByType.put(p.type, itemAdapter);
                }
                itemAdapter = adaptersByType.get(p.type);

                // Products without a category are listed directly: their top-level TOC titles in a
                // single-product app, otherwise one ProductRow.
                if (TextUtils.isEmpty(p.category)) {
                    if (XaverApplication.getConfiguration().general.isSingleProductApp) {
                        // Queries the children of entry 0 for this product; column 1 is the title
                        // and column 2 an int passed to TitleRow, and the cursor is closed after
                        // the loop.
                        Cursor toplevel = TocStore.queryChildren(p.productId, 0, TocFragment.PROJECTION);

                        if (toplevel.moveToFirst()) {
                            do {
                                TitleRow titleRow = new TitleRow(
                                        toplevel.getString(1),
                                        (MainActivity) getActivity(),
                                        p.productId,
                                        toplevel.getInt(2));
                                itemAdapter.addItem(titleRow);
                            } while (toplevel.moveToNext());
                        }
                        toplevel.close();
                    } else {
                        ProductRow row = new ProductRow(p, (MainActivity) getActivity());
                        itemAdapter.addItem(row);
                    }
                } else {
                    // insertedCategories is shared by all types, so a category name appears once
                    // in the whole list, under the first type that has it.
                    if (!insertedCategories.contains(p.category)) {
                        // Before the first category without an icon key, one "all" entry with sort
                        // -1 and type -1 is added, and the same list keeps it from appearing
                        // twice.
                        if (TextUtils.isEmpty(p.categoryIconKey) && !insertedCategories.contains(
                                getString(R.string.category_display_all))) {
                            CategoryInfo allInfo = new CategoryInfo(-1, getString(R.string.category_display_all), -1);
                            CategoryItemView allView = new CategoryItemView(allInfo, (MainActivity) getActivity());
                            itemAdapter.addItem(allView);
                            insertedCategories.add(getString(R.string.category_display_all));
                        }
                        CategoryInfo info = new CategoryInfo(p.categorySort, p.category,
                                p.type);
                        CategoryItemView categoryItemView = new CategoryItemView(info, (MainActivity) getActivity());
                        itemAdapter.addItem(categoryItemView);
                        insertedCategories.add(p.category);
                    }
                }
            }
        }
    }

    /**
     * Collects the startpage entries whose sectionTitle matches the given title.
     */
    private void addStartpageSection(SectionedAdapter adapter, String sectionTitle) {
        List<XaverConfig.StartpageEntry> entries = XaverApplication.getConfiguration().settings.startpageEntries.entries;
        ItemAdapter itemAdapter = new ItemAdapter(getActivity());
        for (XaverConfig.StartpageEntry s : entries) {
            if (s.sectionTitle.equals(sectionTitle)) {
                StaticEntryRow staticEntryRow = new StaticEntryRow(s);
                itemAdapter.addItem(staticEntryRow);
            }
        }

        // Sections without matching entries are skipped, so no empty header appears.
        if (itemAdapter.getCount() > 0) {
            adapter.addSection(sectionTitle, itemAdapter);
        }

    }

    /**
     * Builds a new adapter every time instead of updating the old one, in the order startpage
     * section, product sections, other startpage sections.
     */
    public final void reload() {
        SectionedAdapter adapter = new SectionedAdapter(getActivity());

        // aktuelle Startpage Sektion als erste setzen
        String startpageTitle = XaverApplication.getConfiguration().settings.startpageEntries.getStartpageEntry().sectionTitle;
        addStartpageSection(adapter, startpageTitle);

        // The new adapter needs new sections, so adapters from the previous reload must not be
        // reused.
        adaptersByType.clear();
        fillSections(adapter);

        // jetzt noch alle anderen Sektionen hinzufügen
        List<String> sectionTitles = XaverApplication.getConfiguration().settings.startpageEntries.getSectionTitles();
        // Removes the current startpage title so that its section is not added a second time.
        sectionTitles.remove(XaverApplication.getConfiguration().settings.startpageEntries.getStartpageEntry().sectionTitle);

        for (String s : sectionTitles) {
            addStartpageSection(adapter, s);
        }

        this.setListAdapter(adapter);
        // Notifies the new adapter so the list redraws with it.
        refreshAdapter();
    }

    public final void refreshAdapter() {
        SectionedAdapter adapter = (SectionedAdapter) getListAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reload();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the delete item is acted on, but true is returned for any item.
        switch (item.getItemId()) {
            case R.id.menu_item_delete_product:
                // The menu holding this item is inflated only for ProductRow rows, so a product is
                // found here.
                Product product = productFromMenuInfo(item.getMenuInfo());
                ((MainActivity) getActivity()).deleteProduct(product.productId, null);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Rows without a product get no menu, since nothing is inflated for them.
        Product product = productFromMenuInfo(menuInfo);
        if (product != null) {
            menu.setHeaderTitle(getString(R.string.menu_title_delete_product, product.displayName));
            getActivity().getMenuInflater().inflate(R.menu.delete_product_menu, menu);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Object item = listView.getItemAtPosition(position);
        // Rows that are not ListItem objects, such as section header strings, are ignored.
        if (item instanceof ListItem) {
            ((ListItem) item).onSelected(this);
        } else {
            String log = "Klick kann nicht verarbeitet werden, da Item unbekannt, item=" + item;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        XaverConfig config = XaverApplication.getConfiguration();
        // The context menu is registered only when feeds or products may be deleted.
        if (config.settings.feeds.deletable || config.settings.products.deletable) {
            registerForContextMenu(getListView());
        }
    }

}
