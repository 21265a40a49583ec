/*
 * Pager adapter that inflates one page layout per position, asks the ContentFactory for the
 * matching ContentPage, and keeps both in maps keyed by position until the pager destroys that
 * item. getCount reports pageCount as set by the caller. setPrimaryItem tells the factory when a
 * different page becomes current and records that position for the getCurrent accessors, which
 * rely on it naming an instantiated page.
 */
package de.dorvaza.quickandeasy.content;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import de.dorvaza.quickandeasy.R;

import java.util.HashMap;

public class ContentPagerAdapter extends PagerAdapter {
	public int pageCount;
	public HashMap<Integer, View> pageViews = new HashMap<Integer, View>();
	public HashMap<Integer, ContentPage> contentPages = new HashMap<Integer, ContentPage>();
	private LayoutInflater inflater;
	public ContentFactory listener;
	public boolean loadOnSelect = true;
	public int currentPosition = -1;
	
	private XaverWebView getWebView(int position) {
		return (XaverWebView)pageViews.get(position).findViewById(R.id.xaverWebView);
	}
	
	public ContentPagerAdapter(LayoutInflater inflater, ContentFactory listener) {
		this.inflater = inflater;
		this.listener = listener;
	}
	
	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.content_view_pager_item, container, false);
		pageViews.put(position, view);
		container.addView(view);
		contentPages.put(position, this.listener.createPage(position, view));
		// The inflated view doubles as the item key, which isViewFromObject matches by identity.
		return view;
	}
	
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		// Assumes the root of the page layout is a LinearLayout.
		container.removeView((LinearLayout)object);
		pageViews.remove(position);
		contentPages.remove(position);
	}
	
	/**
	 * Runs the script in every page still instantiated, not only the current one.
	 */
	public final void loadScript(String script) {
		for(View view : pageViews.values()) {
			final WebView webView = ((WebView)view.findViewById(R.id.xaverWebView));
			webView.loadUrl("javascript:" + script);
		}
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public final int getCount() {
		return this.pageCount;
	}
	
	public final XaverWebView getCurrentWebView() {
		return getWebView(currentPosition);
	}
	
	public final ContentPage getContentPage(int position) {
		return contentPages.get(position);
	}
	
	public final ContentPage getCurrentContentPage() {
		return getContentPage(currentPosition);
	}
	
	@Override
	public final void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// With loadOnSelect off, currentPosition stays as it was and the factory is not notified.
		if(!this.loadOnSelect) {
			return;
		}
		// The pager calls this repeatedly for the same page; only a real change of position is
		// forwarded.
		if(this.currentPosition != position) {
			this.currentPosition = position;
			this.listener.onPageSelected(position);
		}
	}

}
