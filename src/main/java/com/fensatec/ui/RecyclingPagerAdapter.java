/*
 * Keeps the views that pages have dropped in a queue and offers the oldest one to getView for the
 * next page, adding the result to the pager.
 */
package com.fensatec.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * A PagerAdapter that asks its subclass for each page's view, handing back a view that an earlier
 * page gave up, when there is one.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
	private final LinkedList<View> recycled = new LinkedList<View>();

	public abstract View getView(int position, View convertView, ViewGroup container);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// This is null when nothing is queued, and then getView must build a view; a reused view
		// may come from any position, so getView must reset all of it.
		View view = getView(position, recycled.poll(), container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		recycled.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself.
		return view == object;
	}
}
