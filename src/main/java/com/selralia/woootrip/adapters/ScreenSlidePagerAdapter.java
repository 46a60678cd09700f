/*
 * Builds help pages, one per entry of a background image array, each a HelpPageFragment given its
 * position, that image and one shared layout resource.
 */
package com.selralia.woootrip.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selralia.woootrip.fragments.HelpPageFragment;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
	private Integer[]	imageResourceBkgIdArray;
	private int			layoutResourceId;

	public ScreenSlidePagerAdapter(FragmentManager fm, Integer[] imageResourceBkgIdArray, int layoutResourceId) {
		super(fm);
		this.imageResourceBkgIdArray = imageResourceBkgIdArray;
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public Fragment getItem(int position) {
		// The position indexes the array directly, so valid positions run from 0 to the array
		// length minus 1.
		return HelpPageFragment.newInstance(position, imageResourceBkgIdArray[position], layoutResourceId);
	}

	@Override
	public int getCount() {
		return imageResourceBkgIdArray.length;
	}
}
