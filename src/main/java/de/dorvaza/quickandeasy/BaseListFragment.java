package de.dorvaza.quickandeasy;

import android.app.ListFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Base {@link ListFragment} implementation, which is capable of setting an
 * headline and sets the selected items primary text color.
 */
public abstract class BaseListFragment extends ListFragment {

	/**
	 * Sets the headline text of the list.
	 * 
	 * @param title
	 *            the text for the headline
	 */
	public final void setListTitle(String title) {
		((TextView) getView().findViewById(R.id.list_title)).setText(title);
		// The title stays hidden until a title has been set.
		getView().findViewById(R.id.list_title).setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.default_list_layout, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Colours the clicked row's main text with article_selected and every other child's with
		// primary_text. Children without a main_text view are left alone.
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			if (getListView().getChildAt(i) != null
					&& getListView().getChildAt(i).findViewById(R.id.main_text) != null) {
				TextView tv = (TextView) getListView().getChildAt(i).findViewById(R.id.main_text);
				if (tv != null) {
					tv.setTextColor(i + getListView().getFirstVisiblePosition() != position ? getResources().getColor(R.color.primary_text)
							: getResources().getColor(R.color.article_selected));
				}
			}
		}
	}

	@Override
	public void setEmptyText(CharSequence text) {
		((TextView) getView().findViewById(android.R.id.empty)).setText(text);
	}
}
