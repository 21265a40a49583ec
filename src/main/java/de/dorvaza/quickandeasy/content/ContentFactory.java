/*
 * Callback that a pager uses to create the page for a position and to report which page is
 * selected.
 */
package de.dorvaza.quickandeasy.content;

import android.view.View;

public interface ContentFactory {

	public ContentPage createPage(int position, View convertView);
	public void onPageSelected(int position);
	
}
