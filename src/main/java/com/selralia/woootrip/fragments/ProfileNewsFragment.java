/*
 * A profile tab fragment adding nothing to FragmentBase; newInstance creates a bare instance
 * without arguments.
 */
package com.selralia.woootrip.fragments;

/**
 * Placeholder for the profile's news tab, which the profile screen only creates (the feature is
 * announced as coming next).
 */
public class ProfileNewsFragment extends FragmentBase {

	public static ProfileNewsFragment newInstance() {
		return new ProfileNewsFragment();
	}
}
