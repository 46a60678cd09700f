/*
 * Pages through profile photos. It builds one ProfilePhotoFragment per photo on demand from the
 * page position, that photo and the resource value given at construction.
 */
package com.selralia.woootrip.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selralia.woootrip.fragments.ProfilePhotoFragment;
import com.selralia.woootrip.models.ProfilePhoto;

import java.util.ArrayList;
import java.util.List;

public class ProfileViewPager extends FragmentStatePagerAdapter {

	/** ************************************************************************************* */
	/** VARIABLES */
	/** ************************************************************************************* */
	private Context					context;
	private ProfilePhotoFragment	fragmentProfilePhoto	= new ProfilePhotoFragment();
	private List<ProfilePhoto>		mPhotosList				= new ArrayList<ProfilePhoto>();

	private int mResourse;

	public ProfileViewPager(Context context, FragmentManager fm, List<ProfilePhoto> photos_list, int mResourse) {
		super(fm);
		// The photos are copied into this adapter's own list, so later changes to the caller's
		// list change neither the page count nor the content.
		mPhotosList.addAll(photos_list);
		this.mResourse = mResourse;
	}

	@Override
	public Fragment getItem(int position) {

		return ProfilePhotoFragment.newInstance(position, mPhotosList.get(position), mResourse);
	}

	@Override
	public int getCount() {
		return mPhotosList.size();
	}

}
