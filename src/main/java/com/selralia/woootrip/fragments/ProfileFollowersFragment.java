/*
 * A profile tab fragment that adds nothing to FragmentBase; newInstance only creates an instance
 * without arguments.
 */
package com.selralia.woootrip.fragments;

/**
 * Placeholder for the profile's followers tab, which the profile screen only creates (the feature is
 * announced as coming next).
 */
public class ProfileFollowersFragment extends FragmentBase {

	public static ProfileFollowersFragment newInstance() {
		return new ProfileFollowersFragment();
	}
}
