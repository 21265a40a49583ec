/*
 * Pager adapter for articles; it only adds a public pageIds list, null until assigned.
 */
package de.dorvaza.quickandeasy.content;

import android.view.LayoutInflater;

import java.util.LinkedList;

public final class ArticleAdapter extends ContentPagerAdapter {

	public LinkedList<Long> pageIds;

	public ArticleAdapter(LayoutInflater inflater, ContentFactory listener) {
		super(inflater, listener);
	}

}
