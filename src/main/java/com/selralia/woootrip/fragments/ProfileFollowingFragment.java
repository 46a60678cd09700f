/*
 * A profile tab fragment with no behaviour beyond FragmentBase; newInstance only creates a bare
 * instance without arguments.
 */
package com.selralia.woootrip.fragments;

/**
 * Placeholder for the profile's following tab, which the profile screen only creates (the feature is
 * announced as coming next).
 */
public class ProfileFollowingFragment extends FragmentBase {

	public static ProfileFollowingFragment newInstance() {
		return new ProfileFollowingFragment();
	}
}
