package com.melnevik.smart.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of the main screen, one per fragment in a fixed list. The caller keeps references to the
 * same fragment instances, so no saved state is kept that could bring back other copies.
 */
public class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
	private List<Fragment> fragments;

	public MyFragmentStatePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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

	@Override
	public Parcelable saveState() {
		return null;
	}
}
