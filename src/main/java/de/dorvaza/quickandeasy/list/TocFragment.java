/*
 * Shows one level of a product's table of contents: the roots, or the children of parentId.
 * onStart queries a cursor and hands it to TocLoaderThread, whose TocAdapterRunnable fills items
 * and sets a TocCursorAdapter. A click then looks up items by position and opens a sub-level, the
 * page, or both, and highlightId is kept so the highlight lands once the adapter exists.
 */
package de.dorvaza.quickandeasy.list;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.dorvaza.quickandeasy.BaseListFragment;
import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.database.PagesTable;
import de.dorvaza.quickandeasy.database.TocStore;

import java.util.ArrayList;

public class TocFragment extends BaseListFragment {

	/**
	 * Other classes read these by index: 0 is the id, aliased to _id as CursorAdapter needs, then
	 * display, page_id, parent and anchor.
	 */
	public static final String[] PROJECTION = new String[] { "id as _id",
			"display", "page_id", "parent", "anchor" };
	public static String ARG_HIGHLIGHT_ID = "HIGHLIGHT_TOC_ID";
	public static String ARG_PARENT_ID = "PARENT_TOC_ID";
	public static String ARG_PARENT_LABELS = "PARENT_LABEL_CHAIN";
	private static final String TAG = "TocFragment";
	public int parentId;
	int highlightId;
	private long lastClickTime;
	ArrayList<TocEntry> items = new ArrayList<TocEntry>();
	private String productId;
	private ArrayList<String> parentLabels;

	/**
	 * The id is stored first, so TocAdapterRunnable can apply it once the adapter exists. Until
	 * then, and once the fragment's view is gone, this returns early.
	 */
	public final void highlightItem(int id) {
		this.highlightId = id;
		if (getListAdapter() == null || getView() == null) {
			return;
		}
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			if (((Cursor) getListView().getItemAtPosition(i)).getInt(0) == id) {
				TocCursorAdapter adapter = (TocCursorAdapter) getListView()
						.getAdapter();
				adapter.highlightedId = id;
				adapter.notifyDataSetChanged();
				setSelection(i);
				break;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String prefix = "";
		String data = "";
		int i = 0;
		// Each label gets its own line, indented one more space per level up to three; A, B, C, D,
		// E gives the lines "A", " B", "  C", "   D", "   E".
		for (String item : this.parentLabels) {
			data = data + prefix + item;
			i++;
			if (i == this.parentLabels.size()) {
				break;
			}
			data = data + "\n";
			if (prefix.length() < 3) {
				prefix = prefix + " ";
			}
		}
		setListTitle(data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			this.productId = args.getString("PRODUCT_ID");
			// An argument that is missing reads as 0, and onStart treats 0 like -1, as the root
			// level.
			this.parentId = args.getInt(ARG_PARENT_ID);
			this.highlightId = args.getInt(ARG_HIGHLIGHT_ID);
			this.parentLabels = args.getStringArrayList(ARG_PARENT_LABELS);
		}
		this.lastClickTime = 0L;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		long clickTime = System.currentTimeMillis();
		// A click under 200 ms after the last accepted one is dropped; accepted at 1000 ms, a
		// click at 1150 is ignored and one at 1200 is accepted.
		if (clickTime - this.lastClickTime >= 200L) {
			this.lastClickTime = clickTime;
		} else {
			return;
		}
		// items was read from the adapter's own cursor in the same order, so the position indexes
		// both.
		TocEntry entry = this.items.get(position);
		highlightItem(entry.id);

		Cursor children = TocStore.queryChildren(productId, entry.id,
				PROJECTION);
		boolean hasChildren = children.getCount() > 0;
		children.close();
		if (hasChildren) {
			// A copy, so this level's own label chain stays unchanged while the child level gets
			// one more label.
			ArrayList<String> labels = new ArrayList<String>(this.parentLabels);
			labels.add(entry.display);
			((MainActivity) getActivity()).openProductToc(this.productId,
					entry.id, -1, labels);
		}
		if (!hasChildren || (((MainActivity) getActivity()).twoPane == true)) {
			String name = PagesTable.getPagename(productId, entry.pageId);
			((MainActivity) getActivity()).openProductPage(productId, name,
					entry.anchor, new OpenTocContentRunnable(this), hasChildren);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getListAdapter() != null) {
			((TocCursorAdapter) getListAdapter()).getCursor().close();
		}
	}

	public void onStart() {
		super.onStart();
		Cursor c = this.parentId != -1 && this.parentId != 0 ? TocStore
				.queryChildren(productId, this.parentId, PROJECTION)
				: TocStore.queryRoots(productId, PROJECTION);
		TocLoaderThread t = new TocLoaderThread(this, "InitTOCListThread", c);
		t.start();
	}
}
