/*
 * A TOC heading row for one page of a product, drawn with the product_item layout; a tap opens its
 * sub-TOC, its page, or both.
 */
package de.dorvaza.quickandeasy.list;

import android.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.database.PagesTable;
import de.dorvaza.quickandeasy.database.TocStore;

import java.util.ArrayList;

public final class TitleRow extends ListItem {
	MainActivity activity;
	private String productId;
	private int pageId;

	public TitleRow(String title, MainActivity activity, String productId,
			int pageId) {
		super(title);
		this.activity = activity;
		this.productId = productId;
		this.pageId = pageId;
		this.layoutRes = R.layout.product_item;
	}

	@Override
	public void onSelected(Fragment fragment) {
		ArrayList<String> parentLabels = new ArrayList<String>();
		parentLabels.add(title);
		// A page with children opens the sub-TOC under its TOC id, with the title as the only
		// label. In single pane nothing more happens; with two panes, or with no children, the
		// page itself also opens, with OpenContentRunnable and the hasChildren flag.
		boolean hasChildren = TocStore.hasChildren(productId, pageId);
		if (hasChildren) {
			ArrayList<String> labels = new ArrayList<String>();
			labels.add(title);
			activity.openProductToc(productId,
					(int) TocStore.getTocIdForPage(productId, pageId), pageId,
					labels);
		}
		if (!hasChildren
				|| (activity.twoPane)) {
			String name = PagesTable.getPagename(productId, pageId);
			activity.openProductPage(productId, name,
					"", new OpenContentRunnable(this), hasChildren);
		}
	}

	@Override
	public void bind(View view) {
		// The product_item layout may come recycled from a product row, so the count, subtitle and
		// validity labels are hidden and the title is kept to one ellipsized line.
		super.bind(view);
		TextView tv = (TextView) view.findViewById(R.id.title);
		tv.setText(title);
		tv.setMaxLines(1);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		view.findViewById(R.id.count).setVisibility(View.GONE);
		view.findViewById(R.id.subDisplay)
				.setVisibility(View.GONE);
		view.findViewById(R.id.validUntilLabel)
				.setVisibility(View.GONE);
	}
}
