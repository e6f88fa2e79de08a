/*
 * Hands the ViewPager one prepared fragment per page from the list it is given.
 */
package com.fensatec.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The practice pager's pages: one question fragment each.
 */
public class AdapterPagerQuestion extends FragmentPagerAdapter {
	/**
	 * FragmentPagerAdapter calls getItem only for a position it has no fragment for yet, so each
	 * entry is fetched once and then kept by the manager.
	 */
	private List<Fragment> fragments;

	public AdapterPagerQuestion(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
