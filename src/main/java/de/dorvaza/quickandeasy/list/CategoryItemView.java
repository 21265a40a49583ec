/*
 * List row for one product category. bind shows the title and, when any product in the category
 * has an update in UpdateStore, an update button; that button opens a confirmation dialog that
 * starts a download for each such product. onSelected opens the favorites list for product type 0
 * and otherwise a category list keyed by the sort order. It then reports the title as a tracked
 * screen.
 */
package de.dorvaza.quickandeasy.list;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.dorvaza.quickandeasy.BaseListFragment;
import de.dorvaza.quickandeasy.CategoryFragment;
import de.dorvaza.quickandeasy.FavoritesFragment;
import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.content.MessageDialog;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.UpdateStore;
import de.dorvaza.quickandeasy.util.DialogButton;
import de.dorvaza.quickandeasy.util.NoOpListener;

import java.util.ArrayList;

public final class CategoryItemView extends ListItem {
	
	MainActivity activity;
	public CategoryInfo category;
	/**
	 * Taken from the first bound title view and reapplied on every bind, so recycled rows get that
	 * color back.
	 */
	private ColorStateList titleColor;

	public CategoryItemView(CategoryInfo categoryInfo, MainActivity activity) {
		super("");
		this.titleColor = null;
		
		this.activity = activity;
		this.category = categoryInfo;
		this.layoutRes = R.layout.category_item;
	}

	@Override
	public final void onSelected(Fragment fragment) {		
		// Type 0 means favorites, which takes no arguments; any other type passes its sort order
		// under CATEGORY_SORT.
		BaseListFragment nextFragment = (this.category.productType == 0) ? 
				new FavoritesFragment() : new CategoryFragment();
		if (this.category.productType != 0) {
			Bundle args = new Bundle();
			args.putInt("CATEGORY_SORT", this.category.sortOrder);
			nextFragment.setArguments(args);			
		} 
		activity.navigator.showFragment(nextFragment, this.activity.getString(R.string.navigation_home));
		activity.trackScreen(this.category.title);
	}
	
	@Override
	public final void bind(View topLevel) {
		super.bind(topLevel);
		
		TextView titleView = (TextView) topLevel.findViewById(R.id.title);
		titleView.setText(this.category.title);
		if (this.titleColor == null) {
			this.titleColor = titleView.getTextColors();
		} 
		titleView.setTextColor(this.titleColor);
		
		final ImageButton updateButton = (ImageButton) topLevel.findViewById(R.id.update_available);
		// Hidden first because the row view may be recycled from a category that did have updates.
		updateButton.setVisibility(View.GONE);
		
		final ArrayList<String> productIds = new ArrayList<>();
		// Each bind queries the category's product ids and keeps only those for which UpdateStore
		// returns update info.
		Cursor categoryCursor = ProductStore.queryCategoryIds(this.category.title);
		while (categoryCursor.moveToNext()) {
			String productId = categoryCursor.getString(0);
			UpdateStore.UpdateInfo updateInfo = UpdateStore.getUpdateForProduct(productId);
			if (updateInfo != null) {
				productIds.add(updateInfo.productId);
			}
		}
		categoryCursor.close();
		
		if (!productIds.isEmpty()) {			
			updateButton.setVisibility(View.VISIBLE);
			updateButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					DialogButton positiveButton = new DialogButton(R.string.do_update, 
							new DialogInterface.OnClickListener() {
								
								public final void onClick(DialogInterface dialog, int which) {
									
									// productIds is the list built in the bind that set this
									// listener, so the downloads cover the products found at that
									// time.
									for (String productId : productIds) {
										activity.startDownload(productId, 75);
									}
									updateButton.setVisibility(View.GONE);
								}
							});
							
					DialogButton negativeButton = new DialogButton(R.string.cancel, new NoOpListener());

					// The message is formatted with the number of products to update and the
					// category title, e.g. 2 for a category with two pending updates.
					MessageDialog dialog = new MessageDialog(
							R.string.navigation_updates, 
							String.format(activity.getString(R.string.category_update_available), 
										  productIds.size(),
										  category.title),							
							positiveButton,
							negativeButton,
							null, 
							null, 
							true);

					activity.showDialog(dialog);
					
				}
			});
		}
	}
	
}
