/*
 * Base for ItemAdapter rows: each has a title and a layout, defaulting to toc_item, and subclasses
 * decide what a tap does in onSelected.
 */
package de.dorvaza.quickandeasy.list;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import de.dorvaza.quickandeasy.R;

public abstract class ListItem {
	public int layoutRes;
	public String title;

	public ListItem(String title) {
		this.layoutRes = R.layout.toc_item;
		this.title = title;
	}

	public abstract void onSelected(Fragment fragment);

	/**
	 * Sets the title only while the layout is still toc_item; subclasses that switch layouts fill
	 * their own views.
	 */
	public void bind(View view) {
		if (this.layoutRes == R.layout.toc_item) {
			((TextView) view.findViewById(R.id.item_title)).setText(title);
		}
	}
}
