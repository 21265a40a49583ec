/*
 * ViewPager subclass that hosts the content pages. Both constructors and the touch-interception
 * override hand straight to ViewPager, so swiping behaves as in the stock widget.
 */
package de.dorvaza.quickandeasy.content;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class XaverViewPager extends ViewPager {
	public XaverViewPager(Context context) {
		super(context);
	}

	public XaverViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (getAdapter() instanceof ArticleAdapter) {
			getAdapter();
		}

		return super.onInterceptTouchEvent(event);
	}
}
